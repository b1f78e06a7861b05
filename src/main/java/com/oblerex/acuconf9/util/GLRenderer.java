/*
 * Base renderer that GLSurfaceView drives: it stores the GL handle, tracks surface size, frame
 * count and an FPS string, and owns the current tile layout. Creation, drawing and resizing are
 * forwarded to subclass hooks in a fixed order. SwitchViews replaces the layout using the last
 * known surface size.
 */
package com.oblerex.acuconf9.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLRenderer implements GLSurfaceView.Renderer {

	/**
	 * Fixed number of tiles; the subclass sizes its per-tile group array with it.
	 */
	public static final int GroupCount = 4;

	protected Context mContext;
	protected GL10 mGL;
	public boolean mSurfaceCreated = false;
	protected int mSurfaceWidth;
	protected int mSurfaceHeight;
	protected boolean mFirstDraw = true;
	protected int mFrameCounter = 0;
	protected String mFPS = "FPS:0";
	protected long mStartTime = 0;
	protected Rectangle mRect = new Rectangle();
	protected int[] mBorderTexId = { 0 };

	// 现在的View
	protected BaseView mCurView = new View_1();

	
	// 现在支持的视频数据对齐格式
	public static final int NV12 = 0x3231564E;
	public static final int I420 = 0x30323449;
	public static final int UYVY = 0x59565955;
	public static final int YUYV = 0x56595559;
	
	
	// 文字部分
	protected Typeface mFont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
	protected int mTxtForeColor = Color.rgb(255, 201, 14);
	protected int mTxtBackColor = Color.BLACK;
	protected int mFontSize = 32;
	public static final int mTextTexSize = 512;
	protected Rect mTxtBound = new Rect();
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected abstract void InitBorderTexture();
	protected abstract void LogGLInfo();

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * The new view is built with the last size from onSurfaceChanged, which is 0×0 before the
	 * first change; unmatched values fall back to the single-video view.
	 */
	public void SwitchViews(BaseView.VIEWS type) {
		switch (type) {
		case VIEW_1V:
			mCurView = new View_1(mSurfaceWidth, mSurfaceHeight);
			break;
		case VIEW_2V:
			mCurView = new View_2(mSurfaceWidth, mSurfaceHeight);
			break;
		case VIEW_4V:
			mCurView = new View_4(mSurfaceWidth, mSurfaceHeight);
			break;
		
		case VIEWS_0V_S:
			mCurView = new View_0_S(mSurfaceWidth, mSurfaceHeight);
			break;
		case VIEW_1V_S:
			mCurView = new View_1_S(mSurfaceWidth, mSurfaceHeight);
			break;
		case VIEW_2V_S:
			mCurView = new View_2_S(mSurfaceWidth, mSurfaceHeight);
			break;
		case VIEW_3V_S:
			mCurView = new View_3_S(mSurfaceWidth, mSurfaceHeight);
			break;
		case VIEW_4V_S:
			mCurView = new View_4_S(mSurfaceWidth, mSurfaceHeight);
			break;
		default:
			mCurView = new View_1(mSurfaceWidth, mSurfaceHeight);
		}
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// mGL is stored first because the three hooks that follow issue GL calls through it;
		// mSurfaceCreated becomes true only after they finish.
		mGL = gl;
		LogGLInfo();
		InitBorderTexture();
		OnCreated();
		mSurfaceCreated = true;
	}

	protected abstract void OnCreated();

	@Override
	public void onDrawFrame(GL10 gl) {
		OnDraw();
		mFirstDraw = false;
		mFrameCounter++;
		UpdateFPS();
	}

	protected abstract void OnDraw();

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mSurfaceWidth = width;
		// Height is clamped to at least 1, so a height of 0 is passed on as 1.
		mSurfaceHeight = (height <= 0) ? 1 : height;
		mCurView.OnSurfaceChanged(mSurfaceWidth, mSurfaceHeight);
		OnSize(mSurfaceWidth, mSurfaceHeight);
	}

	protected abstract void OnSize(int width, int height);

	/**
	 * Every fifth frame, the elapsed milliseconds are turned into frames per second: 5 frames in
	 * 250 ms gives 5000/250 = 20, stored as "FPS=20".
	 */
	public void UpdateFPS() {
		if (mFrameCounter % 5 == 0) {
			long current = System.currentTimeMillis();
			long dt = current - mStartTime;
			mFPS = "FPS=" + 5000 / dt;
			mStartTime = current;
		}
	}

	public abstract void UpdateOneFrame(int index, int width, int height, int colorFormat, byte[] frame, String text, boolean active);

}
