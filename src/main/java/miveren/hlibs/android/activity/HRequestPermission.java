/*
 * Asks for any runtime permissions not yet granted and reports the outcome through one stored
 * callback, optionally after a delay. Denials are reported first, one per denied entry, and then 0
 * is reported once.
 */
package miveren.hlibs.android.activity;

import android.support.v4.content.ContextCompat;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import miveren.hlibs.android.arrays.ArrayString;
import miveren.hlibs.java.A;

import java.util.ArrayList;
import java.util.List;

/**
 * Class dùng để yêu cầu cấp quyền
 */

public class HRequestPermission extends HLoading {
	/**
	 * Set by setPermissions and read by onRequestPermissionsResult, so setPermissions must run
	 * before a result with code 1001 arrives.
	 */
	private A<Integer> callback;
	private int delay = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// For grantResults {granted, denied, denied}, callback receives 2, then 3, then 0: the
		// index plus one for each denial, followed by 0.
		if (requestCode == 1001 && grantResults.length > 0) {
			for (int i = 0; i < grantResults.length; ++i) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
					callback.a(i + 1);
			}
			if (delay != 0) {
				new Handler().postDelayed(() -> callback.a(0), delay);
			} else
				callback.a(0);
		}
	}

	public void requestOverlay() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this))
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1001);
		}
	}

	public void setPermissions(final String[] permissions, final A<Integer> callback) {
		setPermissions(permissions, callback, 0);
	}

	public void setPermissions(final String[] permissions, final A<Integer> callback, int delay) {
		this.callback = callback;
		this.delay = delay;
		List<String> listPer = new ArrayList<>();
		for (String per : permissions) {
			if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED)
				listPer.add(per);
		}
		// When every permission is already granted no dialog is shown and 0 is reported directly,
		// after delay milliseconds if delay is not zero.
		if (listPer.size() > 0) {
			ActivityCompat.requestPermissions(this, ArrayString.fromList(listPer), 1001);
		} else {
			if (delay != 0)
				new Handler().postDelayed(() -> this.callback.a(0), delay);
			else
				this.callback.a(0);
		}
	}
}
