package com.oblerex.acuconf9.util;

/**
 * One chat message. mIsComing is true for a received message and false for one sent from here;
 * mTime is the already formatted time of day.
 */
public class ChatEntity {
	public String mText = "";
	public String mTime = "";
	public boolean mIsComing = false;
	public String mName = "";

	public ChatEntity(String text, String time, boolean isComing, String name) {
		mText = text;
		mTime = time;
		mIsComing = isComing;
		mName = name;
	}
}
