/*
 * Round-trips frames through PacketWriter and PacketReader over byte-array streams and checks how
 * the reader reports corrupt input. The status tells frames apart: a [RS00001] header reads as
 * STATUS_V1, a [RS00002] header as STATUS_V2, and a header with no body as STATUS_EMPTY.
 */
package com.alledex.mhsoftpcs.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PacketTest {

    private final PacketWriter writer = new PacketWriter(null);

    private static PacketReader.Packet read(byte[] frame) throws IOException {
        // A fresh reader per frame, except where two frames share one reader and one stream.
        return new PacketReader().readPacket(new ByteArrayInputStream(frame));
    }

    private byte[] sent(String command) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.send(out, command);
        return out.toByteArray();
    }

    private static void assertPacket(int status, String header, String body, PacketReader.Packet packet) {
        assertEquals(status, packet.status);
        assertEquals(header, packet.header);
        assertEquals(body, packet.body);
    }

    @Test
    public void sentAndBuiltFramesReadBack() throws IOException {
        assertPacket(PacketReader.STATUS_V1, "[RS00001]", "login,uclass01,0,UserPCS,false",
                read(sent("[RS00001]login,uclass01,0,UserPCS,false")));
        assertPacket(PacketReader.STATUS_V2, "[RS00002]", "touch,120,300", read(sent("[RS00002]touch,120,300")));
        assertPacket(PacketReader.STATUS_EMPTY, "[XX00009]", "", read(sent("[XX00009]")));

        // Two frames on one stream, the second longer than the reader's first buffer.
        String longBody = new String(new char[300]).replace('\0', 'x');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.send(out, "[RS00001]a");
        writer.send(out, "[RS00001]" + longBody);
        PacketReader reader = new PacketReader();
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals("a", reader.readPacket(in).body);
        assertEquals(longBody, reader.readPacket(in).body);

        byte[] built = writer.buildFrame("[RS00001]touch,1,2");
        assertPacket(PacketReader.STATUS_V1, "[RS00001]", "touch,1,2", read(built));
        // Past the time-based check value, buildFrame's buffer starts with the frame that send writes.
        byte[] frame = sent("[RS00001]touch,1,2");
        // Only as many bytes as send wrote are compared, from index 4 on, because the leading
        // check value changes between calls.
        assertArrayEquals(Arrays.copyOfRange(frame, 4, frame.length),
                Arrays.copyOfRange(writer.buildFrame("[RS00001]touch,1,2"), 4, frame.length));
    }

    @Test
    public void brokenFramesAreReported() throws IOException {
        // Each case corrupts one field of a valid frame: the check value, the length at bytes 4 to
        // 7, the type at byte 8, or the frame's end.
        byte[] frame = sent("[RS00001]login");

        byte[] wrongCheck = frame.clone();
        // Flipping the low bit of the first check byte is enough for the check to fail.
        wrongCheck[0] ^= 1;
        assertEquals(PacketReader.STATUS_ERROR, read(wrongCheck).status);

        byte[] shortLength = frame.clone();
        // A length of 4, stored little-endian, is shorter than the frame it heads and is reported
        // as an error.
        shortLength[4] = 4;
        shortLength[5] = shortLength[6] = shortLength[7] = 0;
        assertEquals(PacketReader.STATUS_ERROR, read(shortLength).status);

        byte[] otherType = frame.clone();
        // An unknown type at byte 8 is not an error: the reader returns STATUS_EMPTY with no
        // header and no body.
        otherType[8] = 2;
        assertPacket(PacketReader.STATUS_EMPTY, null, null, read(otherType));

        // A frame cut short by one byte and an empty stream both end in STATUS_ERROR rather than
        // an exception.
        assertEquals(PacketReader.STATUS_ERROR, read(Arrays.copyOf(frame, frame.length - 1)).status);
        assertEquals(PacketReader.STATUS_ERROR, read(new byte[0]).status);
    }
}
