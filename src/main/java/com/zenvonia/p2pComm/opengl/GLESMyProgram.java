package com.zenvonia.p2pComm.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLES 2.0 programs of GLESMyRenderer: YUV frames as three luminance textures turned to RGB
 * in the fragment shader, or a JPEG image as one RGB texture, drawn on a quad that zooms and pans.
 */
public class GLESMyProgram
{
	public enum RenderMode { YUVMODE, IMAGEMODE }

	/**
	 * Full viewport in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
	 */
	public static final float[] squareVertices = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
	// Texture row 0 is the top of the picture, so the bottom vertices take t = 1.
	static final float[] coordVertices = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

	static final String VERTEX_SHADER =
		"attribute vec4 vPosition;\n" +
		"attribute vec2 a_texCoord;\n" +
		"varying vec2 tc;\n" +
		"void main() {\n" +
		"  gl_Position = vPosition;\n" +
		"  tc = a_texCoord;\n" +
		"}\n";

	// BT.601 video range YUV to RGB.
	static final String YUV_FRAGMENT_SHADER =
		"precision mediump float;\n" +
		"uniform sampler2D tex_y;\n" +
		"uniform sampler2D tex_u;\n" +
		"uniform sampler2D tex_v;\n" +
		"varying vec2 tc;\n" +
		"void main() {\n" +
		"  float y = (texture2D(tex_y, tc).r - 0.0625) * 1.164;\n" +
		"  float u = texture2D(tex_u, tc).r - 0.5;\n" +
		"  float v = texture2D(tex_v, tc).r - 0.5;\n" +
		"  gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0);\n" +
		"}\n";

	static final String IMAGE_FRAGMENT_SHADER =
		"precision mediump float;\n" +
		"uniform sampler2D tex_rgb;\n" +
		"varying vec2 tc;\n" +
		"void main() {\n" +
		"  gl_FragColor = texture2D(tex_rgb, tc);\n" +
		"}\n";

	public GLESMyRenderer m_pRender = null;

	private RenderMode m_RenderMode = RenderMode.YUVMODE;

	/**
	 * Each position uses its own four texture units: Y, U, V and the image.
	 */
	private int m_nTexBase;

	private int m_nYuvProgram = -1;
	private int m_nYuvPos, m_nYuvCoord, m_nYHnd, m_nUHnd, m_nVHnd;
	private int m_nImgProgram = -1;
	private int m_nImgPos, m_nImgCoord, m_nRgbHnd;

	private int m_nYTid = -1, m_nUTid = -1, m_nVTid = -1, m_nImgTid = -1;
	private int m_nVideoW = 0, m_nVideoH = 0;

	private float[] m_fVert = squareVertices;
	private float m_fScale = 1.0f;
	private float m_fMoveX = 0.0f;
	private float m_fMoveY = 0.0f;
	// Rebuilt on the UI thread when zooming or panning, read on the GL thread.
	private volatile FloatBuffer m_VertBuf;
	private FloatBuffer m_CoordBuf;

	public GLESMyProgram(int position)
	{
		// For example, position 2 uses texture units 8..11.
		m_nTexBase = position * 4;
		createBuffers(squareVertices, 1.0f);
		m_CoordBuf = MakeFloatBuffer(coordVertices);
	}

	/**
	 * A new surface brings a new GL context, in which the old program and textures no longer
	 * exist.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// The old ids belong to the lost context, so they are only forgotten, not deleted. With
		// -1, isProgramBuilt reports false and drawFrame draws nothing until buildProgram runs and
		// new textures are made.
		m_nYuvProgram = -1;
		m_nImgProgram = -1;
		m_nYTid = m_nUTid = m_nVTid = m_nImgTid = -1;
		m_nVideoW = m_nVideoH = 0;
	}

	/**
	 * Nothing to do: the renderer sets the quad for the sizes with createBuffers, and it also calls
	 * this off the GL thread with gl null.
	 */
	public void onSurfaceChanged(GL10 gl, int sw, int sh, int vw, int vh)
	{
	}

	public boolean isProgramBuilt()
	{
		// CreateProgram gives 0 on failure, so both programs must have linked.
		return m_nYuvProgram > 0 && m_nImgProgram > 0;
	}

	public void buildProgram()
	{
		m_nYuvProgram = CreateProgram(VERTEX_SHADER, YUV_FRAGMENT_SHADER);
		if(m_nYuvProgram > 0)
		{
			m_nYuvPos = GLES20.glGetAttribLocation(m_nYuvProgram, "vPosition");
			m_nYuvCoord = GLES20.glGetAttribLocation(m_nYuvProgram, "a_texCoord");
			m_nYHnd = GLES20.glGetUniformLocation(m_nYuvProgram, "tex_y");
			m_nUHnd = GLES20.glGetUniformLocation(m_nYuvProgram, "tex_u");
			m_nVHnd = GLES20.glGetUniformLocation(m_nYuvProgram, "tex_v");
		}
		m_nImgProgram = CreateProgram(VERTEX_SHADER, IMAGE_FRAGMENT_SHADER);
		if(m_nImgProgram > 0)
		{
			m_nImgPos = GLES20.glGetAttribLocation(m_nImgProgram, "vPosition");
			m_nImgCoord = GLES20.glGetAttribLocation(m_nImgProgram, "a_texCoord");
			m_nRgbHnd = GLES20.glGetUniformLocation(m_nImgProgram, "tex_rgb");
		}
		GLES20Det.LogD("GLES", "buildProgram " + m_nYuvProgram + ", " + m_nImgProgram);
	}

	public RenderMode GetRenderMode()
	{
		return m_RenderMode;
	}

	public void SetRenderMode(RenderMode m)
	{
		m_RenderMode = m;
	}

	/**
	 * Returns false when the data is not a picture BitmapFactory can decode.
	 */
	public boolean buildImageTextures(byte[] img)
	{
		Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length);
		if(bmp == null)
			return false;
		// The image texture is made once per context and reused by later images.
		if(m_nImgTid < 0)
			m_nImgTid = GenTexture();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_nImgTid);
		// GL keeps its own copy of the pixels, so the bitmap can be recycled right after the
		// upload.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		bmp.recycle();
		return true;
	}

	/**
	 * u and v are quarter planes (w/2 x h/2); the textures are made again when the size changes.
	 */
	public void buildTextures(ByteBuffer y, ByteBuffer u, ByteBuffer v, int w, int h)
	{
		// For an odd size, w / 2 truncates: 641x481 gives 320x240 chroma planes.
		boolean changed = (w != m_nVideoW || h != m_nVideoH);
		if(changed)
		{
			m_nVideoW = w;
			m_nVideoH = h;
			// The three ids are always made and deleted together, so m_nYTid alone shows whether
			// they exist.
			if(m_nYTid >= 0)
				GLES20.glDeleteTextures(3, new int[] { m_nYTid, m_nUTid, m_nVTid }, 0);
			m_nYTid = m_nUTid = m_nVTid = -1;
		}
		if(m_nYTid < 0)
		{
			m_nYTid = GenTexture();
			m_nUTid = GenTexture();
			m_nVTid = GenTexture();
		}
		// Rows of odd widths are not 4-byte aligned.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_nYTid);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, y);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_nUTid);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w / 2, h / 2, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, u);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_nVTid);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w / 2, h / 2, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, v);
	}

	public void drawFrame()
	{
		int pos, coord;
		// Nothing is drawn until the current mode has both its program and its texture.
		if(m_RenderMode == RenderMode.IMAGEMODE)
		{
			if(m_nImgProgram <= 0 || m_nImgTid < 0)
				return;
			GLES20.glUseProgram(m_nImgProgram);
			pos = m_nImgPos;
			coord = m_nImgCoord;
			BindTexture(3, m_nImgTid, m_nRgbHnd);
		}
		else
		{
			if(m_nYuvProgram <= 0 || m_nYTid < 0)
				return;
			GLES20.glUseProgram(m_nYuvProgram);
			pos = m_nYuvPos;
			coord = m_nYuvCoord;
			BindTexture(0, m_nYTid, m_nYHnd);
			BindTexture(1, m_nUTid, m_nUHnd);
			BindTexture(2, m_nVTid, m_nVHnd);
		}

		// The UI thread may swap in a new buffer at any time; the local copy keeps one draw on one
		// buffer.
		FloatBuffer vb = m_VertBuf;
		vb.position(0);
		m_CoordBuf.position(0);
		// Stride 8 is two floats per vertex.
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 8, vb);
		GLES20.glEnableVertexAttribArray(pos);
		GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 8, m_CoordBuf);
		GLES20.glEnableVertexAttribArray(coord);

		// Four strip vertices make two triangles covering the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glFinish();

		GLES20.glDisableVertexAttribArray(pos);
		GLES20.glDisableVertexAttribArray(coord);
	}

	/**
	 * Zooming back to 1x or below also drops the pan.
	 */
	public void SetScaleRate(float r)
	{
		// For example, at scale 2 the 1x quad spans -2..2, and ClampMove limits the pan to ±1.
		m_fScale = r;
		if(r <= 1.0f)
			m_fMoveX = m_fMoveY = 0.0f;
		ClampMove();
		m_VertBuf = MakeVertBuffer();
	}

	/**
	 * The moves only add up here; OnMoveDone puts them on the quad.
	 */
	public void MoveXPos(float m)
	{
		// m is in the quad's units, where the screen spans -1..1.
		m_fMoveX += m;
	}

	public void MoveYPos(float m)
	{
		m_fMoveY += m;
	}

	public void OnMoveDone()
	{
		ClampMove();
		m_VertBuf = MakeVertBuffer();
	}

	/**
	 * vert is the quad at 1x (x, y pairs); it is kept so zoom and pan can be applied to it again.
	 */
	public void createBuffers(float[] vert, float scale)
	{
		// The array is copied, so later changes to the caller's array do not move the quad.
		m_fVert = vert.clone();
		m_fScale = scale;
		// A new quad starts without pan.
		m_fMoveX = m_fMoveY = 0.0f;
		m_VertBuf = MakeVertBuffer();
	}

	/**
	 * A zoomed quad may be moved only until its edge reaches the screen edge, and not at all on an
	 * axis where it still fits inside the screen.
	 */
	void ClampMove()
	{
		// Starting at 0, an empty vert leaves no room to move.
		float mx = 0.0f, my = 0.0f;
		for(int i = 0; i < m_fVert.length; i += 2)
		{
			mx = Math.max(mx, Math.abs(m_fVert[i]));
			my = Math.max(my, Math.abs(m_fVert[i + 1]));
		}
		// For example, a quad reaching x 0.75 at scale 2 reaches 1.5, so the move is limited to
		// ±0.5. At scale 1 or below, lx is 0.
		float lx = Math.max(0.0f, mx * m_fScale - 1.0f);
		float ly = Math.max(0.0f, my * m_fScale - 1.0f);
		m_fMoveX = Math.max(-lx, Math.min(lx, m_fMoveX));
		m_fMoveY = Math.max(-ly, Math.min(ly, m_fMoveY));
	}

	FloatBuffer MakeVertBuffer()
	{
		float[] vt = new float[m_fVert.length];
		for(int i = 0; i < vt.length; i += 2)
		{
			// Scaled about the centre, then shifted: x -1 at scale 2, moved 0.5, gives -1.5.
			vt[i] = m_fVert[i] * m_fScale + m_fMoveX;
			vt[i + 1] = m_fVert[i + 1] * m_fScale + m_fMoveY;
		}
		return MakeFloatBuffer(vt);
	}

	static FloatBuffer MakeFloatBuffer(float[] v)
	{
		// Direct, in native order, so GL can read it; each float takes 4 bytes.
		FloatBuffer fb = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(v);
		// GL reads from the position, so it is put back to the start.
		fb.position(0);
		return fb;
	}

	void BindTexture(int idx, int tid, int hnd)
	{
		// The sampler takes the unit number, not the texture id. For example, position 1's V plane
		// is unit 6.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + m_nTexBase + idx);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tid);
		GLES20.glUniform1i(hnd, m_nTexBase + idx);
	}

	int GenTexture()
	{
		int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
		// GLES 2.0 samples non-power-of-two textures only with CLAMP_TO_EDGE and no mipmap filter;
		// video sizes are rarely powers of two.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return tex[0];
	}

	static int LoadShader(int type, String src)
	{
		// glCreateShader gives 0 on failure, and then 0 is returned as is.
		int shader = GLES20.glCreateShader(type);
		if(shader != 0)
		{
			GLES20.glShaderSource(shader, src);
			GLES20.glCompileShader(shader);
			int[] ok = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
			if(ok[0] == 0)
			{
				GLES20Det.LogE("GLES", "shader: " + GLES20.glGetShaderInfoLog(shader));
				GLES20.glDeleteShader(shader);
				shader = 0;
			}
		}
		return shader;
	}

	/**
	 * Returns 0 when a shader does not compile or the program does not link.
	 */
	static int CreateProgram(String vsrc, String fsrc)
	{
		int vs = LoadShader(GLES20.GL_VERTEX_SHADER, vsrc);
		int fs = LoadShader(GLES20.GL_FRAGMENT_SHADER, fsrc);
		int prog = 0;
		// Without both shaders no program is made; the one that did compile is still deleted
		// below.
		if(vs != 0 && fs != 0)
			prog = GLES20.glCreateProgram();
		if(prog != 0)
		{
			GLES20.glAttachShader(prog, vs);
			GLES20.glAttachShader(prog, fs);
			GLES20.glLinkProgram(prog);
			int[] ok = new int[1];
			GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, ok, 0);
			if(ok[0] != GLES20.GL_TRUE)
			{
				GLES20Det.LogE("GLES", "link: " + GLES20.glGetProgramInfoLog(prog));
				GLES20.glDeleteProgram(prog);
				prog = 0;
			}
		}
		// A linked program keeps its shaders until it is deleted.
		if(vs != 0)
			GLES20.glDeleteShader(vs);
		if(fs != 0)
			GLES20.glDeleteShader(fs);
		return prog;
	}
}
