/*
 * Runs on the GL thread: the clear color is set once per new surface, the viewport follows each
 * size change, and each frame is cleared.
 */
package com.zenvonia.p2pComm.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Test renderer of TSTGLSurfaceView: it only clears the surface to black.
 */
public class TSTGLRender implements GLSurfaceView.Renderer
{
	public TSTGLRender(Context ctx)
	{
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		GLES20Det.LogD("GLES", "TSTGLRender :: onSurfaceCreated");
		// A new surface brings a new context, so the color is set again each time.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		GLES20.glViewport(0, 0, w, h);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
