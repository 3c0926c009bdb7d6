/*
 * Runs UClassClientService end to end against a loopback ServerSocket that plays the remote
 * server. Intent extras point the service at that socket and supply the identity it reports. The
 * server sends login and reads back the reply, then sends a touch and watches the overlay through
 * the shadow window manager. Closing the socket must make the service stop itself. await drives
 * the main looper between polls, so work the service posts there runs while the test waits.
 */
package com.alledex.mhsoftpcs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.alledex.mhsoftpcs.RealSleepClock;
import com.alledex.mhsoftpcs.connection.PacketReader;
import com.alledex.mhsoftpcs.connection.PacketWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class UClassClientServiceTest {

    /** Lets the main looper run until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps. Idling the main looper on each pass runs
        // whatever the service posted to it, which Robolectric would otherwise hold back. The
        // final assertion fails the test when time runs out.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void answersLoginShowsTouchesAndStopsWhenTheLinkEnds() throws Exception {
        // Port 0 lets the system choose a free port. The 5-second timeout makes accept throw
        // instead of hanging if the service never connects.
        ServerSocket rs = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        rs.setSoTimeout(5000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UClassClientService.class)
                .putExtra("LastRsIpAddress", "127.0.0.1").putExtra("LastRsPort", String.valueOf(rs.getLocalPort()))
                .putExtra("TeacherId", "t1").putExtra("StudentNumber", "7").putExtra("StudentName", "Kim")
                .putExtra("Booting", "false");
        ServiceController<UClassClientService> controller =
                Robolectric.buildService(UClassClientService.class, intent).create().startCommand(0, 1);
        UClassClientService service = controller.get();
        assertTrue(UClassClientService.isRunning());
        // The test expects the service to be in the foreground with notification id 1 as soon as
        // startCommand returns.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());

        Socket link = rs.accept();
        // The server speaks first, and the client's answer must carry back the same [RS00001]
        // header.
        new PacketWriter(null).send(link.getOutputStream(), "[RS00001]login");
        // Waiting for available bytes, rather than blocking in readPacket, lets a silent service
        // fail at the await limit instead of hanging.
        await(() -> available(link) > 0);
        PacketReader.Packet answer = new PacketReader().readPacket(link.getInputStream());
        assertEquals("[RS00001]", answer.header);
        // The body is login followed by TeacherId, StudentNumber, StudentName and Booting from the
        // intent extras, in that order.
        assertEquals("login,t1,7,Kim,false", answer.body);

        new PacketWriter(null).send(link.getOutputStream(), "[RS00001]touch,120,300");
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        await(() -> windows.getViews().size() == 1 && windows.getViews().get(0).getVisibility() == View.VISIBLE);
        View indicator = windows.getViews().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) indicator.getLayoutParams();
        // The indicator is centred on the touch: left edge plus half the width gives back 120, and
        // top plus half the height gives 300.
        assertEquals(120, params.x + params.width / 2);
        assertEquals(300, params.y + params.height / 2);
        // Advancing the looper clock by one second lets the frame animation run out, after which
        // the view is hidden but still attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, indicator.getVisibility());

        link.close();
        // Only destroy, after the self-stop, is expected to clear isRunning and remove the
        // overlay.
        await(() -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(UClassClientService.isRunning());
        assertTrue(windows.getViews().isEmpty());
        rs.close();
    }

    /**
     * Yields -1 when the stream cannot be read, so the await condition stays false instead of
     * throwing inside the lambda.
     */
    private static int available(Socket socket) {
        try {
            return socket.getInputStream().available();
        } catch (Exception e) {
            return -1;
        }
    }
}
