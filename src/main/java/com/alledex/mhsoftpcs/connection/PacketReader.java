/*
 * Reads one framed packet at a time from a stream and turns it into a Packet with a status, a
 * 9-character header and the text after it. readPacket checks a four-byte magic whose low three
 * bytes depend on its high byte and reads a length. It pulls the rest of the frame into a reusable
 * buffer and passes it to decodePacket, which skips a length-prefixed block of 2-byte characters
 * and decodes the following sized block into text through PayloadCodec. The buffer and
 * payloadLength carry over between calls and are not synchronized.
 */
package com.alledex.mhsoftpcs.connection;

import com.alledex.mhsoftpcs.connection.codec.PayloadCodec;
import com.alledex.mhsoftpcs.util.DebugLog;
import com.alledex.mhsoftpcs.util.NetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PacketReader {
    /**
     * Status values a Packet carries: ERROR for a malformed frame, EMPTY for an unknown first
     * payload byte or an unknown text prefix, and V1 or V2 for the two recognised prefixes.
     */
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_EMPTY = 0;
    public static final int STATUS_V1 = 1;
    public static final int STATUS_V2 = 2;
    public static final int CODE_57 = 57;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;
    public static final int CODE_2000 = 2000;
    private static final int BUFFER_SIZE = 256;
    private static final int PREFIX_LENGTH = 9;
    private int bufferCapacity = BUFFER_SIZE;
    private byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * Bytes of buffer that belong to the current packet; decodePacket is bounded by this, not
     * buffer.length, because bytes past it can remain from an earlier, longer packet.
     */
    private int payloadLength = 0;

    private int readFully(InputStream inputStream, byte[] byteArray, int offset, int remaining) throws IOException {
        int result = 0;
        while (remaining > 0) {
            int count = inputStream.read(byteArray, offset + result, remaining);
            if (count <= 0) {
                return -1;
            }
            result += count;
            remaining -= count;
        }
        return result;
    }

    private Packet parseFrame(String msg) {
        if (msg == null || msg.length() < PREFIX_LENGTH) {
            return new Packet(STATUS_ERROR);
        }
        Packet packet = new Packet();
        int status = STATUS_EMPTY;
        packet.header = msg.substring(0, PREFIX_LENGTH);
        packet.body = msg.substring(PREFIX_LENGTH);
        if (msg.startsWith("[RS00001]")) {
            status = STATUS_V1;
        } else if (msg.startsWith("[RS00002]")) {
            status = STATUS_V2;
        }
        packet.status = status;
        return packet;
    }

    private Packet decodePacket(byte[] byteArray, int index) {
        // Trace for a 10-character command framed by PacketWriter: payloadLength is 93, index 1
        // holds 32, so the 64-byte character block ends at 69; the size read there is 20 and the
        // text fills 73 to 93.
        int limit = Math.min(byteArray.length, payloadLength);
        if (index < 0 || index > limit - 4) {
            return new Packet(STATUS_ERROR);
        }
        int charCount = readIntAt(byteArray, index);
        int pos = index + 4;
        if (charCount > 0) {
            // Compared by division so a huge count cannot overflow charCount * 2; a negative count
            // skips nothing.
            if (charCount > (limit - pos) / 2) {
                return new Packet(STATUS_ERROR);
            }
            pos += charCount * 2;
        }
        if (pos > limit - 4) {
            return new Packet(STATUS_ERROR);
        }
        int encryptedSize = readIntAt(byteArray, pos);
        pos += 4;
        DebugLog.info("  data size : " + encryptedSize);
        String msg;
        // A negative size passes this check but leaves msg null below, which parseFrame turns into
        // an ERROR packet.
        if (encryptedSize > limit - pos) {
            return new Packet(STATUS_ERROR);
        }
        if (encryptedSize > 0) {
            DebugLog.info("  encrypted msg : \"" + NetUtil.bytesToHex(byteArray, pos, encryptedSize) + "\"");
            msg = PayloadCodec.toText(byteArray, pos, encryptedSize);
        } else {
            msg = null;
        }
        DebugLog.info("  cmd msg : \"" + msg + "\"");
        return parseFrame(msg);
    }

    // The low three bytes must be derived from the high byte.
    private boolean isValidMagic(int magic) {
        int hi = (0xff000000 & magic) >>> 24;
        // Example: high byte 0x12 needs 0x12A1A0A0. Must stay identical to
        // PacketWriter.computeMagic.
        int expected = ((((hi << 8) + ((hi >>> 4) + 0xa0) << 8) + ((hi >>> 6) + 0xa0) << 8) + ((hi >>> 5) + 0xa0));
        return magic == expected;
    }

    private int readInt32(InputStream inputStream) throws IOException {
        // Assembles four bytes low byte first, the order PacketWriter.writeInt32 uses; at end of
        // stream read() gives -1, which is added in as is.
        return inputStream.read() + (inputStream.read() << 8) + (inputStream.read() << 16) + (inputStream.read() << 24);
    }

    private int readIntAt(byte[] buff, int offset) {
        return (buff[offset] & 0xff) + ((buff[offset + 1] & 0xff) << 8) + ((buff[offset + 2] & 0xff) << 16) + ((buff[offset + 3] & 0xff) << 24);
    }

    private void ensureCapacity(int length) {
        if (length > bufferCapacity) {
            // Rounds up to a multiple of BUFFER_SIZE, and copyOf keeps the bytes already read.
            // Example: 600 becomes 768.
            bufferCapacity = (length + BUFFER_SIZE - 1) / BUFFER_SIZE * BUFFER_SIZE;
            buffer = Arrays.copyOf(buffer, bufferCapacity);
        }
    }

    // Grows the buffer only as payload bytes actually arrive.
    private int readPayload(InputStream inputStream, int size) throws IOException {
        int filled = 0;
        while (filled < size) {
            // Each round at least doubles what has been read, by at least BUFFER_SIZE, capped at
            // size; long arithmetic keeps 2 * filled from overflowing. Example: size 1000 reads up
            // to 256, then 512, then 1000.
            int target = (int) Math.min((long) size, Math.max(2L * filled, (long) filled + BUFFER_SIZE));
            ensureCapacity(target);
            if (readFully(inputStream, buffer, filled, target - filled) < 0) {
                return -1;
            }
            filled = target;
        }
        return filled;
    }

    public Packet readPacket(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return new Packet(STATUS_ERROR);
        }
        int magic = readInt32(inputStream);
        if (!isValidMagic(magic)) {
            return new Packet(STATUS_ERROR);
        }
        int length = readInt32(inputStream);
        // The length counts its own four bytes, so a value up to 4 leaves no payload.
        if (length <= 4) {
            return new Packet(STATUS_ERROR);
        }
        int payloadSize = length - 4;
        payloadLength = 0;
        if (readPayload(inputStream, payloadSize) < 0) {
            return new Packet(STATUS_ERROR);
        }
        payloadLength = payloadSize;
        // The first payload byte is the one PacketWriter sets to 1; any other value gives an EMPTY
        // packet, which RsConnection skips.
        if (buffer[0] != 1) {
            return new Packet(STATUS_EMPTY);
        }
        return decodePacket(buffer, 1);
    }

    public void release() {
        buffer = null;
    }

    public class Packet {
        public int status = STATUS_ERROR;
        public String header = null;
        public String body = null;

        public Packet() {
        }

        public Packet(int status) {
            this.status = status;
            header = null;
            body = null;
        }

        public Packet(int status, String header, String body) {
            this.status = status;
            this.header = header;
            this.body = body;
        }
    }
}
