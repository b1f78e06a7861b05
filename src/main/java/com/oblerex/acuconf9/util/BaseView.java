package com.oblerex.acuconf9.util;

/**
 * Base class for the video layouts. A view holds one column-major model matrix per video slot
 * that places the unit quad on the surface, letter- or pillar-boxed to the video's aspect ratio.
 */
public abstract class BaseView {

	public enum VIEWS {
		VIEW_UNKNOWN, VIEW_1V, VIEW_2V, VIEW_4V, VIEWS_0V_S, VIEW_1V_S, VIEW_2V_S, VIEW_3V_S, VIEW_4V_S
	}

	protected VIEWS mView = VIEWS.VIEW_UNKNOWN;
	protected int mVideoCount = 0;
	protected float[][] mModelMats;
	// Aspect ratio (width / height) of the video in each slot.
	protected float[] mScales;
	protected int mSurfaceWidth = 0;
	protected int mSurfaceHeight = 0;

	/**
	 * Allocates one identity matrix and a 4:3 scale per video. Subclasses call it after setting
	 * mView and mVideoCount.
	 */
	protected void Init() {
		mModelMats = new float[mVideoCount][];
		mScales = new float[mVideoCount];
		for (int i = 0; i < mVideoCount; i++) {
			mModelMats[i] = CalcScaleMatrix(0, 0, 1.0f);
			mScales[i] = 4.0f / 3.0f;
		}
	}

	public void OnSurfaceChanged(int width, int height) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		CalcScaleMatrices();
	}

	protected abstract void CalcScaleMatrices();

	/**
	 * Fits a video of aspect ratio scale (width / height) into a width x height area: the longer
	 * side keeps 1, the other shrinks. For example, 4:3 video on a 1600x900 area gives x 0.75 and
	 * y 1. An empty area gives the identity.
	 */
	public static float[] CalcScaleMatrix(float width, float height, float scale) {
		float sx = 1.0f;
		float sy = 1.0f;
		if (width > 0 && height > 0) {
			float aspect = width / height;
			if (scale > aspect)
				sy = aspect / scale;
			else
				sx = scale / aspect;
		}
		return new float[] {
				sx, 0.0f, 0.0f, 0.0f,
				0.0f, sy, 0.0f, 0.0f,
				0.0f, 0.0f, 1.0f, 0.0f,
				0.0f, 0.0f, 0.0f, 1.0f };
	}

	public int GetVideoCount() {
		return mVideoCount;
	}

	/**
	 * Stores the video's aspect ratio for the slot and recomputes the matrices when it changed.
	 */
	public void SetScale(int index, int width, int height) {
		float scale = width / (float) height;
		if (scale != mScales[index]) {
			mScales[index] = scale;
			CalcScaleMatrices();
		}
	}
}
