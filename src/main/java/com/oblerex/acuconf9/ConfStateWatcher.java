package com.oblerex.acuconf9;

/**
 * Session states the screen reacts to: control channel connection, app share, second video and
 * attention. All start false.
 */
public class ConfStateWatcher {
	private boolean mIsConnected = false;
	private boolean mIsAppShareRunning = false;
	private boolean mIsSecondVideoRunning = false;
	private boolean mIsAttention = false;

	public void setConnectionStated(boolean connected) {
		mIsConnected = connected;
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	public void setAppShareState(boolean running) {
		mIsAppShareRunning = running;
	}

	public boolean isAppShareRunning() {
		return mIsAppShareRunning;
	}

	public void setSecondVideoState(boolean running) {
		mIsSecondVideoRunning = running;
	}

	public boolean isSecondVideoRunning() {
		return mIsSecondVideoRunning;
	}

	public void setAttention(boolean attention) {
		mIsAttention = attention;
	}

	public boolean isAttention() {
		return mIsAttention;
	}
}
