/*
 * Builds outgoing frames and sends them, either at once through send or trySend, or from a queue
 * this thread drains. A frame is a four-byte magic derived from the current time, a length patched
 * in after the body is written, a byte 1, then a 32-character digest of the command and the
 * command's UTF-16 bytes passed through PayloadCodec. Every frame is built in one shared buffer,
 * so a frame stays valid only until the next send or buildFrame.
 */
package com.alledex.mhsoftpcs.connection;

import com.alledex.mhsoftpcs.connection.codec.PayloadCodec;
import com.alledex.mhsoftpcs.util.DebugLog;
import com.alledex.mhsoftpcs.util.NetUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PacketWriter extends Thread {
    private static final String LOG_TAG = "RSPacketWriter";
    private static final int BUFFER_SIZE = 256;
    private OutputStream output = null;
    public volatile boolean running = false;
    /**
     * Commands waiting for run(); guarded by queueLock and set to null when run() ends, after
     * which enqueue drops commands.
     */
    List<String> queue = null;
    private Object queueLock = new Object();
    private int bufferCapacity;
    private byte[] buffer;

    public PacketWriter(OutputStream output) {
        this.output = output;
        queue = new ArrayList<>();
        bufferCapacity = BUFFER_SIZE;
        buffer = new byte[BUFFER_SIZE];
    }

    private int computeMagic(int value) {
        int low = value & 0xff;
        // Example: a timestamp whose low byte is 0xFF gives 0xFFAFA3A7; PacketReader.isValidMagic
        // recomputes the low three bytes from the high byte.
        return (((low << 8) + ((low >>> 4) + 0xa0) << 8) + ((low >>> 6) + 0xa0) << 8) + ((low >>> 5) + 0xa0);
    }

    // Writes the digest length, the digest, the payload length and the encoded payload; returns the bytes written.
    private int writeFrameBody(byte[] buff, int offset, String command) {
        String digest = PayloadCodec.Digest.digest(command);
        writeInt32(buff, offset, 32);
        int pos = offset + 4;
        // At most 32 characters are written, but the slot always takes 64 bytes, matching the
        // count of 32 written just before.
        writeChars(buff, pos, digest, 0, 32);
        pos += 64;
        writeInt32(buff, pos, command.length() * 2);
        pos += 4;
        if (command.length() > 0) {
            byte[] utf16 = NetUtil.stringToUtf16Bytes(command, 0, command.length());
            byte[] encoded = PayloadCodec.transform(utf16, command.length() * 2);
            copyBytes(buff, pos, encoded, 0, command.length() * 2);
            pos += command.length() * 2;
        }
        return pos - offset;
    }

    private void writeInt32(byte[] buff, int offset, int value) {
        buff[offset] = (byte) value;
        buff[offset + 1] = (byte) (value >>> 8);
        buff[offset + 2] = (byte) (value >>> 16);
        buff[offset + 3] = (byte) (value >>> 24);
    }

    private void writeChars(byte[] buff, int offset, String text, int from, int maxChars) {
        int remaining = Math.min(maxChars, text.length() - from);
        while (remaining-- > 0) {
            char c = text.charAt(from++);
            buff[offset++] = (byte) (c & 0xff);
            buff[offset++] = (byte) (c >>> 8);
        }
    }

    private void copyBytes(byte[] target, int targetOffset, byte[] source, int sourceOffset, int count) {
        while (count-- > 0) {
            target[targetOffset++] = source[sourceOffset++];
        }
    }

    private void ensureBufferCapacity(int length) {
        if (length > bufferCapacity) {
            bufferCapacity = (length + BUFFER_SIZE - 1) / BUFFER_SIZE * BUFFER_SIZE;
            buffer = new byte[bufferCapacity];
        }
    }

    public void stopWriter() {
        running = false;
    }

    public void enqueue(String command) {
        synchronized (queueLock) {
            if (queue == null) {
                return;
            } else {
                queue.add(command);
            }

        }
    }

    public boolean trySend(OutputStream outputStream, String command) {
        boolean sent = false;
        try {
            sent = send(outputStream, command);
        } catch (Exception ignored) {
        }
        return sent;
    }

    public boolean send(OutputStream outputStream, String command) throws IOException {
        if (outputStream == null) {
            return false;
        }
        // A frame needs 81 + 2 * length bytes (9 header, 4 count, 64 digest, 4 size, then the
        // characters), so 4 * length + 81 always fits.
        ensureBufferCapacity(command.length() * 4 + 81);
        int timestamp = (int) System.currentTimeMillis();
        writeInt32(buffer, 0, computeMagic(timestamp));
        // Placeholder, because the length is known only after the body is written; it is patched
        // in below.
        writeInt32(buffer, 4, 0);
        buffer[8] = 1;
        int bodyLength = writeFrameBody(buffer, 9, command);
        DebugLog.info(" send cmd = " + command);
        int totalLength = 9 + bodyLength;
        // The length counts everything after the magic, itself included. Example: a 10-character
        // command gives a 101-byte frame and a length of 97.
        writeInt32(buffer, 4, totalLength - 4);
        outputStream.write(buffer, 0, totalLength);
        return true;
    }

    public byte[] buildFrame(String command) {
        ensureBufferCapacity(command.length() * 4 + 81);
        int timestamp = (int) System.currentTimeMillis();
        writeInt32(buffer, 0, computeMagic(timestamp));
        writeInt32(buffer, 4, 0);
        buffer[8] = 1;
        int bodyLength = writeFrameBody(buffer, 9, command);
        writeInt32(buffer, 4, 9 + bodyLength - 4);
        // Returns the shared buffer itself, which can be longer than the frame; the frame ends 4
        // bytes past the length stored at offset 4, and the next send or buildFrame overwrites it.
        return buffer;
    }

    @Override
    public void run() {
        try {
            while (running) {
                // Takes at most one command per 300 ms wake-up, and stopWriter takes effect only
                // after the current sleep. An interrupt or other exception ends the loop, and
                // finally empties the queue and sets it to null.
                sleep(300L);
                String command;
                synchronized (queueLock) {
                    if (queue.size() <= 0)
                        continue;
                    command = queue.get(0);
                    queue.remove(0);
                }
                trySend(output, command);
            }
        } catch (Exception e) {
        } finally {
            output = null;
            synchronized (queueLock) {
                queue.clear();
                queue = null;
            }
        }
    }
}
