package com.oblerex.acuconf9.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the dangerous permissions the manifest declares and hands each answer to the callback
 * that waits for it. One request is pending at a time; a new request replaces the waiting callback.
 */
public class PermissionsManager {
	private static final int REQUEST_CODE = 1;
	private static PermissionsManager instance;
	private PermissonCallbackImpl mCallback = null;

	public static PermissionsManager getInstance() {
		if (instance == null)
			instance = new PermissionsManager();
		return instance;
	}

	/**
	 * Requests the manifest's dangerous permissions that are not granted yet. With all of them
	 * granted nothing is asked.
	 */
	public void requestAllManifestPermissionsIfNecessary(Activity activity, PermissonCallbackImpl callback) {
		List<String> missing = new ArrayList<String>();
		PackageManager pm = activity.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String permission : info.requestedPermissions) {
					if (IsDangerous(pm, permission) && !PermissionUtils.hasPermission(activity, permission))
						missing.add(permission);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (missing.isEmpty())
			return;

		mCallback = callback;
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
	}

	/**
	 * Hands each permission's result to the waiting callback.
	 */
	public void notifyPermissionsChange(String[] permissions, int[] results) {
		if (mCallback == null)
			return;
		for (int i = 0; i < permissions.length && i < results.length; i++) {
			if (results[i] == PackageManager.PERMISSION_GRANTED)
				mCallback.onGranted(permissions[i]);
			else
				mCallback.onDenied(permissions[i]);
		}
	}

	private boolean IsDangerous(PackageManager pm, String permission) {
		try {
			PermissionInfo info = pm.getPermissionInfo(permission, 0);
			return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
