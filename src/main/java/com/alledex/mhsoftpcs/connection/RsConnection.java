/*
 * Runs one TCP connection on its own thread: run() resolves the host if needed, connects with the
 * given timeout, starts a PacketWriter for outgoing commands and an IdleWatchdog, then reads
 * packets with a PacketReader and posts each non-empty one to the Handler as a MSG_PACKET message.
 * Each posted packet resets the watchdog, which closes the socket after about 50 idle seconds. The
 * reading thread and the watchdog share close(), which tells the DisconnectListener whether the
 * timeout caused it. When run() ends, the writer and write lock are cleared, so later sends return
 * false and queued commands are dropped.
 */
package com.alledex.mhsoftpcs.connection;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.alledex.mhsoftpcs.util.NetUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class RsConnection extends Thread {

    public static final int MSG_PACKET = 7000;

    public static final int MODE_ADDRESS = 0;

    public static final int MODE_HOSTNAME = 1;

    public static final int DEFAULT_PORT = 10260;

    private static final String LOG_TAG = "RSConnection";

    private static Object STATIC_LOCK = new Object();

    private Socket socket;

    private Handler handler = null;

    private String hostname;

    private String host;

    private int mode = MODE_ADDRESS;

    private int port = DEFAULT_PORT;

    private int timeoutMs;

    private String version = "0.0.0.0005";

    private Timestamp createdAt;

    private PacketReader reader = null;

    private PacketWriter writer = null;

    private String startTimeMillis;

    private Object writeLock = new Object();

    /**
     * Comma-separated list built by appendCommand and read back by takeCommandList; not
     * synchronized.
     */
    StringBuilder commandBuffer = new StringBuilder();

    IdleWatchdog watchdog = null;

    /**
     * Set only by timeoutListener, just before it calls close(), so the listener can tell a
     * timeout from other closes.
     */
    private boolean closedByTimeout = false;

    private int reservedInt;

    private String reservedText1;

    private String reservedText2;

    private String reservedText3;

    private int reservedInt2;

    private String reservedText4;

    private String reservedText5;

    private int reservedInt3;

    DisconnectListener disconnectListener = null;

    public RsConnection(Handler handler, String address, int mode, String portText, int timeoutMs, DisconnectListener listener) {
        closedByTimeout = false;
        this.mode = mode;
        // A mode other than MODE_ADDRESS or MODE_HOSTNAME leaves both host and hostname null.
        if (this.mode == MODE_ADDRESS) {
            host = address;
            hostname = null;
        } else if (this.mode == MODE_HOSTNAME) {
            host = null;
            hostname = address;
        }
        try {
            port = Integer.parseInt(portText);
        } catch (Exception e) {
            // A non-numeric portText falls back to DEFAULT_PORT.
            port = DEFAULT_PORT;
        }
        if (timeoutMs > 0) {
            this.timeoutMs = timeoutMs;
        } else {
            // Socket.connect treats 0 as no timeout, so a non-positive value waits without limit.
            this.timeoutMs = 0;
        }
        this.handler = handler;
        createdAt = new Timestamp(new Date().getTime());
        disconnectListener = listener;
        startTimeMillis = String.valueOf(Calendar.getInstance().getTimeInMillis());
        // timeoutListener is declared further down, but instance field initializers run before the
        // constructor body, so it is already set here.
        watchdog = new IdleWatchdog(timeoutListener);
    }

    private OutputStream getOutputStream() {
        if (socket == null) {
            return null;
        }
        try {
            return socket.getOutputStream();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns early once the socket is closed, so the listener fires at most once. run() calls it
     * too when connecting or reading fails.
     */
    public synchronized void close() {
        if (socket == null || socket.isClosed()) {
            return;
        }
        try {
            socket.close();
        } catch (Exception ignored) {
        }
        if (disconnectListener != null) {
            disconnectListener.onDisconnect(closedByTimeout);
        }
    }

    public void postPacket(PacketReader.Packet packet) {
        if (handler == null) {
            return;
        }
        Message message = new Message();
        message.what = MSG_PACKET;
        message.obj = packet;
        handler.sendMessage(message);
    }

    /**
     * Dropped before connect and after run() ends, when there is no writer.
     */
    public void enqueueCommand(String command) {
        PacketWriter current = writer;
        if (current != null) {
            current.enqueue(command);
        }
    }

    public String takeCommandList() {
        // Removes the trailing comma left by appendCommand from the buffer itself, so a second
        // call removes another character. Example: appending "a" and "b" gives "a,b,", returned as
        // "a,b". An empty buffer throws StringIndexOutOfBoundsException.
        commandBuffer.deleteCharAt(commandBuffer.length() - 1);
        return commandBuffer.toString();
    }

    public boolean sendCommand(String command) {
        PacketWriter current = writer;
        // Copied to locals because run()'s finally block sets both fields to null; sends made
        // while holding writeLock cannot interleave with each other.
        Object lock = writeLock;
        if (current == null || lock == null) {
            return false;
        }
        synchronized (lock) {
            // getOutputStream can give null, in which case send returns false.
            return current.trySend(getOutputStream(), command);
        }

    }

    //相对套接字而言，对应返回本地的ipaddress。
    public String getLocalAddress() {
        if (socket == null) {
            return null;
        }
        // InetAddress.toString keeps the leading "/", which NetUtil.getLocalAddressFor strips.
        return socket.getLocalAddress().toString();
    }

    public void setCommandBuffer(String text) {
        commandBuffer.setLength(0);
        commandBuffer.append(text);
    }

    //相对套接字而言，返回本地的localPort.
    public String getLocalPort() {
        if (socket == null) {
            return null;
        }
        return String.valueOf(socket.getLocalPort());
    }

    public void appendCommand(String command) {
        commandBuffer.append(command);
        commandBuffer.append(",");
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes without notifying the DisconnectListener, unlike close().
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        super.finalize();
    }

    /**
     * Connects, then reads packets and posts them to the handler until the socket closes.
     */
    @Override
    public void run() {
        InputStream inputStream;
        try {

            // An unresolvable name gives an empty array, so index 0 throws before any socket
            // exists.
            if (mode == MODE_HOSTNAME) {
                host = NetUtil.resolveIpv4Addresses(hostname)[0];
            }
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            reader = new PacketReader();
            // Writer and watchdog start only after connect succeeds; a failed connect goes
            // straight to the catch, which closes the socket and tells the listener.
            writer = new PacketWriter(getOutputStream());
            writer.running = true;
            writer.start();
            watchdog.running = true;
            watchdog.start();
            // Packets with STATUS_ERROR are posted too and reset the idle timer; only STATUS_EMPTY
            // packets are skipped, and they do not count as activity.
            while (socket != null && !socket.isClosed()) {
                sleep(300L);
                inputStream = socket.getInputStream();
                PacketReader.Packet packet = reader.readPacket(inputStream);
                if (packet.status == PacketReader.STATUS_EMPTY) {
                    continue;
                }
                postPacket(packet);
                watchdog.resetIdleTimer();
            }
        } catch (Exception e) {
            // A failed lookup leaves no socket to close, so the listener is told here.
            if (socket == null && disconnectListener != null) {
                disconnectListener.onDisconnect(false);
            }
            close();
        } finally {
            Log.d(LOG_TAG, "finally");
            // Stops both helper threads and waits up to 3 seconds for each; clearing writer and
            // writeLock turns enqueueCommand into a no-op and makes sendCommand return false.
            watchdog.running = false;
            try {
                watchdog.join(3000L);
            } catch (InterruptedException ignored) {
            }
            watchdog = null;
            if (writer != null) {
                writer.stopWriter();
                try {
                    writer.join(3000L);
                } catch (InterruptedException ignored) {
                }
            }
            writer = null;
            writeLock = null;
            socket = null;
        }
    }

    /**
     * Idle watchdog stops the connection if no packets are received for
     * TIMEOUT_SECONDS seconds.
     */
    class IdleWatchdog extends Thread {

        public static final int TIMEOUT_SECONDS = 50;

        private long lastActivityMs = 0L;

        private Object lock = new Object();

        public volatile boolean running = false;

        TimeoutListener listener = null;

        public IdleWatchdog(TimeoutListener listener) {
            this.listener = listener;
        }

        private long getIdleSeconds() {
            synchronized (lock) {
                // Whole seconds, truncated: 50.9 idle seconds count as 50.
                return (System.currentTimeMillis() - lastActivityMs) / 1000L;
            }
        }

        public void resetIdleTimer() {
            synchronized (lock) {
                lastActivityMs = System.currentTimeMillis();
            }
        }

        @Override
        public void run() {
            while (true) {
                if (!running) {
                    break;
                }
                long seconds = getIdleSeconds();
                // Sleeps in short steps: with 20 seconds idle, the remaining 30 is cut to a
                // 3-second nap; with 45 idle, it sleeps the remaining 5. Only above 50 idle
                // seconds does it fire onTimeout, once, and then the thread ends.
                if (TIMEOUT_SECONDS >= seconds) {
                    seconds = TIMEOUT_SECONDS - seconds;
                    if (0L > seconds) {
                        seconds = 2L;
                    } else if (10L < seconds) {
                        seconds = 3L;
                    }
                    try {
                        SystemClock.sleep(seconds * 1000L);
                        continue;
                    } catch (Exception ex) {
                        continue;
                    }
                }
                // Skips the callback if run()'s finally block has already cleared running.
                if (listener != null && running) {
                    listener.onTimeout();
                }
                break;
            }
            listener = null;
            lock = null;
        }

        @Override
        public void start() {
            // Set before the thread starts, so idle time counts from start rather than from 0,
            // which would time out at once.
            lastActivityMs = System.currentTimeMillis();
            super.start();
        }
    }

    TimeoutListener timeoutListener = new TimeoutListener() {
        @Override
        public void onTimeout() {
            // Returns without setting closedByTimeout if the socket is already closed, so an
            // earlier close keeps its reason.
            if (socket.isClosed()) {
                return;
            }
            closedByTimeout = true;
            close();
        }
    };

    public interface TimeoutListener {
        void onTimeout();
    }

    public interface DisconnectListener {
        void onDisconnect(boolean closedByTimeout);
    }


}
