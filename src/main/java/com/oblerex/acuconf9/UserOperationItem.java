/*
 * Describes one action offered for a user: mId picks the action, mCmdId carries a command number
 * and mUserId the target user. getLableById turns an action index from 0 to 15 into its localized
 * menu text by switching on the private constants.
 */
package com.oblerex.acuconf9;

import android.content.Context;

public class UserOperationItem {
	/**
	 * Action indices that getLableById checks against mId, for example 11 gives the kick-out
	 * label.
	 */
	private static final int INDEX_INVITE_TO_SPEAK = 0;
	private static final int INDEX_SET_AS_SECRETARY = 1;
	private static final int INDEX_SET_AS_HOST = 2;
	private static final int INDEX_SET_AS_BOSS = 3;
	private static final int INDEX_SET_AS_COHOST = 4;
	private static final int INDEX_TAKE_PRESENTER_CONTROL = 5;
	private static final int INDEX_SET_AS_PRESENTER = 6;
	private static final int INDEX_INVITE_TO_PRESENTER = 7;
	private static final int INDEX_SET_AS_PARTICIPANT = 8;
	private static final int INDEX_GRANT_SPEAKER = 9;
	private static final int INDEX_REVOKE_SPEAKER = 10;
	private static final int INDEX_KICK_OUT = 11;
	private static final int INDEX_LOCK = 12;
	private static final int INDEX_UNLOCK = 13;
	private static final int INDEX_REQUEST_SCREEN_SHARE = 14;
	private static final int INDEX_REQUEST_CLOSE_SCREEN_SHARE = 15;
	
	public int mUserId = 0;
	public int mId = 0;
	public int mCmdId = 0;
	/**
	 * Never set by this class. Row labels come from getLableById instead.
	 */
	public String mLable = "";
	
	public UserOperationItem(int id, int cmdId, int userId) {
		mId = id;
		mCmdId = cmdId;
		mUserId = userId;
	}
	
	/**
	 * Returns the resource string for the given index, and "" for any value outside 0 to 15, which
	 * gives an empty menu row.
	 */
	static String getLableById(int mId, Context mContext){
		String lable = "";
		
		switch(mId) {
		case INDEX_INVITE_TO_SPEAK:
			lable = mContext.getString(R.string.menu_item_invite_to_speak);
			break;
		case INDEX_SET_AS_SECRETARY:
			lable = mContext.getString(R.string.menu_item_set_as_secretary);
			break;
		case INDEX_SET_AS_HOST:
			lable = mContext.getString(R.string.menu_item_set_as_host);
			break;
		case INDEX_SET_AS_BOSS:
			lable = mContext.getString(R.string.menu_item_set_as_boss);
			break;
		case INDEX_SET_AS_COHOST:
			lable = mContext.getString(R.string.menu_item_set_co_host);
			break;
		case INDEX_TAKE_PRESENTER_CONTROL:
			lable = mContext.getString(R.string.menu_item_take_presenter_control);
			break;
		case INDEX_SET_AS_PRESENTER:
			lable = mContext.getString(R.string.menu_item_set_as_presenter);
			break;
		case INDEX_INVITE_TO_PRESENTER:
			lable = mContext.getString(R.string.menu_item_invite_to_presenter);
			break;
		case INDEX_SET_AS_PARTICIPANT:
			lable = mContext.getString(R.string.menu_item_set_as_participant);
			break;
		case INDEX_GRANT_SPEAKER:
			lable = mContext.getString(R.string.menu_item_grant_speaking);
			break;
		case INDEX_REVOKE_SPEAKER:
			lable = mContext.getString(R.string.menu_item_revoke_speaker);
			break;
		case INDEX_KICK_OUT:
			lable = mContext.getString(R.string.menu_item_kick_out);
			break;
		case INDEX_LOCK:
			lable = mContext.getString(R.string.menu_item_lock);
			break;
		case INDEX_UNLOCK:
			lable = mContext.getString(R.string.menu_item_unlock);
			break;
		case INDEX_REQUEST_SCREEN_SHARE:
			lable = mContext.getString(R.string.menu_item_request_screen_share);
			break;
		case INDEX_REQUEST_CLOSE_SCREEN_SHARE:
			lable = mContext.getString(R.string.menu_item_request_close_share);
			break;
		
		default:
			break;
		}
		
		return lable;
	}
}
