/*
 * Launch screen that walks the device through the setup the classroom client service needs, then
 * starts that service and closes itself. A static MessageHandler on the main looper drives a step
 * machine: each MSG_STEP runs advanceStep, which moves step through Knox device admin,
 * screen-capture support, screen-capture consent, the storage, overlay and usage-access checks,
 * and finally launch. Steps that need the user open a dialog or system screen and stop;
 * onActivityResult, onRequestPermissionsResult and the Knox license receiver post the next
 * message. Wifi and wake locks plus a screen receiver are held from onCreate until
 * cleanupAndFinish.
 */
package com.alledex.mhsoftpcs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alledex.compat.WindowTypeCompat;
import com.alledex.util.EventLogger;
import com.alledex.mhsoftpcs.knox.DeviceAdmin;
import com.alledex.mhsoftpcs.knox.KnoxHelper;
import com.alledex.mhsoftpcs.knox.LicenseThread;
import com.alledex.mhsoftpcs.service.UClassClientService;

public class MainActivity extends Activity {

	/**
	 * Request codes for startActivityForResult and requestPermissions; REQUEST_OVERLAY also serves
	 * the app-details settings screen opened from the storage dialog.
	 */
	public static final int REQUEST_DEVICE_ADMIN = 1;
	public static final int REQUEST_USAGE_STATS = 2;
	public static final int REQUEST_STORAGE_PERMISSION = 3;
	public static final int REQUEST_CODE_FALLBACK = 4;
	public static final int REQUEST_OVERLAY = 5;
	
	private static final boolean DEBUG = false;
	private static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Stages of the setup chain in the order advanceStep walks them; STATE_OVERLAY is set by
	 * checkRequiredPermissions once every check passes, and STATE_LAUNCH follows it.
	 */
	private static final int STATE_START = 0;
	private static final int STATE_USAGE = 1;
	private static final int STATE_ADMIN = 2;
	private static final int STATE_PROJECTION = 3;
	private static final int STATE_PERMISSIONS = 4;
	private static final int STATE_OVERLAY = 5;
	
	private static final int STATE_LAUNCH = 11;
	
	/**
	 * Current setup stage; changed by advanceStep, by checkRequiredPermissions (to STATE_OVERLAY)
	 * and by MSG_ADVANCE (back to STATE_ADMIN).
	 */
	private int step = STATE_START;

	private DevicePolicyManager devicePolicyManager = null;
	private ComponentName adminComponent = null;

	private static final int REQUEST_MEDIA_PROJECTION = 100;
	
	/**
	 * Static so dialogs, receivers and result callbacks all post into the same queue; recreated by
	 * each onCreate that gets past the running-service check.
	 */
	public static MessageHandler handler = null;

	/**
	 * Passed to LicenseThread when a Knox license has to be fetched.
	 */
	private String configKey = "httpuclasskr";
	private String appVersion = "";

	private String pendingText = "";
	private boolean started = false;
	private boolean needsOverlay = true;

	private LicenseThread licenseThread = null;

	private BroadcastReceiver screenReceiver = null;
	private WifiManager.WifiLock wifiLock = null;
	private PowerManager.WakeLock wakeLock = null;

	private boolean isBooting = false;
	private boolean hasError = false;
	private boolean needsDeviceFix = false;

	private int errorCount = 0;

	private EventLogger loginSession = null;

	/**
	 * Counts storage requests sent in a row; reset to 0 once the permissions are granted.
	 */
	private int permissionRetries = 0;

	/**
	 * Time of the first request in the current run of retries, used to spot answers that come back
	 * almost at once.
	 */
	private long firstRequestTime = System.currentTimeMillis();
    /**
     * Screen-capture consent from REQUEST_MEDIA_PROJECTION, handed to the service as extras; stays
     * 0 and null until the user approves.
     */
    private int activityResultCode = 0;
    private Intent activityResultData = null;
	
	/**
	 * From Android O on the service is started as a foreground service; earlier versions use plain
	 * startService.
	 */
	private void startServiceCompat(Intent intent){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			startForegroundService(intent);
		}
		else {
			startService(intent);
		}
	}

	/**
	 * Below M overlays need no grant; after O the platform answer is used as is.
	 */
	private boolean checkOverlayPermission(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
			return Settings.canDrawOverlays(context);
		}
		
		// On M through O a false answer is double-checked by actually adding and removing a
		// zero-size, untouchable window; if the add succeeds the permission counts as granted, and
		// any exception means it is not.
		if (Settings.canDrawOverlays(context))
		{
			return true;
		}

		try {
			WindowManager mgr = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
			if (mgr == null)
			{
				return false; // getSystemService might return null
			}
			View viewToAdd = new View(context);
			WindowManager.LayoutParams params;
			params = new WindowManager.LayoutParams(
					0,
					0,
					WindowTypeCompat.resolve(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSPARENT);
			
			viewToAdd.setLayoutParams(params);
			mgr.addView(viewToAdd, params);
			mgr.removeView(viewToAdd);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Shows the loading layout with the given title and text and hides the cancel button; the
	 * result is always false.
	 */
	private boolean showLoadingScreen(String title, String content) {
		setContentView(R.layout.loading_window);
		getWindow().setBackgroundDrawable(null);
		TextView textView = findViewById(R.id.loadingTitle);
		if (textView != null) {
			textView.setText(title);
		}

		textView = findViewById(R.id.loadingContent);
		if (textView != null) {
			textView.setText(content);
		}

		ImageButton btnCancel = getWindow().findViewById(R.id.btnCancel);
		btnCancel.setVisibility(View.INVISIBLE);

		return false;
	}

	@SuppressLint("NewApi")
	private boolean hasUsageStatsPermission(Context context) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		// Reads the usage-stats app-op for this app's uid; only MODE_ALLOWED counts as granted.
		int mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName());

		Log.i(TAG, "USAGE_STATS:" + mode);

		return (mode == AppOpsManager.MODE_ALLOWED);
	}

	private boolean hasIllegalCharacters(String text) {
		/* text 파라미터에 사용하면 안되는 문자가 포함된 경우 확인 */

		if (-1 != text.indexOf("\\")) {
			return true;
		}

		if (-1 != text.indexOf("\"")) {
			return true;
		}

		for (int i = 0; i < ",<>&|:/*?".length(); ++i) {
			if (-1 != text.indexOf(",<>&|:/*?".charAt(i))) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Checks storage permissions, then overlay permission, then usage access, stopping at the
	 * first one missing and asking for it; returns false while any request is pending. Every
	 * request path ends in a callback that posts MSG_REQUEST_PERMISSIONS, so this runs again until
	 * everything is granted or the app closes. Once all pass on M or later, or at once below M, it
	 * returns true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkRequiredPermissions(boolean noWaiting) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean waiting = false;

			int hasReadPerms = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			int hasWritePerms = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (hasReadPerms != PackageManager.PERMISSION_GRANTED
					|| hasWritePerms != PackageManager.PERMISSION_GRANTED) {
				if (permissionRetries == 0) {
					firstRequestTime = System.currentTimeMillis();
				} else if (permissionRetries >= 3) {
					boolean doNotAskAgain = false;
					if (System.currentTimeMillis() - firstRequestTime < 1000) {
						doNotAskAgain = true;
					}
					if (permissionRetries >= 5) {
						doNotAskAgain = true;
					}
					if (doNotAskAgain) {
						final AlertDialog alertDlg = new AlertDialog.Builder(this).setTitle("")
								.setMessage(getString(R.string.need_application_permission_write_storage_allow_msg))
								.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// 권한창을 호출한다.
										Intent allowIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
										// Reuses REQUEST_OVERLAY so that returning from app
										// settings runs the permission check again.
										startActivityForResult(allowIntent, REQUEST_OVERLAY);
									}
								})
								.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										/* 본 App 종료 */
										cleanupAndFinish();
									}
								})
								.create();
						alertDlg.setCanceledOnTouchOutside(false);
						alertDlg.setCancelable(false);
						alertDlg.show();

						return false;
					}
				}

				permissionRetries++;
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE_PERMISSION);
				waiting = true;
			} else {
				permissionRetries = 0;

				// Storage is granted here, so the overlay check comes next, then usage access when
				// the device needs it.
				if (!waiting) {
					waiting = (!checkOverlayPermission(this));

					if (waiting) {
						final AlertDialog alertDlg = new AlertDialog.Builder(this).setTitle("")
								.setMessage(getString(R.string.need_overlay_msg))
								.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent allowIntent = new Intent(
												Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
												Uri.parse("package:" + getPackageName()));
										startActivityForResult(allowIntent, REQUEST_OVERLAY);
									}
								}).create();
						alertDlg.setCanceledOnTouchOutside(false);
						alertDlg.setCancelable(false);
						alertDlg.show();

					} else if (needsUsageStatsCheck(this)) {
						if (!hasUsageStatsPermission(this)) {
							waiting = true;
							// showUsageStatsDialog either posts MSG_USAGE_ACCESS or closes the
							// app, so the chain waits on the user.
							showUsageStatsDialog();
						}
					}
				}
			}

			if (waiting) {
				return false;
			}
		}

		// noWaiting true only checks; false also moves the step machine on to STATE_OVERLAY and
		// posts MSG_STEP.
		if (!noWaiting) {
			step = STATE_OVERLAY;

			if (handler != null) {
				handler.sendEmptyMessage(MessageHandler.MSG_STEP);
			}
		}

		return true;
	}

	@SuppressLint("NewApi")
	private boolean needsUsageStatsCheck(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}

		if (Build.BRAND.compareToIgnoreCase("lge") == 0) {
			int hasPermission = getPackageManager().checkPermission("android.permission.READ_FRAME_BUFFER",
					context.getPackageName());

			if (hasPermission == PackageManager.PERMISSION_GRANTED) {
				AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
				int mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(),
						getPackageName());

				Log.i(TAG, "USAGE_STATS:" + mode);
			}
		}

		if (Build.MODEL.equals("T108")) {
			return false;
		}

		return true;
	}

	@SuppressLint("NewApi")
	private boolean requestUsageAccess(Context context) {
		if (!needsUsageStatsCheck(context)) {
			return false;
		}

		if (!hasUsageStatsPermission(context)) {
			final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			try {
				startActivityForResult(intent, REQUEST_USAGE_STATS);
			} catch (Exception ex) {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Releases everything onCreate acquired, then finishes; each resource is nulled after release
	 * so a later call, such as onDestroy after finish, releases nothing twice. Errors from
	 * unregisterReceiver are ignored.
	 */
	private void cleanupAndFinish() {
		if (screenReceiver != null) {
			try {
				unregisterReceiver(screenReceiver);
			} catch (Exception ex) {
			}
		}

		screenReceiver = null;

		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}

		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		finish();
	}

	private void exitApp() {
		cleanupAndFinish();
	}

	@Override
	protected void onDestroy() {
		// Back or the system can end the activity mid-setup; the locks and receiver go with it.
		cleanupAndFinish();
		super.onDestroy();
	}

	private void startUClassService() {
		// Copies the last saved login details, with defaults for missing keys, and the
		// screen-capture consent into the service intent, then starts the service and closes the
		// activity.
		SharedPreferences sharedPrefs = getSharedPreferences("AlleDexPCSLogin", MODE_PRIVATE);

		String lastRsIpAddress = sharedPrefs.getString("LastRsIpAddress", "");
		String lastRsPort = sharedPrefs.getString("LastRsPort", "");
		String teacherId = sharedPrefs.getString("TeacherId", "uclass01");
		String studentNumber = sharedPrefs.getString("StudentNumber", "0");
		String studentName = sharedPrefs.getString("StudentName", "UserPCS");
		String booting = isBooting ? "true" : "false";

		Bundle extras = new Bundle();
		extras.putString("LastRsIpAddress", lastRsIpAddress);
		extras.putString("LastRsPort", lastRsPort);
        extras.putString("TeacherId", teacherId);
        extras.putString("StudentNumber", studentNumber);
        extras.putString("StudentName", studentName);
		extras.putString("Booting", booting);
        extras.putInt("ActivityResultCode", activityResultCode);
        extras.putParcelable("ActivityResultData", activityResultData);

		Intent serviceIntent = new Intent(MainActivity.this, UClassClientService.class);
		serviceIntent.putExtras(extras);

		startServiceCompat(serviceIntent);

		cleanupAndFinish();
	}

	/**
	 * Moves one stage per call and posts MSG_STEP for the next, except where a stage waits: the
	 * admin stage while checkKnoxAdmin is false, the permissions stage, which hands over to screen
	 * capture or the permission check, and launch, which starts the service.
	 */
	private void advanceStep() {
		Log.i(TAG, "Step : " + step);

		if (step == STATE_START) {
			step = STATE_USAGE;
		} else if (step == STATE_USAGE) {
			step = STATE_ADMIN;
		} else if (step == STATE_ADMIN) {
			if (!checkKnoxAdmin()) {
				return;
			}

			step = STATE_PROJECTION;
		} else if (step == STATE_PROJECTION) {
			// Without Knox, a device below Lollipop has no MediaProjection, so it continues only
			// if it holds READ_FRAME_BUFFER; otherwise the app exits.
			if (!KnoxHelper.isKnoxSupported() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				int hasPermission = getPackageManager().checkPermission("android.permission.READ_FRAME_BUFFER", getPackageName());

				if (hasPermission != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, R.string.mediaprojection_support_msg, Toast.LENGTH_LONG).show();
					exitApp();
					return;
				}
			}
			
			step = STATE_PERMISSIONS;
			
		} else if (step == STATE_PERMISSIONS) {
			// Below Lollipop there is no capture consent, so the permission check runs directly;
			// otherwise the REQUEST_MEDIA_PROJECTION result continues the chain.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
	        {
				handler.sendEmptyMessage(MessageHandler.MSG_REQUEST_PERMISSIONS);
	        }
	        else
	        {
	        	requestScreenCapture();
	        }

			return;
		} else if (step == STATE_OVERLAY) {
			needsOverlay = false;
			step = STATE_LAUNCH;
		} else if (step == STATE_LAUNCH) {
			startUClassService();
			return;
		}

		if (handler != null) {
			handler.sendEmptyMessage(MessageHandler.MSG_STEP);
		}
	}

	/**
	 * Returns true when Knox is unsupported, or this app is an active device admin holding a Knox
	 * permission. Otherwise it starts the missing piece, admin activation or a new LicenseThread
	 * replacing any earlier one, and returns false, so advanceStep stays in STATE_ADMIN until
	 * MSG_STEP is posted again.
	 */
	private boolean checkKnoxAdmin() {
		if (!KnoxHelper.isKnoxSupported())
			return true;

		if (adminComponent == null) adminComponent = new ComponentName(this, DeviceAdmin.class);

		if (devicePolicyManager == null)
			devicePolicyManager = (DevicePolicyManager) (getSystemService(Context.DEVICE_POLICY_SERVICE));

		if (Build.MODEL.equals("SHV-E230K") || Build.MODEL.equals("SHW-M480W")) {
			needsDeviceFix = true;
		}

		if (isAdminActive() && hasKnoxPermission()) {
			return true;
		}

		if (!isAdminActive()) {
			requestDeviceAdmin();
		} else if (!hasKnoxPermission()) {
			if (licenseThread != null) {
				licenseThread.cancel();
				licenseThread = null;
			}

			licenseThread = new LicenseThread(handler, this, configKey);
			licenseThread.setDaemon(true);
			licenseThread.start();
		}

		return false;
	}

	/**
	 * Either of the two permissions is enough; any exception counts as not granted.
	 */
	private boolean hasKnoxPermission() {
		try {
			PackageManager pm = getPackageManager();

			int hasPermission = pm.checkPermission("android.permission.sec.MDM_APP_MGMT", getPackageName());
			if (hasPermission == PackageManager.PERMISSION_GRANTED) {
				return true;
			}

			hasPermission = pm.checkPermission("com.samsung.android.knox.permission.KNOX_REMOTE_CONTROL",
					getPackageName());
			if (hasPermission == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	@SuppressWarnings("deprecation")
	private boolean activateKnoxLicense() {
		if (licenseThread == null)
			return false;

		String key = licenseThread.getLicenseKey();

		if (key.equals(""))
			return false;

		try {
			if (!KnoxHelper.handlesLicenseStatus()) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
				registerReceiver(licenseReceiver, intentFilter);
			}

			KnoxHelper.activateLicense(this, key);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Unregisters itself on the first status broadcast. Success posts MSG_STEP, which re-runs the
	 * admin stage; any other status shows the error code, with 201 mapped to an invalid-license
	 * message, and closes the app.
	 */
	BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
				try {
					unregisterReceiver(licenseReceiver);
				} catch (Exception ex) {
				}

				Bundle extras = intent.getExtras();
				String status = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
				int errorCode = extras.getInt("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE");

				if (status.equals("success")) {
					handler.sendEmptyMessage(MessageHandler.MSG_STEP);
				} else {
					if (errorCode == 201) // LICENSE_ERROR_INVALID_LICENSE
					{
						showToast(getString(R.string.err_kpe_licence_invalid_license));

					} else {
						showToast("Knox Error Code:" + errorCode);
					}

					cleanupAndFinish();
				}
			}
		}
	};

	private String getWifiIpAddress() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager == null) {
			return "0.0.0.0";
		}

		WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return "0.0.0.0";
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		return formatIpAddress(wifiInfo);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void requestScreenCapture() {
		MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
	}

	/**
	 * The dialog cannot be dismissed, so the user must choose: OK posts MSG_USAGE_ACCESS to open
	 * usage-access settings, Cancel closes the app.
	 */
	private void showUsageStatsDialog() {
		AlertDialog alertDlg = new AlertDialog.Builder(MainActivity.this).setTitle("")
				.setMessage(getString(R.string.need_usagestats_msg))
				.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(MessageHandler.MSG_USAGE_ACCESS);
					}
				})
				.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/* 본 App 종료 */
						cleanupAndFinish();
					}
				}).create();
		alertDlg.setCanceledOnTouchOutside(false);
		alertDlg.setCancelable(false);
		alertDlg.show();
	}

	private boolean tryUsageAccess() {
		return requestUsageAccess(this);
	}

	/**
	 * The int holds the address low byte first, so each shift picks one octet and & 0xff drops the
	 * sign bits that >> carries in. Example: 0x0100A8C0 gives 192.168.0.1.
	 */
	public String formatIpAddress(WifiInfo wifiInfo) {
		if (wifiInfo == null) {
			return "0.0.0.0";
		}

		int ipAddress = wifiInfo.getIpAddress();

		return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));
	}

	void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void notifyLogin(String msg, boolean error) {
		if (loginSession == null)
			return;

		loginSession.log(msg, error);
	}

	/**
	 * Swaps the held wake lock for one matching the screen: full while on, partial while off. The
	 * old lock is released first so only one is held.
	 */
	@SuppressWarnings("deprecation")
	public void setWakeLockForScreen(boolean screenOn) {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		if (screenOn) { // screen on
			PowerManager powerManager;
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
		} else { // screen off
			PowerManager powerManager;
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakelock");
		}
		wakeLock.acquire();
	}

	boolean isAdminActive() {
		return ((adminComponent != null) && (devicePolicyManager != null)
				&& (devicePolicyManager.isAdminActive(adminComponent)));
	}

	void requestDeviceAdmin() {
		try {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_active_text));
			startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns a short error text instead of an SSID when a service or the connection info is
	 * missing.
	 */
	public String getWifiSsid() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		{
			WifiManager wifiManager;
			WifiInfo connectionInfo;
			if (conManager == null) {
				return "connect service error";
			}

			wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				return "wifimanager null";
			}

			connectionInfo = wifiManager.getConnectionInfo();
			if (connectionInfo == null) {
				return "wifi info error";
			}

			return connectionInfo.getSSID();
		}
	}

	public String getAppVersionName() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
	}

	/**
	 * Each request code resumes the chain: admin goes back to the step machine; usage access,
	 * overlay or app settings, and screen capture go to the permission check. A refused admin,
	 * usage access or capture closes the app.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DEVICE_ADMIN) {
			if (isAdminActive()) {
				handler.sendEmptyMessage(MessageHandler.MSG_STEP);
			} else {
				cleanupAndFinish();
			}
		} else if (requestCode == REQUEST_USAGE_STATS) {
			if (hasUsageStatsPermission(MainActivity.this)) {
				if (handler != null) {
					handler.sendEmptyMessage(MessageHandler.MSG_REQUEST_PERMISSIONS);
				}
			} else {
				cleanupAndFinish();
			}
		} else if (requestCode == REQUEST_OVERLAY) {
			handler.sendEmptyMessage(MessageHandler.MSG_REQUEST_PERMISSIONS);
		} else if (requestCode == REQUEST_MEDIA_PROJECTION) {
			if (resultCode == Activity.RESULT_OK) {
                // Kept for startUClassService, which passes them on to the service.
                activityResultCode = resultCode;
                activityResultData = data;
                
				handler.sendEmptyMessageDelayed(MessageHandler.MSG_REQUEST_PERMISSIONS, 500);
			} else {
				cleanupAndFinish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // A second launch while the service runs only shows a message and closes, before any lock
        // or receiver is taken.
        if(UClassClientService.isRunning()){
            Toast.makeText(MainActivity.this, R.string.service_already_running, Toast.LENGTH_SHORT).show();
            finish();

            return;
        }

        
		// Installed before the rest of setup so any later crash on any thread is written to the
		// log file.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		loginSession = new EventLogger();

		appVersion = getAppVersionName();
		handler = new MessageHandler(getMainLooper());

		// Held until cleanupAndFinish; reference counting is on, so each acquire needs its own
		// release.
		if (wifiLock == null) {
			WifiManager manager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			wifiLock = manager.createWifiLock("wifilock");
			wifiLock.setReferenceCounted(true);
			wifiLock.acquire();
		}

		if (wakeLock == null) {

			PowerManager powerManager = (PowerManager) this.getApplicationContext()
					.getSystemService(Context.POWER_SERVICE);

			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "wakelock");
			wakeLock.acquire();
		}

		if (screenReceiver == null) {
			screenReceiver = new ScreenReceiver();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SHUTDOWN);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// ScreenReceiver swaps the wake lock on screen changes and exits on shutdown.
		registerReceiver(screenReceiver, intentFilter);

		// Without a Wi-Fi address the app stops before showing anything; otherwise the first
		// MSG_STEP starts the step machine.
		if (getWifiIpAddress().equals("0.0.0.0")) {
			errorCount = 0;
			showToast(getString(R.string.wifi_disconnected));
			exitApp();
			return;
		} else {
			showLoadingScreen(getString(R.string.app_name),
					getString(R.string.loading_connect_to_loginserver));

			handler.sendEmptyMessage(MessageHandler.MSG_STEP);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// There is no break, so a storage result falls through and also posts
		// MSG_REQUEST_PERMISSIONS; a granted first permission resets the retry count.
		case REQUEST_STORAGE_PERMISSION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionRetries = 0;
			}
		}
		case REQUEST_CODE_FALLBACK: {
			handler.sendEmptyMessage(MessageHandler.MSG_REQUEST_PERMISSIONS);
		}
		}
	}

	public final class MessageHandler extends Handler {

		public static final int MSG_CONTINUE = 0;
		public static final int MSG_PREPARE = 1;
		public static final int MSG_LICENSE_CHECK = 2;
		public static final int MSG_ADVANCE = 4;
		public static final int MSG_USAGE_ACCESS = 13;
		public static final int MSG_REQUEST_PERMISSIONS = 15;
		public static final int MSG_STEP = 17;
		public static final int MSG_EXTRA = 74;

		public MessageHandler(Looper looper) {
			super(looper);
		}

		/**
		 * MSG_CONTINUE and MSG_ADVANCE re-post MSG_STEP, MSG_ADVANCE after rewinding to
		 * STATE_ADMIN. MSG_STEP, MSG_USAGE_ACCESS and MSG_REQUEST_PERMISSIONS first drop queued
		 * copies of themselves, so several posts close together run the work once.
		 */
		public void handleMessage(Message msg) {
			int what = msg.what;

			if (what == MSG_CONTINUE || what == MSG_ADVANCE) {
				if (what == MSG_ADVANCE)
					step = STATE_ADMIN;

				handler.sendEmptyMessage(MSG_STEP);
			} else if (what == MSG_STEP) {
				handler.removeMessages(MSG_STEP);
				advanceStep();
			} else if (what == MSG_LICENSE_CHECK) {
				activateKnoxLicense();
			} else if (what == MSG_USAGE_ACCESS) {
				handler.removeMessages(MSG_USAGE_ACCESS);
				// When the settings screen cannot open, no result comes back, so the check runs again.
				if (!tryUsageAccess()) {
					handler.sendEmptyMessage(MSG_REQUEST_PERMISSIONS);
				}
			} else if (what == MSG_REQUEST_PERMISSIONS) {
				handler.removeMessages(MSG_REQUEST_PERMISSIONS);
				checkRequiredPermissions(false);
			}
		}
	}

	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SHUTDOWN)) {
				exitApp();
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				setWakeLockForScreen(false);
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				setWakeLockForScreen(true);
			}
		}
	}
}
