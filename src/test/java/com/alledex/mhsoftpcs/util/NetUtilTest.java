/*
 * Exercises NetUtil's UTF-16 byte conversions with their offset and length clipping, and its
 * character scanning. It also covers loopback port probing and lookup of an unresolvable host, and
 * checks Md5Util against standard MD5 test vectors.
 */
package com.alledex.mhsoftpcs.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;

public class NetUtilTest {

    @Test
    public void utf16ConversionsGoBothWays() {
        assertArrayEquals(new byte[] {0x41, 0, 0x42, 0}, NetUtil.stringToUtf16Bytes("AB", 0, 2));
        // From index 1, a length of 10 is clipped to the two remaining chars. Each char becomes
        // two little-endian bytes, so U+D55C gives 0x5c, 0xd5.
        byte[] clipped = NetUtil.stringToUtf16Bytes("x\uD55CB", 1, 10);
        assertArrayEquals(new byte[] {0x5c, (byte) 0xd5, 0x42, 0}, clipped);
        // A start index at the end of the string gives null, not an empty array.
        assertNull(NetUtil.stringToUtf16Bytes("AB", 2, 1));
        assertEquals("\uD55CB", NetUtil.bytesToUtf16String(clipped, 0, 2));
        // The offset counts bytes but the length counts chars: bytes 2 and 3 decode to the one
        // char B.
        assertEquals("B", NetUtil.bytesToUtf16String(clipped, 2, 1));
        // Bytes from index 1 to 3 become lowercase hex, two digits each, so the zero byte shows as
        // 00.
        assertEquals("3f00a1", NetUtil.bytesToHex(new byte[] {0x11, 0x3f, 0, (byte) 0xa1}, 1, 3));
    }

    @Test
    public void textScanningStopsAtTheCharacter() {
        assertEquals("key", NetUtil.readUntilChar("key=val", 0, '='));
        assertEquals("val", NetUtil.readUntilChar("key=val", 4, '='));
        assertEquals(2, NetUtil.indexAfterChar("a:b", 0, ':'));
        assertEquals(3, NetUtil.indexAfterChar("a:b", 2, ':'));
        // When the character is missing, the result is the string's length (3 here), or the start
        // itself if that is already past the end.
        assertEquals(5, NetUtil.indexAfterChar("a:b", 5, ':'));
    }

    @Test
    public void portsAreProbedOnLoopback() throws Exception {
        try (ServerSocket server = new ServerSocket(10290, 1, InetAddress.getLoopbackAddress())) {
            assertTrue(NetUtil.isPortOpen("127.0.0.1", 10290));
            int free = NetUtil.findFreePort("127.0.0.1");
            // With 10290 taken, the test expects the next free port above it, below 10300.
            assertTrue(free > 10290 && free < 10300);
            assertFalse(NetUtil.isPortOpen("127.0.0.1", free));
        }
    }

    @Test
    public void unknownHostsResolveToNoAddresses() {
        assertEquals(0, NetUtil.resolveIpv4Addresses("no-such-host.invalid").length);
        assertEquals(0, NetUtil.resolveIpv6Addresses("no-such-host.invalid").length);
    }

    @Test
    public void md5GivesTheKnownDigest() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5(""));
    }
}
