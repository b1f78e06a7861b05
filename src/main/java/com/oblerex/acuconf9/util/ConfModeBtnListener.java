/*
 * Handles taps in a conference-mode popup. Each tap is deferred through a Handler; it dismisses
 * the popup, unhighlights the previously selected button, and picks a mode value from the tapped
 * view's id. Each mode handler sends command 21 with a JSON body such as {"mode":1}. It then
 * pushes the same value to the shared conference mediator and to the activity's room state
 * listener, so the request and both local copies change together.
 */
package com.oblerex.acuconf9.util;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.oblerex.acuconf9.MainActivity;
import com.oblerex.acuconf9.R;
import com.oblerex.acuconf9.data.GlobalSettings;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ConfModeBtnListener implements View.OnClickListener {

	private MainActivity mActivity = null;
	private PopupWindow mParent = null;
	/**
	 * Set from outside through setLastSelected; this class only clears its highlight and never
	 * resets the reference.
	 */
	ImageButton mLastSelected = null;

	public ConfModeBtnListener(MainActivity activity, PopupWindow parent) {
		mActivity = activity;
		mParent = parent;
	}

	public void setLastSelected(ImageButton button) {
		mLastSelected = button;
	}

	protected void OnLectureClicked() {
		JSONObject obj = new JSONObject();
		obj.put("mode", 0);
		mActivity.SendCommand(21, JSONValue.toJSONString(obj));
		GlobalSettings.GetInstance().confMediator.UpdateConfMode(0);
		mActivity.getRoomStateListener().updateConfMode(0);
	}

	protected void OnInteractClicked() {
		JSONObject obj = new JSONObject();
		obj.put("mode", 1);
		mActivity.SendCommand(21, JSONValue.toJSONString(obj));
		GlobalSettings.GetInstance().confMediator.UpdateConfMode(1);
		mActivity.getRoomStateListener().updateConfMode(1);
	}

	protected void OnBigconfClicked() {
		JSONObject obj = new JSONObject();
		obj.put("mode", 3);
		mActivity.SendCommand(21, JSONValue.toJSONString(obj));
		GlobalSettings.GetInstance().confMediator.UpdateConfMode(3);
		mActivity.getRoomStateListener().updateConfMode(3);
	}

	protected void OnVideoConfClicked() {
		JSONObject obj = new JSONObject();
		obj.put("mode", 4);
		mActivity.SendCommand(21, JSONValue.toJSONString(obj));
		GlobalSettings.GetInstance().confMediator.UpdateConfMode(4);
		mActivity.getRoomStateListener().updateConfMode(4);
	}

	@Override
	public void onClick(final View view) {
		// The Handler is bound to the looper of the thread running onClick, so the dismissal and
		// the mode change run after the current click dispatch returns.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mParent.dismiss();
				if (mLastSelected != null) {
					mLastSelected.setSelected(false);
					mLastSelected.refreshDrawableState();
				}
				// An id matching none of the four buttons still dismisses the popup and clears the
				// old highlight, but sends no command.
				int rcId = view.getId();
				if (rcId == R.id.lecture_mode)
					OnLectureClicked();
				else if (rcId == R.id.interact_mode)
					OnInteractClicked();
				else if (rcId == R.id.big_conf_mode)
					OnBigconfClicked();
				else if (rcId == R.id.video_conf_mode)
					OnVideoConfClicked();
			}
		});
	}

}
