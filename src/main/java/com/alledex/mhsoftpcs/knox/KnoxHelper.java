/*
 * Gates and starts the Knox licence step: a manufacturer check decides whether it runs, and
 * activation hands the key to Knox's licence manager.
 */
package com.alledex.mhsoftpcs.knox;

import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/**
 * Knox is only on Samsung devices; elsewhere MainActivity skips the admin and licence step.
 */
public class KnoxHelper {

	public static boolean isKnoxSupported() {
		// equalsIgnoreCase accepts any casing of the manufacturer string, so "Samsung" and
		// "SAMSUNG" both pass.
		return Build.MANUFACTURER.equalsIgnoreCase("samsung");
	}

	/**
	 * KnoxHelper does not listen for the licence status broadcast, so MainActivity registers its
	 * own receiver.
	 */
	public static boolean handlesLicenseStatus() {
		return false;
	}

	/**
	 * The result arrives later as the LICENSE_STATUS broadcast.
	 */
	public static void activateLicense(Context context, String key) {
		KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(key);
	}
}
