/*
 * Picks the window type for an overlay from the running SDK level, replacing the caller's type on
 * O and later.
 */
package com.alledex.compat;

import android.os.Build;
import android.view.WindowManager;

/**
 * From O on, overlays must use TYPE_APPLICATION_OVERLAY; older releases keep the given type.
 */
public class WindowTypeCompat {

	public static int resolve(int type) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		return type;
	}
}
