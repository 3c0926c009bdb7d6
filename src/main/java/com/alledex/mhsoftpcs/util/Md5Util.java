/*
 * Returns the MD5 digest of a string's bytes in the platform default charset as 32 lowercase hex
 * digits, two per byte with leading zeros kept, or null if MD5 is unavailable.
 */
package com.alledex.mhsoftpcs.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String string) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(string.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toString((array[i] & 0xf0) >> 4, 16));
                sb.append(Integer.toString(array[i] & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {

        }
        return null;

    }
}
