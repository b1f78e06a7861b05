package com.oblerex.acuconf9;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;

/**
 * Handles the layout button on the main button bar. Like the other button bar taps, it is posted
 * to the main thread, toggles the button bar and then opens the layout popup.
 */
public class ConfLayoutButtonBarListener implements View.OnClickListener {
	private MainActivity mActivity = null;

	public ConfLayoutButtonBarListener(MainActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onClick(final View v) {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				mActivity.ShowHideButtonBar();
				mActivity.ShowLayoutPopupWnd(v, 0, 0, Gravity.CENTER);
			}
		});
	}
}
