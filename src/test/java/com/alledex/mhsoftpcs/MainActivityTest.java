/*
 * Checks MainActivity's start-up sequence under Robolectric. It covers the Wi-Fi check, the
 * running-service check, screen capture, the storage, overlay and usage-access consents, the Knox
 * admin and licence step, the wake and Wi-Fi locks, and the intent that starts
 * UClassClientService. Each test seeds prefs in setUp and sets the shadows for the consents it
 * needs. It then launches the activity and answers its result requests one by one through answer,
 * pumping the main looper after each step. The default uncaught-exception handler is saved and
 * restored around every test.
 */
package com.alledex.mhsoftpcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import com.alledex.mhsoftpcs.knox.DeviceAdmin;
import com.alledex.mhsoftpcs.service.UClassClientService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String STORAGE = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Each test gets a fresh application from the runner, so shadow grants and prefs set here do
     * not carry over.
     */
    private final Application app = org.robolectric.RuntimeEnvironment.getApplication();
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() throws Exception {
        // Saved because a launch can replace the JVM default handler; tearDown restores it so it
        // does not reach later tests.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The RS address and port that every launch copies into the service intent, as the first
        // test asserts.
        app.getSharedPreferences("AlleDexPCSLogin", Context.MODE_PRIVATE).edit()
                .putString("LastRsIpAddress", "127.0.0.1").putString("LastRsPort", "10270").commit();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /** Puts the device on Wi-Fi and gives every consent that the steps check. */
    private void grantAll() throws Exception {
        // This connection info is what MainActivity's Wi-Fi check reads. Without it, a launch ends
        // as in wifiDownEndsTheLaunchAndReleasesItsLocks.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(app).grantPermissions(STORAGE, WRITE);
        ShadowSettings.setCanDrawOverlays(true);
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Sets the GET_USAGE_STATS app op for this uid and package. MODE_ALLOWED passes the
     * usage-access step, and MODE_DEFAULT brings up its dialog.
     */
    private void setUsageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private MainActivity launch() {
        // Looper time after resume lets MainActivity's posted steps run up to its first result
        // request or its finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        idle();
        return activity;
    }

    private static void idle() {
        // idleFor moves the paused looper's clock by a second and runs every message due in that
        // time, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Answers the activity's last request for a result. */
    private static Intent answer(Activity activity, int resultCode) {
        return answer(activity, resultCode, new Intent());
    }

    private static Intent answer(Activity activity, int resultCode, Intent data) {
        // getNextStartedActivityForResult consumes the request, so successive calls answer
        // requests in order. The request is returned so a test can check which screen was asked
        // for.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult delivers the result to onActivityResult with the request's code, and idle
        // runs whatever MainActivity does next.
        shadowOf(activity).receiveResult(request, resultCode, data);
        idle();
        return request;
    }

    private static AlertDialog latestDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Matches the dialog by its message text, so an unexpected dialog fails here rather than
        // at the click.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        // performClick runs the button's listener as a tap would, and idle lets the next step
        // start.
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void launchWithWifiAndConsentsStartsTheServiceWithItsExtras() throws Exception {
        grantAll();
        // Identity prefs that must come through as extras. Booting is not set here and comes out
        // as "false".
        app.getSharedPreferences("AlleDexPCSLogin", Context.MODE_PRIVATE).edit().putString("TeacherId", "t7")
                .putString("StudentNumber", "12").putString("StudentName", "Kim").commit();
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.loadingTitle)).getText().toString());
        assertEquals(app.getString(R.string.loading_connect_to_loginserver),
                ((TextView) activity.findViewById(R.id.loadingContent)).getText().toString());
        // The single request answered is screen capture, with an explicit component. Its RESULT_OK
        // and data travel on as ActivityResultCode and ActivityResultData.
        Intent capture = answer(activity, Activity.RESULT_OK);
        assertNotNull(capture.getComponent());

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UClassClientService.class.getName(), service.getComponent().getClassName());
        assertEquals("127.0.0.1", service.getStringExtra("LastRsIpAddress"));
        assertEquals("10270", service.getStringExtra("LastRsPort"));
        assertEquals("t7", service.getStringExtra("TeacherId"));
        assertEquals("12", service.getStringExtra("StudentNumber"));
        assertEquals("Kim", service.getStringExtra("StudentName"));
        assertEquals("false", service.getStringExtra("Booting"));
        assertEquals(Activity.RESULT_OK, service.getIntExtra("ActivityResultCode", 0));
        assertNotNull(service.getParcelableExtra("ActivityResultData"));
        // MainActivity finishes once it has asked for the service.
        assertTrue(activity.isFinishing());
    }

    /** The wake lock, the Wi-Fi lock and the screen receiver that onCreate took are all given back. */
    private void assertLocksReleased() {
        // Only the latest wake lock is checked. A launch takes one, and the screen receiver swaps
        // in new ones, so the latest is the one still owned.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
    }

    @Test
    public void wifiDownEndsTheLaunchAndReleasesItsLocks() {
        // No grantAll, so WifiManager has no connection info and the launch stops at the Wi-Fi
        // check, before any result request.
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.wifi_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertLocksReleased();
    }

    @Test
    public void destroyedMidSetupReleasesItsLocks() throws Exception {
        grantAll();
        // The full lifecycle runs without any request being answered, so onDestroy alone must give
        // back what onCreate took.
        Robolectric.buildActivity(MainActivity.class).create().start().resume().pause().stop().destroy();
        assertLocksReleased();
    }

    @Test
    public void runningServiceRefusesASecondLaunch() throws Exception {
        grantAll();
        // create only: onCreate sets the static running flag without opening a link, and that flag
        // is all MainActivity's check reads.
        ServiceController<UClassClientService> service = Robolectric.buildService(UClassClientService.class).create();
        try {
            MainActivity activity = launch();
            assertEquals(app.getString(R.string.service_already_running), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            // null shows the launch stopped before it asked for screen capture.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            // destroy in finally clears the static running flag even when an assertion above
            // fails.
            service.destroy();
        }
    }

    @Test
    public void consentDialogsLeadToSettingsAndRefusalsEndTheApp() throws Exception {
        // grantAll, then storage, overlay and usage access are taken back, so each consent dialog
        // appears in turn while Wi-Fi stays up.
        grantAll();
        shadowOf(app).denyPermissions(STORAGE, WRITE);
        ShadowSettings.setCanDrawOverlays(false);
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        MainActivity activity = launch();
        // Screen capture is asked for first and granted, before any consent is checked.
        answer(activity, Activity.RESULT_OK);

        // Storage is asked for again after each denial, until the settings dialog takes over.
        int requests = 0;
        // A permission result with both storage permissions denied, shaped as the system's request
        // dialog returns it.
        Intent denied = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE, WRITE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        while (ShadowAlertDialog.getLatestAlertDialog() == null) {
            // Each pass answers one storage request. Its action shows it is the system permission
            // request and not a dialog.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, answer(activity, Activity.RESULT_OK, denied).getAction());
            // Capping at 5 makes a loop that never shows the dialog fail instead of spinning.
            assertTrue(++requests <= 5);
        }
        // Between 3 and 5 requests pins how many denials MainActivity tolerates before sending the
        // user to settings, without fixing the exact count.
        assertTrue(requests >= 3);
        click(latestDialog(app.getString(R.string.need_application_permission_write_storage_allow_msg)),
                DialogInterface.BUTTON_POSITIVE);
        // Granted before returning from settings, so the re-check passes. The RESULT_CANCELED
        // returned from settings does not decide the outcome.
        shadowOf(app).grantPermissions(STORAGE, WRITE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, answer(activity, Activity.RESULT_CANCELED).getAction());

        // Back from the app's settings, storage passes and the overlay dialog opens its settings.
        click(latestDialog(app.getString(R.string.need_overlay_msg)), DialogInterface.BUTTON_POSITIVE);
        // As with storage, the overlay check after settings goes by the current permission and not
        // by the returned code.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, answer(activity, Activity.RESULT_CANCELED).getAction());

        // Checked again, the overlay passes and usage access is asked for; Cancel ends the app.
        click(latestDialog(app.getString(R.string.need_usagestats_msg)), DialogInterface.BUTTON_NEGATIVE);
        // Cancel on the usage-access dialog ends the app before screen capture's result reaches a
        // service start.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // A refused screen capture ends the app too.
        MainActivity refused = launch();
        answer(refused, Activity.RESULT_CANCELED);
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void knoxDeviceNeedsAdminAndTheRefusedLicenceEndsTheApp() throws Exception {
        grantAll();
        // Makes KnoxHelper.isKnoxSupported true for the launches below.
        ShadowBuild.setManufacturer("samsung");
        MainActivity refused = launch();
        // Without an active admin, the first request is ACTION_ADD_DEVICE_ADMIN, ahead of screen
        // capture, and refusing it ends the app.
        Intent request = answer(refused, Activity.RESULT_CANCELED);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertTrue(refused.isFinishing());

        // With DeviceAdmin active, the admin step is skipped and the launch goes on to licence
        // activation.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, DeviceAdmin.class));
        MainActivity activity = launch();
        // Real sleeps between idles, up to 50 rounds of 20 ms, give LicenseThread time to post
        // MSG_LICENSE_CHECK and the licence result time to reach MainActivity.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        // The expected outcome is the invalid-licence toast and a finished activity, with no
        // service started.
        assertEquals(app.getString(R.string.err_kpe_licence_invalid_license), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void screenReceiverSwapsTheWakeLockAndShutdownEndsTheApp() throws Exception {
        grantAll();
        MainActivity activity = launch();
        // While the screen is on, the lock taken at launch is the full wake lock.
        PowerManager.WakeLock full = ShadowPowerManager.getLatestWakeLock();

        // Screen off releases that lock and takes a new partial lock. mFlags is read by reflection
        // because WakeLock exposes no getter for its level.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        PowerManager.WakeLock partial = ShadowPowerManager.getLatestWakeLock();
        assertFalse(full.isHeld());
        assertTrue(partial.isHeld());
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(partial, "mFlags"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        PowerManager.WakeLock on = ShadowPowerManager.getLatestWakeLock();
        // Screen on takes a new full lock rather than reacquiring an old one, and the partial lock
        // is released.
        assertNotEquals(partial, on);
        assertFalse(partial.isHeld());
        assertEquals(PowerManager.FULL_WAKE_LOCK, (int) ReflectionHelpers.getField(on, "mFlags"));

        // Shutdown finishes the activity and releases the lock still held.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(on.isHeld());
    }
}
