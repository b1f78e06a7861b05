package com.oblerex.acuconf9.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.oblerex.acuconf9.R;
import com.oblerex.acuconf9.data.GlobalSettings;

import java.nio.ByteBuffer;

/**
 * OpenGL ES 2.0 renderer. Each group owns one tile's video texture and one name-label texture.
 * UpdateOneFrame only buffers the frame and draws the label bitmap; the textures are created in
 * OnCreated and uploaded in OnDraw, so frames may arrive before the surface exists.
 */
public class GL20Renderer extends GLRenderer {

	// The largest view (View_4_S) shows 5 videos.
	public static final int MaxGroupCount = 5;

	private static final String VERTEX_SHADER =
			"uniform mat4 uModelMat;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"	gl_Position = uModelMat * aPosition;\n" +
			"	vTexCoord = aTexCoord;\n" +
			"}\n";

	// A GL_LUMINANCE texture samples as (Y, Y, Y, 1), so the video shows its Y plane in grey.
	// uBorder 1.0 adds the border texture on top, as GL_ADD does in GL10Renderer.
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D uTex;\n" +
			"uniform sampler2D uBorderTex;\n" +
			"uniform float uBorder;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"	gl_FragColor = texture2D(uTex, vTexCoord) + uBorder * texture2D(uBorderTex, vTexCoord);\n" +
			"}\n";

	/**
	 * Builds no GL objects: Update keeps the Y plane and label bitmap, and CreateTextures / Upload
	 * move them into GL on the GL thread once the surface exists.
	 */
	protected class Group {
		private String mName;
		private ByteBuffer mData;
		private int mSourWidth = 0;
		private int mSourHeight = 0;
		private int mSourFormat = 0;
		private int[] mTexIds = { 0 };
		private boolean mActiveSpeaker = false;

		private int[] mTextTexId = { 0 };
		private Bitmap mTextBmp;

		// Pending work for the GL thread.
		private boolean mTexRealloc = false;
		private boolean mFrameDirty = false;
		private boolean mTextDirty = false;

		public Group() {
			mTextBmp = Bitmap.createBitmap(mTextTexSize, mTextTexSize, Bitmap.Config.ARGB_8888);
			mPaint.setColor(mTxtForeColor);
			mPaint.setTypeface(mFont);
			mPaint.setTextSize(mFontSize);
		}

		/**
		 * Buffers only the luma plane: width*height bytes. Any other format leaves mData null.
		 */
		protected void AllocTexMemory() {
			mData = null;
			switch (mSourFormat) {
			case ImageFormat.NV21:
			case NV12:
			case I420:
			case ImageFormat.YV12:
				mData = ByteBuffer.allocateDirect(mSourWidth * mSourHeight);
				break;
			default:
				return;
			}
		}

		protected void Update(int width, int height, int colorFormat, byte[] frame, String text, boolean active) {
			mActiveSpeaker = active;

			if (width != mSourWidth || height != mSourHeight || colorFormat != mSourFormat) {
				mSourWidth = width;
				mSourHeight = height;
				mSourFormat = colorFormat;
				AllocTexMemory();
				mTexRealloc = true;
			}

			if (frame != null && mData != null) {
				// The Y plane is the first width*height bytes in all four formats.
				mData.clear();
				mData.put(frame, 0, Math.min(mData.capacity(), frame.length));
				mData.position(0);
				mFrameDirty = true;
			}

			if (text != null && !text.equals(mName)) {
				mName = text;
				Canvas canvas = new Canvas(mTextBmp);
				canvas.drawColor(mTxtBackColor);
				mPaint.getTextBounds(mName, 0, mName.length(), mTxtBound);
				float x = (mTextTexSize - mTxtBound.width()) / 2;
				float y = mTextTexSize - mTxtBound.height() / 2;
				canvas.drawText(mName, x, y, mPaint);
				mTextDirty = true;
			}
		}

		/**
		 * GL thread, new surface: makes fresh texture names and queues a full upload.
		 */
		protected void CreateTextures() {
			GLES20.glGenTextures(1, mTexIds, 0);
			GLES20.glGenTextures(1, mTextTexId, 0);
			SetTexParams(mTextTexId[0]);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mTextBmp, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			mTexRealloc = true;
			mTextDirty = true;
		}

		/**
		 * GL thread: moves whatever Update left pending into the textures.
		 */
		protected void Upload() {
			if (mData != null && (mTexRealloc || mFrameDirty)) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexIds[0]);
				if (mTexRealloc) {
					SetTexParams(mTexIds[0]);
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, mSourWidth, mSourHeight, 0,
							GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mData);
				} else {
					GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mSourWidth, mSourHeight,
							GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mData);
				}
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				mTexRealloc = false;
				mFrameDirty = false;
			}
			if (mTextDirty) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextTexId[0]);
				GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mTextBmp);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				mTextDirty = false;
			}
		}
	}

	/**
	 * Indexed by video slot, sized for the largest view. Built in the constructor, so
	 * UpdateOneFrame works before the surface is created.
	 */
	public Group[] mGroups = new Group[MaxGroupCount];

	private int mProgram;
	private int mModelMatHandle;
	private int mPositionHandle;
	private int mTexCoordHandle;
	private int mTexHandle;
	private int mBorderTexHandle;
	private int mBorderHandle;

	public GL20Renderer() {
		for (int i = 0; i < MaxGroupCount; i++) {
			mGroups[i] = new Group();
		}
	}

	/**
	 * Binds the texture and sets linear filtering and edge clamping, which non-power-of-two
	 * textures need in ES 2.0.
	 */
	private static void SetTexParams(int texId) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	}

	private static int LoadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = { 0 };
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
			Log.e("GL20Renderer", "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}

	protected void LogGLInfo() {
		Log.i("GLES Info(2.0)", "Hardware: " + GLES20.glGetString(GLES20.GL_VENDOR) + " " + GLES20.glGetString(GLES20.GL_RENDERER));
		Log.i("GLES Info(2.0)", "Version: " + GLES20.glGetString(GLES20.GL_VERSION));
		int[] temp = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, temp, 0);
		Log.i("GLES Info(2.0)", "Max Texture Image Units: " + temp[0]);
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, temp, 0);
		Log.i("GLES Info(2.0)", "Max Texture Size: " + temp[0] + " x " + temp[0]);
	}

	/**
	 * The border texture exists only in conference mode. inScaled=false keeps the bitmap at its
	 * pixel size on every screen density.
	 */
	protected void InitBorderTexture() {
		GlobalSettings setting = GlobalSettings.GetInstance();
		if (!setting.bConference)
			return;
		GLES20.glGenTextures(1, mBorderTexId, 0);
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.activespeaker, option);
		SetTexParams(mBorderTexId[0]);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		bmp.recycle();
	}

	/**
	 * Builds the shader program and the groups' textures. It runs again after a context loss,
	 * when the old GL objects are gone.
	 */
	public void OnCreated() {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// Luminance rows are tightly packed, whatever the frame width.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, LoadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, LoadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		mModelMatHandle = GLES20.glGetUniformLocation(mProgram, "uModelMat");
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
		mTexHandle = GLES20.glGetUniformLocation(mProgram, "uTex");
		mBorderTexHandle = GLES20.glGetUniformLocation(mProgram, "uBorderTex");
		mBorderHandle = GLES20.glGetUniformLocation(mProgram, "uBorder");

		for (int i = 0; i < MaxGroupCount; i++) {
			mGroups[i].CreateTextures();
		}
	}

	public void OnDraw() {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		int vc = mCurView.GetVideoCount();
		for (int i = 0; i < vc; i++) {
			mGroups[i].Upload();
		}

		GLES20.glUseProgram(mProgram);
		GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mRect.mVB);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mRect.mTB);
		GLES20.glEnableVertexAttribArray(mTexCoordHandle);
		GLES20.glUniform1i(mTexHandle, 0);
		GLES20.glUniform1i(mBorderTexHandle, 1);

		// The border is shown during frames 20–39, hidden during 40–59, and so on.
		boolean borderOn = (mFrameCounter / 20) % 2 == 1;

		// First pass: ONE/ZERO makes each video overwrite whatever is beneath it.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBorderTexId[0]);
		for (int video_index = 0; video_index < vc; video_index++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGroups[video_index].mTexIds[0]);
			GLES20.glUniform1f(mBorderHandle, (mGroups[video_index].mActiveSpeaker && borderOn) ? 1.0f : 0.0f);
			GLES20.glUniformMatrix4fv(mModelMatHandle, 1, false, mCurView.mModelMats[video_index], 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		// Second pass: the name labels are blended additively over the videos.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glUniform1f(mBorderHandle, 0.0f);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		for (int video_index = 0; video_index < vc; video_index++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGroups[video_index].mTextTexId[0]);
			GLES20.glUniformMatrix4fv(mModelMatHandle, 1, false, mCurView.mModelMats[video_index], 0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTexCoordHandle);
	}

	@Override
	public void OnSize(int surfaceWidth, int surfaceHeight) {
		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
	}

	/**
	 * Makes no GL calls, so it is safe before the surface exists. Frames for slots beyond the
	 * current view's video count are dropped.
	 */
	@Override
	public void UpdateOneFrame(int index, int width, int height, int colorFormat, byte[] frame, String text,
			boolean active) {
		if (index < mCurView.GetVideoCount()) {
			mGroups[index].Update(width, height, colorFormat, frame, text, active);
			mCurView.SetScale(index, width, height);
		}
	}

}
