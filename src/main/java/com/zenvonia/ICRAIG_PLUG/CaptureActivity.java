package com.zenvonia.ICRAIG_PLUG;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

/**
 * Scans a QR code (or bar code) in the camera preview and returns its text as the String extra
 * "bar_code" with RESULT_OK; Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	private SurfaceView			m_svPreview ;
	private SurfaceHolder		m_Holder ;
	private TextView			m_lbResult ;
	private boolean				m_bHasSurface		= false ;

	/**
	 * Open from onResume to onPause; the preview callback is set right after opening, so frames
	 * are decoded from whatever delivers them.
	 */
	Camera						m_Camera			= null ;
	private int					m_nPrvW, m_nPrvH ;
	private boolean				m_bDone				= false ;
	private MultiFormatReader	m_Reader			= new MultiFormatReader() ;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature must come before setContentView; the title bar can no longer be
		// removed after that.
		super.requestWindowFeature( Window.FEATURE_NO_TITLE );
		super.onCreate(savedInstanceState);

		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		setContentView(R.layout.activity_capture);

		InitActivityControl() ;
	}

	void InitActivityControl()
	{
		m_svPreview = (SurfaceView)findViewById( R.id.preview_view ) ;
		m_lbResult = (TextView)findViewById( R.id.txtResult ) ;
		m_Holder = m_svPreview.getHolder() ;
		m_Holder.addCallback( this ) ;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		OpenCamera() ;
	}

	@Override
	protected void onPause()
	{
		CloseCamera() ;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		CloseCamera() ;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			// The camera is released here, before finish, so it is not held while the activity
			// closes.
			CloseCamera() ;
			setResult( Activity.RESULT_CANCELED ) ;
			finish() ;
			return true ;
		}
		return super.onKeyDown( keyCode, event ) ;
	}

	void OpenCamera()
	{
		// Once a code has been read, m_bDone keeps a later onResume from opening the camera again.
		if( m_Camera != null || m_bDone )
			return ;
		try
		{
			m_Camera = Camera.open() ;
		}
		catch( Exception e )
		{
			m_Camera = null ;
		}
		// open() gives null on a phone without a back camera, and throws when the camera is busy
		// or not allowed.
		if( m_Camera == null )
		{
			m_lbResult.setText( R.string.str_capture_nocamera ) ;
			return ;
		}

		Camera.Parameters prm = m_Camera.getParameters() ;
		Camera.Size sz = prm.getPreviewSize() ;
		m_nPrvW = sz.width ;
		m_nPrvH = sz.height ;
		List<String> fm = prm.getSupportedFocusModes() ;
		if( fm != null && fm.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) )
		{
			prm.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE ) ;
			m_Camera.setParameters( prm ) ;
		}
		m_Camera.setPreviewCallback( this ) ;

		if( m_bHasSurface )
			StartPreview() ;
	}

	/**
	 * The preview needs the surface, so it starts from whichever comes last: onResume or
	 * surfaceCreated.
	 */
	void StartPreview()
	{
		// In portrait the preview is turned 90 degrees to match the screen. Frames given to
		// onPreviewFrame are not turned by this.
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
			m_Camera.setDisplayOrientation( 90 ) ;
		try
		{
			m_Camera.setPreviewDisplay( m_Holder ) ;
			m_Camera.startPreview() ;
		}
		catch( Exception e )
		{
		}
	}

	void CloseCamera()
	{
		if( m_Camera != null )
		{
			// The callback is cleared before stopping and releasing, so no frame arrives for a
			// released camera.
			m_Camera.setPreviewCallback( null ) ;
			m_Camera.stopPreview() ;
			m_Camera.release() ;
			m_Camera = null ;
		}
	}

	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		m_bHasSurface = true ;
		if( m_Camera != null )
			StartPreview() ;
	}

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		m_bHasSurface = false ;
	}

	/**
	 * Runs on the main looper, where the camera was opened. Frames are NV21 at the preview size;
	 * the luminance plane is the first w*h bytes.
	 */
	@Override
	public void onPreviewFrame( byte[] data, Camera camera )
	{
		// Frames still queued after the first result are ignored. A buffer shorter than the w*h
		// luminance plane is skipped rather than read past its end.
		if( m_bDone || data == null || data.length < m_nPrvW * m_nPrvH )
			return ;
		String txt = DecodeFrame( data, m_nPrvW, m_nPrvH ) ;
		if( txt != null )
		{
			// This is set before CloseCamera and finish, so neither a queued frame nor onResume
			// can act on the camera again.
			m_bDone = true ;
			m_lbResult.setText( txt ) ;
			CloseCamera() ;

			Intent itn = new Intent() ;
			itn.putExtra( "bar_code", txt ) ;
			setResult( Activity.RESULT_OK, itn ) ;
			finish() ;
		}
	}

	/**
	 * Returns the decoded text, or null when the frame holds no code.
	 */
	String DecodeFrame( byte[] data, int w, int h )
	{
		PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource( data, w, h, 0, 0, w, h, false ) ;
		BinaryBitmap bmp = new BinaryBitmap( new HybridBinarizer( src ) ) ;
		try
		{
			// The reader is reset after every frame, so one frame's state does not carry into the
			// next. The text loses surrounding whitespace.
			return m_Reader.decodeWithState( bmp ).getText().trim() ;
		}
		catch( ReaderException e )
		{
			return null ;
		}
		finally
		{
			m_Reader.reset() ;
		}
	}
}
