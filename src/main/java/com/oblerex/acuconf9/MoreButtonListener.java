/*
 * Runs the buttons of the main button bar popup: toggling the video standard, opening a popup to
 * pick a conference mode, and opening a popup to pick a video resolution. A switch also reports
 * its checked state to the activity. onClick posts its work to a Handler, and each action first
 * dismisses the bar passed in at construction. The two picker popups follow the same steps:
 * inflate, measure, pre-select the current value through a listener, wire the buttons, then show
 * the popup centred vertically. mVideoStdClicked holds the current HD state between clicks, and
 * mDisplay holds the screen size that is read once at construction.
 */
package com.oblerex.acuconf9;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblerex.acuconf9.data.GlobalSettings;
import com.oblerex.acuconf9.util.ConfModeBtnListener;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MoreButtonListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private MainActivity mActivity = null;
	private PopupWindow mMainButtonBar = null;
	/**
	 * 1 while HD is on and 0 otherwise, seeded from the activity's current HD mode so the first
	 * click flips it.
	 */
	private int mVideoStdClicked = 0;
	/**
	 * Filled once in the constructor; every popup positioned later uses these dimensions even if
	 * the display changes.
	 */
	private DisplayMetrics mDisplay = new DisplayMetrics();
	/**
	 * Fallback container searched for the video-mode label when it is not inside the clicked view.
	 */
	private View mRootView = null;

	public MoreButtonListener(MainActivity act, PopupWindow mainBar, View root) {
		mActivity = act;
		mMainButtonBar = mainBar;
		mVideoStdClicked = mActivity.IsHDMode() ? 1 : 0;
		mRootView = root;
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplay);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Sends command 57 with a body such as {"start":true}, then mirrors the same flag into the
		// state watcher, so both always receive the same value.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("start", isChecked);

		mActivity.SendCommand(57,
				JSONValue.toJSONString(jsonObject));
		mActivity.getStateWatcher().setAttention(isChecked);
	}

	protected void OnVideoModeClicked(final View v) {
		// The bar is closed at once, and the icon and label update runs in a later message on this
		// thread's looper.
		mMainButtonBar.dismiss();
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// When v is the video_mode button itself, findViewById returns v, so hdMode is the
				// clicked button.
				ImageButton hdMode = (ImageButton) v.findViewById(R.id.video_mode);
				TextView lblVideoMode = (TextView)v.findViewById(R.id.text_video_mode);
				if ((lblVideoMode == null) && (mRootView != null)){
					lblVideoMode = (TextView) mRootView.findViewById(R.id.text_video_mode);
				}
				// Going from standard to HD asks the activity for stream quality 1, and going back
				// asks for quality 2. The flag and SetHDMode are kept in step with the icon shown.
				if (mVideoStdClicked == 0) {
					if (lblVideoMode != null) {
						lblVideoMode.setText(R.string.rev_video_quality_hd);
					}
					hdMode.setImageResource(R.drawable.button_sd_c);

					v.refreshDrawableState();
					mVideoStdClicked = 1;
					mActivity.SetHDMode(true);
					mActivity.ChangeVideoStreamQuality(1);
				} else {
					if (lblVideoMode != null) {
						lblVideoMode.setText(R.string.rev_video_quality_standard);
					}
					hdMode.setImageResource(R.drawable.button_sd);
				mActivity.ChangeVideoStreamQuality(2);
					mVideoStdClicked = 0;
					v.refreshDrawableState();
					mActivity.SetHDMode(false);
				}
			}
		});
	}
	
	protected void SelectCurrConfMode(View confModeView, ConfModeBtnListener confModeBtnListener) {
		// Mode values 0, 1, 3 and 4 each select one button and record it as the listener's last
		// selection. Any other value, for example 2, leaves every button unselected and the
		// listener without a last selection.
		int confMode = GlobalSettings.GetInstance().confMediator.GetConfMode();
		if (0 == confMode){
			ImageButton modeButton = (ImageButton) confModeView.findViewById(R.id.lecture_mode);
			modeButton.setSelected(true);
			modeButton.refreshDrawableState();
			confModeBtnListener.setLastSelected(modeButton);
		}
		else if (1 == confMode){
			ImageButton modeButton = (ImageButton) confModeView.findViewById(R.id.interact_mode);
			modeButton.setSelected(true);
			modeButton.refreshDrawableState();
			confModeBtnListener.setLastSelected(modeButton);
		}
		else if (3 == confMode){
			ImageButton modeButton = (ImageButton) confModeView.findViewById(R.id.big_conf_mode);
			modeButton.setSelected(true);
			modeButton.refreshDrawableState();
			confModeBtnListener.setLastSelected(modeButton);
		}
		else if (4 == confMode){
			ImageButton modeButton = (ImageButton) confModeView.findViewById(R.id.video_conf_mode);
			modeButton.setSelected(true);
			modeButton.refreshDrawableState();
			confModeBtnListener.setLastSelected(modeButton);
		}	
	}
	
	protected void OnConfModeClicked (final View v) {
		mMainButtonBar.dismiss();
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View confModeView = inflater.inflate(R.layout.conf_mode_view, null);
		View rootView = mActivity.findViewById(R.id.ButtonBar);
		if(null == confModeView){
			return;
		}
		// With two zero (UNSPECIFIED) specs the view measures to its natural content size, which
		// is then used for the separator width, the popup width and the vertical offset.
		confModeView.measure(0, 0);
		View separarotLine = confModeView.findViewById(R.id.conf_mode_separator_line);
		separarotLine.setMinimumWidth(confModeView.getMeasuredWidth());
		// Created as focusable with MATCH_PARENT, but the width is narrowed right away to the
		// measured content width.
		PopupWindow confModePopupWindow = new PopupWindow(confModeView,
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
		confModePopupWindow.setWidth(confModeView.getMeasuredWidth());
		
		ConfModeBtnListener confModeBtnListener = new ConfModeBtnListener(mActivity, confModePopupWindow);
		// Must run before the popup is shown so the current mode already looks selected when it
		// appears.
		SelectCurrConfMode(confModeView, confModeBtnListener);
		confModeView.findViewById(R.id.interact_mode).setOnClickListener(confModeBtnListener);
		confModeView.findViewById(R.id.lecture_mode).setOnClickListener(confModeBtnListener);
		confModeView.findViewById(R.id.big_conf_mode).setOnClickListener(confModeBtnListener);
		confModeView.findViewById(R.id.video_conf_mode).setOnClickListener(confModeBtnListener);
		confModePopupWindow.setAnimationStyle(R.style.conf_anim_menu_bar);
		confModePopupWindow.setTouchable(true);
		confModePopupWindow.setOutsideTouchable(true);
		// Gives the popup a background drawable that holds no bitmap, so nothing is drawn behind
		// the content.
		confModePopupWindow.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), (Bitmap) null));
		confModePopupWindow.getContentView().setFocusableInTouchMode(true);
		confModePopupWindow.getContentView().setFocusable(true);
		// With BOTTOM gravity the y value is measured up from the bottom edge. For a 1920 px
		// screen and 400 px content, y = 760, so the popup spans 760 to 1160 px from the top and
		// is centred vertically.
		confModePopupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, (mDisplay.heightPixels - confModeView.getMeasuredHeight()) / 2);

	}

	protected void SelectCurrConfVideoQuality(View confVideoQualityView,
			ConfVideoQualityBtnListener listener) {
		// Quality codes 4 down to 0 map to 1920x1080, 1280x720, 960x540, 800x450 and 640x360. A
		// code outside 0 to 4 selects no button.
		int mCurVideoQuality = mActivity.getRoomStateListener()
				.getCurVideoQuality();

		if (4 == mCurVideoQuality) {
			ImageButton qualityButton = (ImageButton) confVideoQualityView
					.findViewById(R.id.video_1920x1080);
			qualityButton.setSelected(true);
			qualityButton.refreshDrawableState();
			listener.setLastSelected(qualityButton);
		} else if (3 == mCurVideoQuality) {
			ImageButton qualityButton = (ImageButton) confVideoQualityView
					.findViewById(R.id.video_1280x720);
			qualityButton.setSelected(true);
			qualityButton.refreshDrawableState();
			listener.setLastSelected(qualityButton);
		} else if (2 == mCurVideoQuality) {
			ImageButton qualityButton = (ImageButton) confVideoQualityView
					.findViewById(R.id.video_960x540);
			qualityButton.setSelected(true);
			qualityButton.refreshDrawableState();
			listener.setLastSelected(qualityButton);
		} else if (1 == mCurVideoQuality) {
			ImageButton qualityButton = (ImageButton) confVideoQualityView
					.findViewById(R.id.video_800x450);
			qualityButton.setSelected(true);
			qualityButton.refreshDrawableState();
			listener.setLastSelected(qualityButton);
		} else if (0 == mCurVideoQuality) {
			ImageButton qualityButton = (ImageButton) confVideoQualityView
					.findViewById(R.id.video_640x360);
			qualityButton.setSelected(true);
			qualityButton.refreshDrawableState();
			listener.setLastSelected(qualityButton);
		}
	}

	protected void OnConfVideoQualityClicked(final View v) {
		mMainButtonBar.dismiss();
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View confVideoQualityView = inflater.inflate(
				R.layout.conf_video_quality_view, null);
		View rootView = mActivity.findViewById(R.id.ButtonBar);
		if (null == confVideoQualityView) {
			return;
		}
		confVideoQualityView.measure(0, 0);
		View separarotLine = confVideoQualityView
				.findViewById(R.id.conf_quality_separator_line);
		separarotLine.setMinimumWidth(confVideoQualityView.getMeasuredWidth());
		PopupWindow videoQualityPopupWindow = new PopupWindow(
				confVideoQualityView, RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, true);
		videoQualityPopupWindow.setWidth(confVideoQualityView
				.getMeasuredWidth());

		ConfVideoQualityBtnListener videoQualityBtnListener = new ConfVideoQualityBtnListener(
				mActivity, videoQualityPopupWindow);
		// Pre-selection happens before the click listeners are attached and before the popup is
		// shown.
		SelectCurrConfVideoQuality(confVideoQualityView, videoQualityBtnListener);
		confVideoQualityView.findViewById(R.id.video_1920x1080)
				.setOnClickListener(videoQualityBtnListener);
		confVideoQualityView.findViewById(R.id.video_1280x720)
				.setOnClickListener(videoQualityBtnListener);
		confVideoQualityView.findViewById(R.id.video_960x540)
				.setOnClickListener(videoQualityBtnListener);
		confVideoQualityView.findViewById(R.id.video_800x450)
				.setOnClickListener(videoQualityBtnListener);
		confVideoQualityView.findViewById(R.id.video_640x360)
				.setOnClickListener(videoQualityBtnListener);
		videoQualityPopupWindow.setAnimationStyle(R.style.conf_anim_menu_bar);
		videoQualityPopupWindow.setTouchable(true);
		videoQualityPopupWindow.setOutsideTouchable(true);
		videoQualityPopupWindow.setBackgroundDrawable(new BitmapDrawable(
				mActivity.getResources(), (Bitmap) null));
		videoQualityPopupWindow.getContentView().setFocusableInTouchMode(true);
		videoQualityPopupWindow.getContentView().setFocusable(true);
		videoQualityPopupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0,
				(mDisplay.heightPixels - confVideoQualityView
						.getMeasuredHeight()) / 2);
	}

	@Override
	public void onClick(final View v) {
		// Handler binds to the calling thread's looper, so the id dispatch runs after the current
		// touch event finishes. Ids other than the three listed are ignored.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				final int id = v.getId();

				switch (id) {
				case R.id.video_mode:
					OnVideoModeClicked(v);
					break;
				case R.id.conf_mode:
					OnConfModeClicked(v);
					break;
				case R.id.video_quality:
					OnConfVideoQualityClicked(v);
					break;
				default:
					break;
				}
			}

		});
	}

}
