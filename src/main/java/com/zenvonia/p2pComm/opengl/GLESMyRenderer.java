/*
 * Draws YUV video frames or image data through GLESMyProgram and requests a render for each new
 * frame. A producer calls update(w, h) to fit the picture's aspect and size the Y/U/V buffers,
 * then update(y, u, v) or updateImage to supply data, which sets m_bFrameDataOK. onDrawFrame, on
 * the GL thread, uploads textures from that data and draws. Buffer swaps and drawing synchronize
 * on the renderer. Zoom and pan calls from the touch view clamp the scale to 0.5–5 and pass it and
 * the offsets to the program before a redraw.
 */
package com.zenvonia.p2pComm.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLESMyRenderer implements GLSurfaceView.Renderer
{
	private int mScreenWidth;
	private int mScreenHeight;
	private int mVideoWidth;
	private int mVideoHeight;

	private GLSurfaceView mTargetSurface;
	private IGLESMyPlayEvent mParentAct = null;
	private GLESMyProgram prog = new GLESMyProgram(0);
	private ByteBuffer y;
	private ByteBuffer u;
	private ByteBuffer v;

	private int m_nBGColor = 0xFFFFFFFF;
	 
	/**
	 * Written by the producer and read on the GL thread; while it is false, onDrawFrame only
	 * clears the screen to the background color.
	 */
	private volatile boolean m_bFrameDataOK = false;
	private float m_fScalRate = 1.0f;//图像大小缩放比例 / 可能会导致超出屏幕范围

	private byte[] ImgData = null;
	
	public GLESMyRenderer(GLSurfaceView pTargetSurface, int scnw, int scny) {
		mTargetSurface = pTargetSurface;
		mScreenWidth = scnw;
		mScreenHeight = scny;
		// Gives the program a back-reference to this renderer.
		prog.m_pRender = this;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	    GLES20Det.LogD("GLES","GLFrameRenderer :: onSurfaceCreated");
		prog.onSurfaceCreated(gl, config);
		if (!prog.isProgramBuilt())
		{
			prog.buildProgram();
		    GLES20Det.LogD("GLES","GLFrameRenderer :: buildProgram done");
		}
		
		// A recreated surface discards the pending frame and the zoom, and it takes the real view
		// size in place of the constructor's values.
		m_bFrameDataOK = false;
		m_fScalRate = 1.0f;
		mScreenWidth = mTargetSurface.getWidth();
		mScreenHeight = mTargetSurface.getHeight();
	    GLES20Det.LogD("GLES",String.format("GLRendererScreenSize %d x %d", mScreenWidth, mScreenHeight));
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	    GLES20Det.LogD("GLES","GLFrameRenderer :: onSurfaceChanged");
		GLES20.glViewport(0, 0, width, height);
		mScreenWidth = width;
		mScreenHeight = height;
		update(mVideoWidth, mVideoHeight);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		synchronized (this)
		{
			// The background color is ARGB; its alpha is ignored and 1.0 is drawn instead.
			GLES20.glClearColor(Color.red(m_nBGColor)/255.0f, Color.green(m_nBGColor)/255.0f, Color.blue(m_nBGColor)/255.0f, 1.0f );
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			if (m_bFrameDataOK == false)
			{
				return;
			}

			// If image mode has no data or fails to build textures, the frame stays
			// background-only. In YUV mode, positions are rewound because put() left them at the
			// end.
			if(prog.GetRenderMode()==GLESMyProgram.RenderMode.IMAGEMODE){
				if(ImgData==null || !prog.buildImageTextures(ImgData))return;
			}
			else{
				((Buffer) y).position(0);
				((Buffer) u).position(0);
				((Buffer) v).position(0);
				prog.buildTextures(y, u, v, mVideoWidth, mVideoHeight);
			}
			prog.drawFrame();
		}
	}
	
	public void ResetVideo()
	{
		m_bFrameDataOK = false;
	}
	
	public void setPlayerEventCall(IGLESMyPlayEvent call){
		mParentAct = call;
	}
	
	public void setImageBitmap(Bitmap bmp){
	}
	
	public void setBackgroupColor(int clr){
		m_nBGColor = clr;
	}
	
	public int getBackgroupColor(){
		return m_nBGColor;
	}
	
	public int GetScreenH() {
		return mScreenHeight;
	}

	public int GetScreenW() {
		return mScreenWidth;
	}

	public int GetVideoH() {
		return mVideoHeight;
	}

	public int GetVideoW() {
		return mVideoWidth;
	}

	public void RefreshFrame() {
		mTargetSurface.requestRender();
	}

	/**
	 * Adds to the current scale and clamps the result; e.g. 1.0 + 0.15 gives 1.15, and 0.55 − 0.15
	 * is raised to 0.5.
	 */
	public float SetScaleRateChanged( float rate ){
		rate += this.m_fScalRate;
		 rate = rate < 0.5f ? 0.5f : rate;
		rate = rate > 5 ? 5:rate;
		this.m_fScalRate = rate;
		this.prog.SetScaleRate(this.m_fScalRate);
		this.mTargetSurface.requestRender();
		
		return this.m_fScalRate;
	}
	
	public float SetScaleRate( float rate ){
		
		rate = rate < 0.5f ? 0.5f : rate;
		rate = rate > 5 ? 5:rate;
		this.m_fScalRate = rate;
		this.prog.SetScaleRate(this.m_fScalRate);
		this.mTargetSurface.requestRender();
		
		return this.m_fScalRate;
	}
	
	public float GetScaleRate(){  
        return this.m_fScalRate;
	}
	
	public void SetMovePostX( float m ){
		GLES20Det.LogD("GLES","Move X"+m);
		this.prog.MoveXPos(m);
	}
	
	public void SetMovePostY( float m ){
		GLES20Det.LogD("GLES","Move Y"+m);
		this.prog.MoveYPos(m);
	}
	
	public void UpdateMoveDraw(  ){
		this.prog.OnMoveDone();
		this.mTargetSurface.requestRender();
	}
	
	public void update(int w, int h)
	{
		int screen_height = mScreenHeight;
		int screen_width = mScreenWidth;
		
	    GLES20Det.LogD("GLES","INIT E");
	    m_fScalRate = 1.0f;
		/*****
		 * 按屏幕与视频的宽高比调整顶点范围，保持视频原比例显示
		 */
		if(w > 0 && h > 0 ){
			if( screen_height >0 && screen_width >0 )
			{
				float screen_r = (1.0f*screen_height)/screen_width;
				float video_r = (1.0f*h)/w;

				// A landscape screen gets the full quad. Otherwise the quad shrinks along one axis
				// to keep the video's aspect; e.g. a 1080x1920 screen (ratio 1.78) with a 640x480
				// video (0.75) spans the full width and ±0.42 vertically.
				if(mScreenWidth>mScreenHeight){
					prog.createBuffers(GLESMyProgram.squareVertices, m_fScalRate);
				}
				else if( screen_r == video_r  ){
					prog.createBuffers(GLESMyProgram.squareVertices, m_fScalRate);
				}else if( screen_r < video_r ) {
					float cx = (screen_r/video_r);
					float vall[] =
					{ -cx, -1.0f, cx, -1.0f, -cx, 1.0f, cx, 1.0f,
					};
					prog.createBuffers(vall, m_fScalRate);
				}else {
					float cy = (video_r/screen_r);
					float vall[] =
					{ -1.0f, -cy, 1.0f, -cy, -1.0f, cy, 1.0f, cy,
					};
					prog.createBuffers(vall, m_fScalRate);
				}
			}
			// Buffers are reallocated when the width or the height differs.
			if( w != mVideoWidth || h != mVideoHeight )
			{
				mVideoWidth = w;
				mVideoHeight = h;
				// A new size discards the current frame and, in YUV mode, allocates 4:2:0 planes;
				// 640x480 gives 307200 bytes of Y and 76800 each of U and V.
				if(prog.GetRenderMode() == GLESMyProgram.RenderMode.YUVMODE)
				{
					ResetVideo();
					int yarraySize = w * h;
					int uvarraySize = yarraySize / 4;
					synchronized (this)
					{
						y = ByteBuffer.allocate(yarraySize);
						u = ByteBuffer.allocate(uvarraySize);
						v = ByteBuffer.allocate(uvarraySize);
					}
				}
			}
			prog.onSurfaceChanged(null, mScreenWidth, mScreenHeight, mVideoWidth, mVideoHeight);
		}

		// onPlayStart fires even when w or h is not positive.
		if (mParentAct != null)
			mParentAct.onPlayStart();
	}

	public void update(byte[] ydata, byte[] udata, byte[] vdata)
	{
		// A frame whose Y length differs from width × height is dropped, e.g. anything but 307200
		// bytes at 640x480.
		if (ydata.length == mVideoHeight * mVideoWidth)
		{
			synchronized (this)
			{
				prog.SetRenderMode(GLESMyProgram.RenderMode.YUVMODE);
				((Buffer) y).clear();
				((Buffer) u).clear();
				((Buffer) v).clear();
				y.put(ydata, 0, ydata.length);
				u.put(udata, 0, udata.length);
				v.put(vdata, 0, vdata.length);
				
			}
			m_bFrameDataOK = true;
			this.RefreshFrame();
		}
	}

	public void updateImage(byte[] bImgData){
		// Data shorter than 32 bytes is ignored; the array is kept by reference and decoded on the
		// next draw.
		if(bImgData.length >=32)
		{
			synchronized (this)
			{
				 prog.SetRenderMode(GLESMyProgram.RenderMode.IMAGEMODE);
				 ImgData = bImgData;
			}
			m_bFrameDataOK = true;
			this.RefreshFrame();
		}
	}
	
	public void updateState(int state)
	{
	    GLES20Det.LogD("GLES","updateState E = " + state);
		if (mParentAct != null)
		{
			mParentAct.onReceiveState(state);
		}
	    GLES20Det.LogD("GLES","updateState X");
	}

}
