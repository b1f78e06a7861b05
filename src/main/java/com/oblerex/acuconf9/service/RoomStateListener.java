package com.oblerex.acuconf9.service;

/**
 * Room state the screen keeps: the conference mode, the current view id and the video quality
 * level (0 for 640x480 up to 4 for 1920x1080). The view id and quality pick the send size through
 * VideoConfig.getVideoProp.
 */
public class RoomStateListener {
	private int mConfMode = 0;
	// 6 is the single-video view the join starts with.
	private int mViewId = 6;
	private int mVideoQuality = 0;

	public void updateConfMode(int mode) {
		mConfMode = mode;
	}

	public int getConfMode() {
		return mConfMode;
	}

	public void updateViewId(int viewId) {
		mViewId = viewId;
	}

	public int getCurView() {
		return mViewId;
	}

	public void updateVideoQuality(int quality) {
		mVideoQuality = quality;
	}

	public int getCurVideoQuality() {
		return mVideoQuality;
	}
}
