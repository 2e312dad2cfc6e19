/*
 * A GLSurfaceView base that asks for an OpenGL ES 2.0 context, installs a GLESMyRenderer, and
 * switches to render-when-dirty once attached, so drawing happens only when the renderer calls
 * requestRender. It also decodes image bytes or a raw resource into a Bitmap and forwards a
 * background color to the renderer.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class GLESMySurface extends GLSurfaceView {
	public GLESMySurface(Context context) {
		super(context);
		InitMySuface();
	}

	public GLESMySurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitMySuface();
	}
	
	public GLESMyRenderer m_pRender = null;
	
	@Override
	protected void onAttachedToWindow(){
		GLES20Det.LogD("GLES","surface onAttachedToWindow()");
	   super.onAttachedToWindow();
	    // GLSurfaceView allows setRenderMode only after setRenderer, which InitMySuface has
	    // already run from the constructor.
	    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		GLES20Det.LogD("GLES","surface setRenderMode RENDERMODE_WHEN_DIRTY");
	}
	
	void InitMySuface(){
		// The context version must be set before setRenderer. The 600x800 size is replaced by the
		// view's real size in onSurfaceCreated.
		this.setEGLContextClientVersion(2);
		m_pRender = new GLESMyRenderer(this,600,800); 
		setRenderer(m_pRender);
	}
	/**
	 * Decodes at full resolution (inSampleSize 1) and returns null when decoding fails or the
	 * bytes are not an image; the stream is closed in every case.
	 */
	public Bitmap decodeBitmapImg(byte[] pdata) {  
        Bitmap bitmap =  null;  
        InputStream is =  null;    
        try{  
            final BitmapFactory.Options options =  new BitmapFactory.Options();  
            options.inSampleSize =  1;  
            /** 
             * inInputShareable and inPurgeable can help avoid big Dalvik heap 
             * allocations. 
             */  
            options.inInputShareable =  true;    
            options.inPurgeable =  true;  
            is =  new ByteArrayInputStream(pdata );    
            SoftReference<Bitmap> softRef =  new SoftReference<Bitmap>( BitmapFactory.decodeStream(is,  null , options) );  
            bitmap = softRef.get();  
        }  catch  (Exception e) {  
            e.printStackTrace();  
        } finally {  
            if  (is!=null){  
                try  {  
                    is.close();    
                }  catch  (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
        }  
        return  bitmap;
	}
	
	public void setBackGrdBitmap(int resid, Context context){
		Bitmap bmp;
		// The resource stream is closed even if decoding throws, and a close failure is swallowed.
		InputStream is = context.getResources().openRawResource(resid);
		try{
			 bmp = BitmapFactory.decodeStream(is);
		}finally{
			try{
				is.close();
			}catch( IOException e){
				// Ignore.
			}
		}
		this.setBackGrdBitmap(bmp);
	}
	
	public void setBackGrdBitmap(Bitmap img){
	}
	
	public void setBackGrdColor(int clr){
		m_pRender.setBackgroupColor(clr);
	}
	
}
