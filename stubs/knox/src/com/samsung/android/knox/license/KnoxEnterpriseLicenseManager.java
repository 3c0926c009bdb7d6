/*
 * Stand-in for the Knox SDK's licence manager, which no package registry serves. It stands for
 * Samsung's licence server and so refuses every key: each activation is answered with the
 * LICENSE_STATUS broadcast, status "fail" and error code 201 (invalid licence).
 */
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {

	private static final int ERROR_INVALID_LICENSE = 201;

	private final Context context;

	private KnoxEnterpriseLicenseManager(Context context) {
		this.context = context;
	}

	public static KnoxEnterpriseLicenseManager getInstance(Context context) {
		return new KnoxEnterpriseLicenseManager(context);
	}

	/**
	 * The key is never read, so any key, null included, gives this failure broadcast; the Knox SDK
	 * instead checks the key with its licence server.
	 */
	public void activateLicense(String key) {
		Intent intent = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
		intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail");
		intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", ERROR_INVALID_LICENSE);
		context.sendBroadcast(intent);
	}
}
