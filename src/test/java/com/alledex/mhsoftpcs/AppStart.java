/*
 * Drives MainActivity and UClassClientService end to end against a live RS on the loopback
 * address. It seeds prefs and consents, answers the screen-capture request, then builds the
 * service from the intent MainActivity asked for. It pumps the main looper until the service stops
 * itself. idle forwards new log lines from both components to stdout, using printed as a cursor
 * into ShadowLog.
 */
package com.alledex.mhsoftpcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alledex.mhsoftpcs.service.UClassClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here, as a student would: Wi-Fi up, every consent
 * given, the prefs pointing at the RS stand-in on this machine (port rs.port, 10260 by default).
 * It starts the service that MainActivity asks for, as the system would, keeps it running until
 * the link ends and prints what the app did. Not part of the test run: README runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class AppStart {

    /**
     * Index into ShadowLog.getLogs of the first entry not yet printed. It only grows, so each log
     * line is printed once.
     */
    private int printed = 0;

    @Test
    public void start() throws Exception {
        // Saved before MainActivity runs and put back once the activity part is done, so a default
        // handler set during launch does not outlive it.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Application app = RuntimeEnvironment.getApplication();
        String port = System.getProperty("rs.port", "10260");
        // commit writes the prefs synchronously, so they are in place when MainActivity reads them
        // at creation.
        app.getSharedPreferences("AlleDexPCSLogin", Context.MODE_PRIVATE).edit()
                .putString("LastRsIpAddress", "127.0.0.1").putString("LastRsPort", port).commit();
        // A Wi-Fi connection with a loopback address passes MainActivity's Wi-Fi check. Without
        // it, the launch ends with the wifi_disconnected toast, as MainActivityTest shows.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);

        // setup() runs create, start, postCreate, resume and visible in one call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        System.out.println("screen capture consent asked for: given");
        // With every other consent granted, the request left is screen capture. Answering
        // RESULT_OK with an empty Intent lets MainActivity ask for the service.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // A full second of looper time lets the steps after the result, delayed ones included, run
        // before the started service is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        // Robolectric records startService instead of running the service, so the intent is taken
        // here and the service is built by hand from it.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("MainActivity finished: " + activity.isFinishing() + ", asked to start "
                + (started == null ? "nothing" : started.getComponent().getShortClassName() + " " + started.getExtras()));
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        if (started == null) {
            return;
        }

        ServiceController<UClassClientService> service =
                Robolectric.buildService(UClassClientService.class, started).create().startCommand(0, 1);
        System.out.println("service running, linking to the RS at 127.0.0.1:" + port);
        // If no UClassClientService log appears within 15 s, nothing was answered or ended, and
        // the loop stops instead of waiting forever.
        long loginDeadline = System.currentTimeMillis() + 15000;
        // isStoppedBySelf turns true once the disconnect listener calls stopSelf, so the loop ends
        // with the link.
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            // The real sleep gives the connection thread wall-clock time; idle then runs the
            // packets it posted.
            Thread.sleep(50);
            idle();
            if (ShadowLog.getLogsForTag("UClassClientService").isEmpty() && System.currentTimeMillis() > loginDeadline) {
                System.out.println("no login from an RS at 127.0.0.1:" + port + " (start stubs/rs first)");
                break;
            }
        }
        // destroy runs onDestroy, which closes the link and clears the running flag printed next.
        service.destroy();
        System.out.println("service stopped, running: " + UClassClientService.isRunning());
    }

    private void idle() {
        // 50 ms of looper time per call delivers the posted packets and frame tasks due by then,
        // before new logs are printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; printed < logs.size(); printed++) {
            ShadowLog.LogItem item = logs.get(printed);
            if (item.tag.equals("MainActivity") || item.tag.equals("UClassClientService")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
