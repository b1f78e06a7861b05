package com.oblerex.acuconf9.util;

import android.app.Activity;
import android.content.DialogInterface;

import com.oblerex.acuconf9.R;

/**
 * The answer to a permission request. A refusal shows a dialog that leads to the app's settings,
 * where the permission can still be granted.
 */
public class PermissonCallbackImpl {
	private Activity mActivity;
	private boolean mPrompted = false;

	public PermissonCallbackImpl(Activity activity) {
		mActivity = activity;
	}

	public void onGranted(String permission) {
	}

	/**
	 * Only the first refusal of a request prompts, so refusing several permissions shows one dialog.
	 */
	public void onDenied(String permission) {
		if (mPrompted)
			return;
		mPrompted = true;
		PermissionUtils.showDialogNotCancelable(mActivity, mActivity.getString(R.string.permission_title),
				mActivity.getString(R.string.permission_prompt), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PermissionUtils.goToAppSettings(mActivity);
					}
				});
	}
}
