/*
 * Runs RsConnection against a real loopback ServerSocket. Packets from the peer must reach the
 * handler as MSG_PACKET, queued and direct commands must reach the peer as frames, and close must
 * notify the listener once. The second test covers a refused connect and an unresolved host, both
 * notifying with false, and commands sent with no link.
 */
package com.alledex.mhsoftpcs.connection;

import static com.alledex.mhsoftpcs.service.UClassClientServiceTest.await;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alledex.mhsoftpcs.RealSleepClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class RsConnectionTest {

    @Test
    public void packetsReachTheHandlerCommandsReachTheServerAndCloseNotifiesOnce() throws Exception {
        // Port 0 picks a free port, and the 5 s accept timeout keeps a failed connect from hanging
        // the test.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies msg because the looper recycles the original after
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        List<Boolean> disconnects = new ArrayList<>();
        RsConnection connection = new RsConnection(handler, "127.0.0.1", RsConnection.MODE_ADDRESS,
                String.valueOf(server.getLocalPort()), 2000, disconnects::add);
        connection.start();
        Socket peer = server.accept();

        new PacketWriter(null).send(peer.getOutputStream(), "[RS00001]touch,5,6");
        // await polls until the handler has stored the packet sent by the peer.
        await(() -> messages.size() == 1);
        assertEquals(RsConnection.MSG_PACKET, messages.get(0).what);
        assertEquals("touch,5,6", ((PacketReader.Packet) messages.get(0).obj).body);

        PacketReader reader = new PacketReader();
        connection.enqueueCommand("[RS00001]queued");
        // enqueueCommand returns before sending, and reading the peer's stream blocks until that
        // frame arrives.
        assertEquals("queued", reader.readPacket(peer.getInputStream()).body);
        connection.setCommandBuffer("login,");
        connection.appendCommand("a");
        connection.appendCommand("b");
        // sendCommand reports true once the frame is written on a live link.
        assertEquals(true, connection.sendCommand("[RS00001]" + connection.takeCommandList()));
        assertEquals("login,a,b", reader.readPacket(peer.getInputStream()).body);

        connection.close();
        // A second close does not notify again, so disconnects holds a single false, which marks a
        // close rather than an idle timeout.
        connection.close();
        assertEquals(List.of(false), disconnects);
        // join waits for the connection thread to end before the sockets are closed.
        connection.join(5000);
        peer.close();
        server.close();
    }

    @Test
    public void failedLookupOrConnectNotifiesAndCommandsWithoutALinkAreDropped() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Closing the server leaves a port with nothing listening, so the connect is refused.
        closed.close();
        List<Boolean> disconnects = new ArrayList<>();
        // A null handler is enough because no packet can arrive on a link that never opens.
        RsConnection refused = new RsConnection(null, "127.0.0.1", RsConnection.MODE_ADDRESS,
                String.valueOf(closed.getLocalPort()), 2000, disconnects::add);
        // Before start there is no link, so sendCommand reports false.
        assertEquals(false, refused.sendCommand("[RS00001]early"));
        refused.enqueueCommand("[RS00001]early");
        refused.start();
        refused.join(5000);
        // A .invalid name does not resolve, so the hostname lookup fails before any connect.
        RsConnection unknown = new RsConnection(null, "no-such-host.invalid", RsConnection.MODE_HOSTNAME,
                "10260", 2000, disconnects::add);
        unknown.start();
        unknown.join(5000);
        assertEquals(List.of(false, false), disconnects);
        // After the failed connect the link is still absent, so sendCommand keeps reporting false.
        assertEquals(false, refused.sendCommand("[RS00001]late"));
    }
}
