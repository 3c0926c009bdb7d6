/*
 * Holds a licence key for the handler's side to read through getLicenseKey, and posts one message
 * when run. A cancel before run suppresses that message.
 */
package com.alledex.mhsoftpcs.knox;

import com.alledex.mhsoftpcs.MainActivity;

/**
 * Posts MSG_LICENSE_CHECK once, so that the licence is activated on the handler's thread, unless
 * cancel was called first.
 */
public class LicenseThread extends Thread {

	private final MainActivity.MessageHandler handler;
	private final String key;
	/**
	 * volatile, so a cancel from another thread is seen by run. A cancel after run has passed the
	 * check has no effect.
	 */
	private volatile boolean cancelled = false;

	public LicenseThread(MainActivity.MessageHandler handler, MainActivity activity, String key) {
		this.handler = handler;
		// A null key reaches getLicenseKey as an empty string, never as null.
		this.key = (key == null) ? "" : key;
	}

	public String getLicenseKey() {
		return key;
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		if (!cancelled && handler != null) {
			handler.sendEmptyMessage(MainActivity.MessageHandler.MSG_LICENSE_CHECK);
		}
	}
}
