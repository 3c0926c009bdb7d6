/*
 * Turns frame payload bytes into command text and back with a repeating-key XOR, and hashes
 * commands to MD5 hex through Md5Util. Encoding and decoding share one private loop, so both
 * directions give arrays as long as their input.
 */
package com.alledex.mhsoftpcs.connection.codec;

import com.alledex.mhsoftpcs.util.Md5Util;
import com.alledex.mhsoftpcs.util.NetUtil;

/**
 * The frame's payload encoding: each UTF-16LE byte is XORed with a key that cycles over KEY, so
 * the encoded text keeps its length and the same transform decodes it.
 */
public class PayloadCodec {

    private static final byte[] KEY = {(byte) 0x5a, (byte) 0xc3, (byte) 0x96, (byte) 0x3c};

    /**
     * Encodes the first length bytes of utf16 into a new array of that length.
     */
    public static byte[] transform(byte[] utf16, int length) {
        return transform(utf16, 0, length);
    }

    /**
     * Decodes size encoded bytes from offset back into the command text.
     */
    public static String toText(byte[] bytes, int offset, int size) {
        // size / 2 turns the byte count into a count of UTF-16 characters, two bytes each, so 18
        // encoded bytes give 9 characters.
        return NetUtil.bytesToUtf16String(transform(bytes, offset, size), 0, size / 2);
    }

    private static byte[] transform(byte[] source, int offset, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            // i % KEY.length restarts the key every four bytes, so index 4 uses the same key byte
            // as index 0. XOR with the same key byte twice restores the input.
            result[i] = (byte) (source[offset + i] ^ KEY[i % KEY.length]);
        }
        return result;
    }

    public static class Digest {

        /**
         * The 32-character lowercase MD5 hex of the command that every frame carries.
         */
        public static String digest(String command) {
            return Md5Util.md5(command);
        }
    }
}
