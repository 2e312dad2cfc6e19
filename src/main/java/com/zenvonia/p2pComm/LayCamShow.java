/*
 * A tile view that shows one camera, drawing live frames on a GLES surface with a still logo image
 * shown in front of it when no frames are arriving. LoadP2PCamera binds the tile to a camera by
 * UID. PlayP2PCamera asks that camera for live data and sets m_bLiveRun, which the OnRecvVideoData
 * callbacks check before they pass frames to the renderer and keep the latest frame for snapshots.
 * The first accepted frame posts MSG_VIDEO_STARTLIVE to m_MsgHandler, which hides the still image.
 * StopCurrentCamPlay reverses this and saves the last frame as the camera's logo. Clicks and
 * flings go to the OnLayCamShowEvent listener, with single and double clicks told apart.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvonia.ICRAIG_PLUG.CamListActivity;
import com.zenvonia.ICRAIG_PLUG.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.opengl.GLESMyCamView;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class LayCamShow extends FrameLayout implements View.OnClickListener,GLESMyCamView.OnCamZoomEvent {

    private SDCardTool m_sdCard;
	/**
	 * Latest frame bytes, set by OnRecvVideoData (in the three-plane overload only for frame type
	 * 1) or ProcessVideoMsg; SaveCurrentCamImage writes it out when it is longer than 32 bytes.
	 */
	private byte []m_pVideoFrame = null;
    /**
     * Last size given to the renderer; the renderer is resized only when an incoming width or
     * height differs from these.
     */
    int m_nBmpH = 0;
    int m_nBmpW = 0;
    int m_nFrameType = 0;
	public FrameLayout m_layBg;
	public ImageView m_imgLive;
	public ImageView m_btnAdd;
	public ImageView m_btnInfor;
	public GLESMyCamView m_surfaceLive;
	static public final int MSG_VIDEO_DATA = 0X01;
	static public final int MSG_AUDIO_DATA = 0X02;
	static public final int MSG_TIMER = 0X03;
	static public final int MSG_CLKEVENT = 0X04;
	static public final int MSG_VIDEO_STARTLIVE = 0X05;
	/**
	 * Time in ms of the last single click on the live view; 0 means no click is pending.
	 */
	long m_nLiveDublClickTkt = 0;
	/**
	 * Mirrors m_imgLive visibility so SetLiveImageshow touches the view only on a real change.
	 */
	boolean m_bLiveImgShow = true;
	
	public static interface OnLayCamShowEvent {
		public boolean OnCamShow_BtnAddClick(LayCamShow cmsel);
		public boolean OnCamShow_InforClick(LayCamShow cmsel);
		public boolean OnCamSelectClick(LayCamShow cmsel);
		public boolean OnCamLiveDoubleClick(LayCamShow cmsel);
	}

	public OnLayCamShowEvent CallCamShowEvent = null;
	
	public P2PCam m_Cam = null;
	/**
	 * Frames and video messages are dropped while this is false.
	 */
	public boolean m_bLiveRun = false;
	public int m_nCamIndex = 0;
	
	public LayCamShow(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.lay_cam_show, this);
		
        m_sdCard = new SDCardTool(getContext());
		m_layBg = (FrameLayout)findViewById(R.id.layShowBG);
		m_imgLive = (ImageView) findViewById(R.id.imgLive);
		m_surfaceLive = (GLESMyCamView) findViewById(R.id.surfaceLive);
		m_btnInfor = (ImageView) findViewById(R.id.imgBtnInfor);
		m_btnAdd = (ImageView) findViewById(R.id.imgBtnAdd);

		m_btnAdd.setOnClickListener(this);
		m_btnInfor.setOnClickListener(this);
		m_imgLive.setOnClickListener(this);
		m_surfaceLive.setOnClickListener(this);

		m_surfaceLive.m_pRender.ResetVideo();
		m_surfaceLive.SetEnabledScale(false);
		m_surfaceLive.onCamViewEventDo = this;

        // m_Cam is still null here, so this always takes the load branch and RefreshCameraStatus
        // sets up the buttons for whatever the manager returns.
        LoadP2PCamera("");

	}
	
	void ShowMsg(String s) {
		Toast.makeText(getContext().getApplicationContext(), s, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Saves the raw frame bytes if more than 32 are held, otherwise asks the camera library for
	 * its own live snapshot. With shwmsg, a successful save also adds a media record and shows a
	 * toast; returns whether a file was saved.
	 */
	boolean SaveCurrentCamImage(String fl, boolean shwmsg){
		boolean br = false;
		if (m_pVideoFrame != null && m_pVideoFrame.length > 32) {
			// Reads the field once so the length and the bytes written come from the same array
			// even if a new frame replaces the field meanwhile.
			byte[] pframe = m_pVideoFrame;
			if (shwmsg) {
				StringBuffer sb = new StringBuffer(256);
				sb.append(getResources().getString(R.string.strinfo_SnapshotSave));
                if( m_sdCard.SaveByteArrayFile(fl, pframe, pframe.length, sb, true) ){
                    br = true;
                    BeanMediaRec rc = new BeanMediaRec();
                    rc.SetupNewImageSnapshotJPG(fl,m_Cam.getCamInfor());
                    DBCamStore.getInstance(getContext()).NewCamMediaRecord( rc );
                    ShowMsg(sb.toString());
                }

            } else {
                br = m_sdCard.SaveByteArrayFile(fl, pframe, pframe.length, null, true);
            }
		} else if (m_Cam != null && m_Cam.SaveCurrentP2PLibLiveSnapshot(fl) ){
			br = true;
			if (shwmsg) {

                BeanMediaRec rc = new BeanMediaRec();
                rc.SetupNewImageSnapshotJPG(fl,m_Cam.getCamInfor());
                DBCamStore.getInstance(getContext()).NewCamMediaRecord( rc );

                ShowMsg(getResources().getString(R.string.strinfo_SnapshotSave));
            }
		}
		return br;
	}

	/**
	 * Runs only if the camera is live or the tile thinks it is. Media and recording stop and
	 * m_bLiveRun is cleared before the last frame is saved as the camera logo; on success the
	 * camera list is asked to refresh.
	 */
	public void StopCurrentCamPlay(){
		if (m_Cam != null && (m_Cam.ISLiveMedia() || m_bLiveRun ) ) {
			m_Cam.StopAllMediaData();
			m_Cam.StopRecord();
			this.m_surfaceLive.m_pRender.ResetVideo();
			m_bLiveRun = false;

			if (m_sdCard.SDCardOK() && m_Cam != null) {
                String fl = m_sdCard.GetCameraImageFilePath(m_Cam.GetUID());
                if( SaveCurrentCamImage(fl,false) ) {
                    m_Cam.UpdateCameraLogo(fl);
                    CamListActivity cl = CamListActivity.getInstance();
                    if (cl != null) {
                        cl.PostUpdateDevStatusMsg();
                    }
                }
            }

			// The logo is shown whether or not the save succeeded.
			m_imgLive.setImageBitmap( m_Cam.GetCameraLogo() );
			SetLiveImageshow(true);
			System.gc();
		}
	}

	
	/**
	 * Returns true if the camera is already live or the live request is accepted. An offline
	 * device always gets a toast, while a device that is merely not online gets one only when bmsg
	 * is set.
	 */
	public boolean PlayP2PCamera(boolean bmsg){
		boolean br = false;
		if (m_Cam != null) {
			if (m_Cam.ISLiveMedia()) {
				br = true;
			} else if (m_Cam.ISDeviceOffline() == true  ){
				ShowMsg(getResources().getString(R.string.stralm_CameraOffLine));
			} else if (m_Cam.ISDeviceOnline() == false  ){
				if( bmsg ) {
					ShowMsg(getResources().getString(R.string.stralm_CameraOffLine));
				}
			} else if (m_Cam.CheckAndRequRelayConnect() < 1 && m_Cam.CheckAndRequRelayConnect() < 1 ){
				if( bmsg ) {
					ShowMsg(getResources().getString(R.string.stralm_network_timeout));
				}
				m_Cam.closeDeviceConnection();
        	}
			else {
	        	m_surfaceLive.m_pRender.ResetVideo();
	        	if( m_Cam.RequLiveData(true, false) == false ){
	        		if( bmsg ) {
						ShowMsg(getResources().getString(R.string.stralm_RequMediaErr));
					}
	        		m_Cam.closeDeviceConnection();
				} else {
					// From here on, incoming frames pass the m_bLiveRun check.
					m_bLiveRun = true;
		        	m_btnAdd.setVisibility( View.GONE );
		        	br = true;
				}
			}
		}
		return br;
	}

	/**
	 * With no camera, the add icon shows and the info button is hidden. Otherwise m_bLiveRun is
	 * synced from the camera and the play icon shows only while it is not live.
	 */
	public void RefreshCameraStatus(){
        if( m_Cam == null ){
            m_imgLive.setImageBitmap( null );
            m_imgLive.setScaleType( ImageView.ScaleType.FIT_CENTER);
            m_btnAdd.setImageResource(R.drawable.btn_add_w);
            m_btnAdd.setVisibility( View.VISIBLE );
            m_btnInfor.setVisibility( View.GONE );
            SetLiveImageshow(true);
        }else {
            m_bLiveRun = m_Cam.ISLiveMedia();
            m_imgLive.setImageBitmap( m_Cam.GetCameraLogo() );
            if( !m_bLiveRun ) {
                SetLiveImageshow(true);
            }
            m_btnAdd.setImageResource(R.drawable.btn_play_w);
            if( !m_bLiveRun )
                m_btnAdd.setVisibility( View.VISIBLE );
            else
                m_btnAdd.setVisibility( View.GONE );
            m_btnInfor.setVisibility( View.VISIBLE );
        }

	}

	public void HideCameraInforBtn(){
		m_btnInfor.setVisibility( View.GONE );
	}
	
	/**
	 * Setting play takes effect only if the camera is live; pausing always clears m_bLiveRun.
	 */
	public void SetPlayPause( boolean play ) {
		if (play) {
			if (this.m_Cam == null  || !m_Cam.ISLiveMedia() ) {
				return;
			}
			m_bLiveRun = play;
		}
		
		m_bLiveRun = play;
	}
     
	/**
	 * Switches only when no camera is bound or the UID differs, ignoring case. Stopping first lets
	 * the old frame still be saved as the old camera's logo before it is cleared. Always returns
	 * true.
	 */
	public boolean LoadP2PCamera( String uid )
	{
		if (this.m_Cam == null || !this.m_Cam.GetUID().equalsIgnoreCase(uid) ) {
			this.StopCurrentCamPlay();
			// The old camera's frame must not become the new camera's picture.
			m_pVideoFrame = null;
			m_Cam = P2PCamMng.GetInstance().GetP2PCamByCamUID( uid );
            RefreshCameraStatus();
		}
		
		return true;		
	}


	@Override
	public void onClick(View v) {
		// Clicks are ignored when no listener is set.
		if (this.CallCamShowEvent != null) {
			if( v == m_btnAdd )
				CallCamShowEvent.OnCamShow_BtnAddClick(this);
			else if( v == m_btnInfor )
				CallCamShowEvent.OnCamShow_InforClick(this);
			else if( v == m_imgLive || v == m_surfaceLive ) {
				// Example: clicks at 1000 and 1150 ms. The first fires OnCamSelectClick and stores
				// 1000; the second sees 150 < 200, resets to 0 and fires OnCamLiveDoubleClick.
				long nw = System.currentTimeMillis();
				// Two clicks within 200 ms count as a double click. A single click fires
				// OnCamSelectClick at once and keeps its time for the next click.
				if( nw - m_nLiveDublClickTkt < 200 ) {
					m_nLiveDublClickTkt = 0;
                    CallCamShowEvent.OnCamLiveDoubleClick(this);
				} else {
					m_nLiveDublClickTkt = nw;
					CallCamShowEvent.OnCamSelectClick(this);
				}
			}
		}
	}

	/**
	 * Runs on MSG_CLKEVENT: if a click time is still pending it is cleared and OnCamSelectClick
	 * fires again.
	 */
	public void DoClickEventChk(){
		if (m_nLiveDublClickTkt != 0) {
	        m_nLiveDublClickTkt = 0;
            CallCamShowEvent.OnCamSelectClick(this);
		}        	
	}
	
	public void doSelected( boolean bsel ) {
		if( bsel )
			m_layBg.setBackgroundResource(R.color.clr_4view_sel);
		else
			m_layBg.setBackgroundResource(R.color.clr_tabbg);			
	}

	/**
	 * Decodes the bytes at full size; returns null if decoding fails or throws, and always closes
	 * the stream.
	 */
	Bitmap decodeBitmapImg(byte[] pdata ) {
        Bitmap pBmp = null;
        InputStream is = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            opts.inInputShareable = true;
            opts.inPurgeable = true;
            is = new ByteArrayInputStream(pdata);
            SoftReference<Bitmap> spBmp = new SoftReference<Bitmap>(BitmapFactory.decodeStream(is,null,opts));
            pBmp = spBmp.get();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            try {
                if( is != null )
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return pBmp;
    }

	/**
	 * A message with both args zero leaves the stored frame unchanged; any other stores msg.obj as
	 * the latest frame.
	 */
	public void ProcessVideoMsg( Message msg ) {
		if( !m_bLiveRun )
			return;
		if( msg.arg1 == 0 && msg.arg2 == 0 ) {
		}
		else {
			m_pVideoFrame = (byte[])msg.obj;
		}
	}
	
	/**
	 * Bound to the looper of the thread that creates the view; MSG_AUDIO_DATA and MSG_TIMER fall
	 * to the default case and do nothing.
	 */
	private Handler m_MsgHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VIDEO_DATA:
			{
				ProcessVideoMsg( msg );
				break;
			}
			case MSG_CLKEVENT:
			{
				DoClickEventChk();
				break;
			}
			case MSG_VIDEO_STARTLIVE:
			{
				SetLiveImageshow( false );
				break;
			}
			default:
				break;
			}
		};
	};

	/**
	 * Accepts a frame only while live and only from the bound camera's handle, returning true then
	 * even if the frame is 1 byte or shorter and so ignored.
	 */
	public boolean OnRecvVideoData( int hand, int frmid, int tmv, int wd, int hi, int FrameType, byte[] pFrame, int pkLen)
	{
		boolean br = false;
		if (!m_bLiveRun || m_Cam == null || m_Cam.getCameraP2PHandle() != hand )
			br = false;
		else {
			br = true;
			m_nFrameType = FrameType;
			if( pFrame.length > 1) {
				m_pVideoFrame = pFrame;
				if( wd != m_nBmpW || hi != m_nBmpH ) {
					m_surfaceLive.m_pRender.update( wd, hi);
					m_nBmpW = wd;
					m_nBmpH = hi;
				}

				// m_bLiveImgShow stays true until the handler runs, so several frames may post
				// this message; SetLiveImageshow ignores the repeats.
				if( m_bLiveImgShow ) {
					Message msg = Message.obtain();
					msg.what = MSG_VIDEO_STARTLIVE;
					msg.arg1 = wd;
					msg.arg2 = hi;
					msg.obj = null;
					m_MsgHandler.sendMessage(msg);
				}

				m_surfaceLive.m_pRender.updateImage(pFrame);
			}
		}
    	
		return br;
	}

	void SetLiveImageshow( boolean shw ){
		if( m_bLiveImgShow != shw ){
			m_bLiveImgShow = shw;
			m_imgLive.setVisibility( m_bLiveImgShow ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Null or short U data (under 32 bytes) falls back to the single-buffer overload. Frame type 1
	 * is drawn from pFrame alone and kept for snapshots; other types are drawn from three planes
	 * and leave m_pVideoFrame as it was.
	 */
	public boolean OnRecvVideoData( int hand, int frmid, int tmv, int wd, int hi, int FrameType, byte[] pFrame, int pkLen, byte []pUData, byte []pVData){
		boolean br = false;
		if (!m_bLiveRun || m_Cam == null || m_Cam.getCameraP2PHandle() != hand )
			br = false;
		else if( pUData == null || pUData.length < 32 ) {
			return OnRecvVideoData( hand, frmid, tmv, wd, hi, FrameType, pFrame, pkLen);
		} else {
			br = true;
			m_nFrameType = FrameType;
			// For example, a frame 1280 wide asks the camera for 640x480; that frame is still
			// drawn at 1280 width, and the request repeats for each wide frame.
			if( wd > 640 ) {
				this.m_Cam.SetVideoResultion(640, 480);
			}
			if( pFrame.length > 1) {
				if( wd != m_nBmpW || hi != m_nBmpH ) {
					m_surfaceLive.m_pRender.update( wd, hi);
					m_nBmpW = wd;
					m_nBmpH = hi;
				}

				if( m_bLiveImgShow ) {
					Message msg = Message.obtain();
					msg.what = MSG_VIDEO_STARTLIVE;
					msg.arg1 = wd;
					msg.arg2 = hi;
					msg.obj = null;
					m_MsgHandler.sendMessage(msg);
				}

				if( m_nFrameType == 1 ) {
					m_pVideoFrame = pFrame;
					m_surfaceLive.m_pRender.updateImage(pFrame);
				} else {
					m_surfaceLive.m_pRender.update(pFrame, pUData, pVData);
				}
			}
		}
		return br;
	}

    /**
     * A fling counts as a click on the surface, so two flings within 200 ms become a double click.
     */
    @Override
    public boolean onCamZoomFling(int sx, int sy, int ex, int ey) {
        onClick( m_surfaceLive);
        return false;
    }
}
