/*
 * Draws up to four video tiles with OpenGL ES 1.0 fixed-function calls, each tile owning a Group
 * with a video texture and a name-label texture. UpdateOneFrame hands a frame to the group at that
 * index. The group reallocates its texture when size or format change; otherwise it uploads the
 * frame's first width×height bytes as a luminance image. OnDraw renders each tile of the current
 * view twice: first the video, with a blinking border for the active speaker, then the label
 * blended additively.
 */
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

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GL10Renderer extends GLRenderer {

	/**
	 * State for one tile; its constructor issues GL calls, so groups are built in OnCreated, after
	 * the base class has stored mGL on the GL thread.
	 */
	protected class Group {
		private String mName;
		private ByteBuffer mData;
		private int mSourWidth = 0;
		private int mSourHeight = 0;
		private int mSourFormat = 0;
		private int[] mTexIds = { 0 };
		private boolean mActiveSpeaker = false;

		/**
		 * Name label texture, backed by a square ARGB bitmap of mTextTexSize pixels that is
		 * redrawn when the name changes.
		 */
		private int[] mTextTexId = { 0 };
		private Bitmap mTextBmp;

		public Group() {
			mTextBmp = Bitmap.createBitmap(mTextTexSize, mTextTexSize, Bitmap.Config.ARGB_8888);
			mPaint.setColor(mTxtForeColor);
			mPaint.setTypeface(mFont);
			mPaint.setTextSize(mFontSize);
			mGL.glGenTextures(1, mTexIds, 0);
			mGL.glGenTextures(1, mTextTexId, 0);
			mGL.glBindTexture(GL10.GL_TEXTURE_2D, mTextTexId[0]);
			mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			// Uploading the blank bitmap once gives the label texture its full storage, so later
			// texSubImage2D calls overwrite it in place.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mTextBmp, 0);
			mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		}

		/**
		 * The buffer holds width×height bytes for each of the four YUV cases, e.g. 640×480 gives
		 * 307200, matching the single luminance plane uploaded; other formats leave mData null.
		 */
		protected void AllocTexMemory() {
			mData = null;
			int n = 0;
			switch (mSourFormat) {
			case ImageFormat.NV21:
			case NV12:
				n = mSourWidth * mSourHeight;
				break;
			case I420:
			case ImageFormat.YV12:
				n = mSourWidth * mSourHeight;
				break;
			default:
				return;
			}
			mData = ByteBuffer.allocateDirect(n);
		}

		/**
		 * YUV formats become a one-byte-per-pixel GL_LUMINANCE texture at the frame's size, filled
		 * from mData. RGB_565 gets 5-6-5 storage from a null pixel pointer, and other formats
		 * create nothing.
		 */
		protected void InitTextures(int width, int height, int colorFormat) {
			switch (colorFormat) {
			case ImageFormat.NV21:
			case NV12:
				mGL.glBindTexture(GL10.GL_TEXTURE_2D, mTexIds[0]);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				mGL.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_LUMINANCE, width, height, 0, GL10.GL_LUMINANCE,
						GL10.GL_UNSIGNED_BYTE, mData);
				break;
			case I420:
			case ImageFormat.YV12:
				mGL.glBindTexture(GL10.GL_TEXTURE_2D, mTexIds[0]);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				mGL.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_LUMINANCE, width, height, 0, GL10.GL_LUMINANCE,
						GL10.GL_UNSIGNED_BYTE, mData);
				break;
			case ImageFormat.RGB_565:
				mGL.glBindTexture(GL10.GL_TEXTURE_2D, mTexIds[0]);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				mGL.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, width, height, 0, GL10.GL_RGB,
						GL10.GL_UNSIGNED_SHORT_5_6_5, null);
				mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
				break;
			default:
				return;
			}

		}

		/**
		 * A size or format change only rebuilds the buffer and texture, so that call's frame and
		 * name are not uploaded; the next call with the same geometry uploads them.
		 */
		protected void Update(int width, int height, int colorFormat, byte[] frame, String text, boolean active) {

			mActiveSpeaker = active;

			if (width != mSourWidth || height != mSourHeight || colorFormat != mSourFormat) {
				mSourWidth = width;
				mSourHeight = height;
				mSourFormat = colorFormat;
				AllocTexMemory();
				InitTextures(width, height, colorFormat);
			} else if (frame != null) {

				try {
					int n;
					switch (mSourFormat) {
					case ImageFormat.NV21:
					case NV12:
						n = mSourWidth * mSourHeight;
						// clear resets position and limit so the put starts at index 0;
						// position(0) then rewinds the buffer so GL reads from the first byte.
						mData.clear();
						mData.put(frame, 0, n);
						mData.position(0);
						mGL.glBindTexture(GL10.GL_TEXTURE_2D, mTexIds[0]);
						mGL.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mSourWidth, mSourHeight, GL10.GL_LUMINANCE,
								GL10.GL_UNSIGNED_BYTE, mData);
						mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
						break;
					case I420:
					case ImageFormat.YV12:
						n = mSourWidth * mSourHeight;
						mData.clear();
						mData.put(frame, 0, n);
						mData.position(0);
						mGL.glBindTexture(GL10.GL_TEXTURE_2D, mTexIds[0]);
						mGL.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mSourWidth, mSourHeight, GL10.GL_LUMINANCE,
								GL10.GL_UNSIGNED_BYTE, mData);
						mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
						break;
					default:
						break;
					}
				} catch (BufferOverflowException e) {
				}

				if (mName != text) {
					mName = text;
					Canvas canvas = new Canvas(mTextBmp);
					// The black background adds nothing under the GL_ONE, GL_ONE blend of OnDraw's
					// second pass, so only the text shows over the video.
					canvas.drawColor(mTxtBackColor);
					mPaint.getTextBounds(mName, 0, mName.length(), mTxtBound);
					// A 200×30 text bound gives x = (512-200)/2 = 156 and y = 512-15 = 497; the
					// division is integer before conversion to float.
					float x = (mTextTexSize - mTxtBound.width()) / 2;
					float y = mTextTexSize - mTxtBound.height() / 2;
					canvas.drawText(mName, x, y, mPaint);
					GLES20.glBindTexture(GL10.GL_TEXTURE_2D, mTextTexId[0]);
					GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, mTextBmp);
					GLES20.glBindTexture(GL10.GL_TEXTURE_2D, 0);
				}
			}

		}
	}

	/**
	 * Indexed by tile position and filled only in OnCreated, so entries are null until the surface
	 * exists.
	 */
	public Group[] mGroups = new Group[GroupCount];

	protected void LogGLInfo() {
		Log.i("GLES Info(1.0)", "Hardware: " + mGL.glGetString(GL10.GL_VENDOR) + " " + mGL.glGetString(GL10.GL_RENDERER));
		Log.i("GLES Info(1.0)", "Version: " + mGL.glGetString(GL10.GL_VERSION));
		int[] temp = new int[1];
		mGL.glGetIntegerv(GL10.GL_MAX_TEXTURE_UNITS, temp, 0);
		Log.i("GLES Info(1.0)", "Max Vertex Texture Unit: " + temp[0]);
		mGL.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, temp, 0);
		Log.i("GLES Info(1.0)", "Max Texture Size: " + temp[0] + " x " + temp[0]);
	}

	/**
	 * The border texture is loaded only when the conference flag is set; otherwise mBorderTexId
	 * stays 0. inScaled=false keeps the bitmap at its pixel size, and it is recycled after GL has
	 * its copy.
	 */
	protected void InitBorderTexture() {
		GlobalSettings setting = GlobalSettings.GetInstance();
		if (!setting.bConference)
			return;
		mGL.glGenTextures(1, mBorderTexId, 0);
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.activespeaker, option);
		mGL.glBindTexture(GL10.GL_TEXTURE_2D, mBorderTexId[0]);
		mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		mGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		bmp.recycle();
	}

	public void OnCreated() {
		mGL.glEnable(GL10.GL_BLEND);
		mGL.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		for (int i = 0; i < GroupCount; i++) {
			mGroups[i] = new Group();
		}
	}

	public void OnDraw() {

		mGL.glClear(GL10.GL_COLOR_BUFFER_BIT);

		// Only this many groups are drawn, taken from the current view, even though four exist.
		int vc = mCurView.GetVideoCount();

		mGL.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		mGL.glVertexPointer(2, GL10.GL_FLOAT, 0, mRect.mVB);
		// Both texture units read the same coordinates, so the border on unit 1 lines up with the
		// video on unit 0.
		mGL.glClientActiveTexture(GL10.GL_TEXTURE0);
		mGL.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		mGL.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mRect.mTB);
		mGL.glClientActiveTexture(GL10.GL_TEXTURE1);
		mGL.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		mGL.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mRect.mTB);

		// GL_ONE, GL_ZERO makes the video quads overwrite the framebuffer instead of blending with
		// it.
		mGL.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
		for (int video_index = 0; video_index < vc; video_index++) {

			mGL.glActiveTexture(GL10.GL_TEXTURE0);
			mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			mGL.glEnable(GL10.GL_TEXTURE_2D);
			mGL.glBindTexture(GL10.GL_TEXTURE_2D, mGroups[video_index].mTexIds[0]);

			if (mGroups[video_index].mActiveSpeaker) {
				mGL.glActiveTexture(GL10.GL_TEXTURE1);
				mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_ADD);
				mGL.glEnable(GL10.GL_TEXTURE_2D);

				// The border is bound only in odd 20-frame windows, so it blinks: frame 25 gives
				// 25/20 = 1 (bound), and frame 45 gives 2 (not bound).
				if ((mFrameCounter / 20) % 2 == 1)
					mGL.glBindTexture(GL10.GL_TEXTURE_2D, mBorderTexId[0]);
			}

			mGL.glPushMatrix();
			// Entries 12 and 13 are read as translation and entries 0 and 5 as scale, as laid out
			// in a column-major 4x4 matrix.
			float tx = mCurView.mModelMats[video_index][12];
			float ty = mCurView.mModelMats[video_index][13];
			mGL.glTranslatef(tx, ty, 0.0f);
			float sx = mCurView.mModelMats[video_index][0];
			float sy = mCurView.mModelMats[video_index][5];
			mGL.glScalef(sx, sy, 1.0f);
			mRect.draw(mGL);
			mGL.glPopMatrix();

			// Unbinding and disabling both units after each tile keeps the next tile from
			// inheriting the border texture or the GL_ADD mode.
			mGL.glActiveTexture(GL10.GL_TEXTURE0);
			mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			mGL.glDisable(GL10.GL_TEXTURE_2D);

			if (mGroups[video_index].mActiveSpeaker) {
				mGL.glActiveTexture(GL10.GL_TEXTURE1);
				mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
				mGL.glDisable(GL10.GL_TEXTURE_2D);
			}
		}

		// Second pass: the name labels are blended additively over the videos.
		mGL.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);

		for (int video_index = 0; video_index < vc; video_index++) {

			mGL.glActiveTexture(GL10.GL_TEXTURE0);
			mGL.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			mGL.glEnable(GL10.GL_TEXTURE_2D);
			mGL.glBindTexture(GL10.GL_TEXTURE_2D, mGroups[video_index].mTextTexId[0]);

			mGL.glPushMatrix();
			float tx = mCurView.mModelMats[video_index][12];
			float ty = mCurView.mModelMats[video_index][13];
			mGL.glTranslatef(tx, ty, 0.0f);
			float sx = mCurView.mModelMats[video_index][0];
			float sy = mCurView.mModelMats[video_index][5];
			mGL.glScalef(sx, sy, 1.0f);
			mRect.draw(mGL);
			mGL.glPopMatrix();

			mGL.glActiveTexture(GL10.GL_TEXTURE0);
			mGL.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			mGL.glDisable(GL10.GL_TEXTURE_2D);
		}

		mGL.glClientActiveTexture(GL10.GL_TEXTURE0);
		mGL.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		mGL.glClientActiveTexture(GL10.GL_TEXTURE1);
		mGL.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		mGL.glDisableClientState(GL10.GL_VERTEX_ARRAY);

	}

	@Override
	public void OnSize(int surfaceWidth, int surfaceHeight) {
		mGL.glViewport(0, 0, surfaceWidth, surfaceHeight);
	}

	@Override
	public void UpdateOneFrame(int index, int width, int height, int colorFormat, byte[] frame, String text,
			boolean active) {
		// Frames for an index at or beyond the current view's tile count are dropped. Otherwise
		// the group is updated, and the view receives the frame size through SetScale.
		if (index < mCurView.GetVideoCount()) {
			mGroups[index].Update(width, height, colorFormat, frame, text, active);
			mCurView.SetScale(index, width, height);
		}
	}

}
