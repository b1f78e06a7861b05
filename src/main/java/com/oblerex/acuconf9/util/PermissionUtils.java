package com.oblerex.acuconf9.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * Static helpers around runtime permissions.
 */
public class PermissionUtils {

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Shows a dialog that only its OK button closes.
	 */
	public static void showDialogNotCancelable(Context context, String title, String message,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, okListener)
				.show();
	}

	/**
	 * Opens the system settings page of this app.
	 */
	public static void goToAppSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		activity.startActivity(intent);
	}

	/**
	 * Asks again for the manifest's permissions that are still missing.
	 */
	public static void askPermissions(Activity activity) {
		PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(activity, new PermissonCallbackImpl(activity));
	}
}
