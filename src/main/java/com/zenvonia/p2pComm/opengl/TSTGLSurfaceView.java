/*
 * A GLSurfaceView that asks for an OpenGL ES 2.0 context and installs a TSTGLRender built from the
 * given context.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class TSTGLSurfaceView extends GLSurfaceView {
	public TSTGLSurfaceView(Context context) {
		super(context);
		InitReader(context);
	}

	public TSTGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitReader(context);
	}

	/**
	 * Guards InitReader so the renderer is installed only once, since GLSurfaceView rejects a
	 * second setRenderer.
	 */
	boolean m_bReader = false;
	
	public void InitReader(Context context){
		if(!this.m_bReader)
		{
			m_bReader = true;
			
			this.setEGLContextClientVersion(2);
			this.setRenderer(new TSTGLRender(context));
		}
	}
	
}
