/*
 * Static helpers for address lookups over NetworkInterface and InetAddress, simple TCP probes that
 * open and close a Socket, scans of strings up to a given character, and conversion between
 * strings, little-endian UTF-16 bytes and lowercase hex. None of the methods keep state between
 * calls.
 */
package com.alledex.mhsoftpcs.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetUtil {

    /**
     * Family values getLocalIp accepts.
     */
    public static final int IPV4_FAMILY = 1;

    public static final int IPV6_FAMILY = 2;

    private static final boolean ENABLED = true;

    //从position跳到指定字符之后的一位
    public static int indexAfterChar(String string, int position, int character) {
        // Example: ("a,b", 0, ',') returns 2, the index after the comma; with no match, the result
        // is the string length.
        int len = string.length();
        int start = position;
        int ch;
        while (start < len) {
            ch = string.charAt(start++);
            if (ch == character) {
                break;

            }

        }

        return start;
    }

    /**
     * Returns the first non-loopback address of the requested family, in interface enumeration
     * order. Any other family value, no match, or a SocketException gives null.
     */
    public static String getLocalIp(int family) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    // break leaves only the switch, so an address of the other family moves the
                    // search on to the next address.
                    switch (family) {
                        case IPV4_FAMILY:
                            if (address instanceof Inet4Address) {
                                return address.getHostAddress();
                            }
                            break;

                        case IPV6_FAMILY:
                            if (address instanceof Inet6Address) {
                                return address.getHostAddress();
                            }
                            break;

                    }

                }

            }


        } catch (SocketException e) {

        }
        return null;
    }

    public static String getLocalAddressFor(String hostname) {
        try {
            // Connects to port 80 only to learn which local address the system picks for that
            // route, then closes. Returns null if the connection fails.
            try (Socket socket = new Socket(hostname, 80)) {
                // InetAddress.toString puts a "/" before the address; removing it leaves the bare
                // address text.
                return socket.getLocalAddress().toString().replace("/", "");
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Reads 2 * charCount bytes from index, low byte first.
     * Example: 0x41, 0x00 gives "A".
     */
    public static String bytesToUtf16String(byte[] array, int index, int charCount) {
        StringBuffer buffer = new StringBuffer();
        int length = charCount;
        int i = index;
        while (length-- > 0) {
            char c1 = (char) ((array[i++] & 255) + ((array[i++] & 255) << 8));
            buffer.append(c1);
        }
        return buffer.toString();
    }

    //list存对应解析出来的ipaddress的字符串
    public static ArrayList<String> collectLocalAddresses(ArrayList<String> list) throws SocketException {

        // Adds every address, loopback included, to the given list and returns that same list; a
        // SocketException reaches the caller.
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress address = inetAddresses.nextElement();
                list.add(address.getHostAddress());
            }
        }
        return list;

    }

    /**
     * Check if a port is open.
     */
    public static boolean isPortOpen(final String ip, final int port) {
        boolean flag = false;
        try {
            // Uses the default connect with no timeout, so an unreachable host can block until the
            // system gives up; the result is true only when the connection succeeds.
            new Socket(ip, port).close();
            flag = true;
        } catch (Exception e) {
        }
        return flag;
    }

    /*
    * 从from读取到指定字符为止，类似于indexAfterChar
    * */
    public static String readUntilChar(String string, int from, int to) {
        // Example: ("a,b", 0, ',') returns "a"; the stop character is left out, and with no match
        // the rest of the string is returned.
        StringBuilder result = new StringBuilder();
        int index = from;
        int length = string.length();
        char ch;
        while (index < length) {
            if ((ch = string.charAt(index++)) == to) break;
            result.append(ch);
        }
        return result.toString();
    }


    public static String bytesToHex(byte[] bytes, int offset, int length) {
        StringBuilder builder = new StringBuilder();
        int i = offset;
        int count = length;
        while (count-- > 0) {
            int h = (bytes[i] & 0xff) >>> 4;
            // Adds 48 for values 0 to 9 and 87 (97 - 10) for 10 to 15, giving lowercase ASCII.
            // Example: 0xAB gives "ab".
            builder.append((char) (h >= 10 ? h - 10 + 97 : h + 48));
            h = bytes[i++] & 15;
            builder.append((char) (h >= 10 ? h - 10 + 97 : h + 48));
        }
        return builder.toString();
    }


    /**
     * Returns the host address strings of the IPv4 addresses the lookup gives, in lookup order;
     * none when the name does not resolve.
     */
    public static String[] resolveIpv4Addresses(String hostname) {
        InetAddress[] addresses = new InetAddress[0];
        try {
            // getAllByName can return IPv6 addresses as well, hence the instanceof filter below.
            addresses = Inet4Address.getAllByName(hostname);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        ArrayList<String> result = new ArrayList<>();
        for (int index = 0; index <  addresses.length; index++) {
            if (addresses[index] instanceof Inet4Address) {
                result.add(addresses[index].getHostAddress());
            }
        }
        return  result.toArray(new String[0]);
    }

    public static byte[] stringToUtf16Bytes(String string, int from, int to) {
        // to is a count of characters, not an end index, and is cut to the characters left after
        // from. Example: ("AB", 0, 5) gives 41 00 42 00; when no characters are left, the result
        // is null, not an empty array.
        to = Math.min(to, string.length() - from);
        if (to <= 0) return null;
        byte[] bytes = new byte[to * 2];
        int i = 0;
        int count = to;
        while (count-- > 0) {
            char c1 = string.charAt(from++);
            bytes[i++] = (byte) (c1 & 0xff);
            bytes[i++] = (byte) (c1 >>> 8);
        }
        return bytes;
    }


    public static String[] resolveIpv6Addresses(String hostname) {
        InetAddress[] addresses = new InetAddress[0];

        try {
            // Works like resolveIpv4Addresses but keeps IPv6 results and also catches
            // SecurityException; any failure gives an empty array.
            addresses = Inet6Address.getAllByName(hostname);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        ArrayList<String> result = new ArrayList<>();
        for (int index = 0; index <  addresses.length; ++index) {
            if (addresses[index] instanceof Inet6Address) {
                result.add(addresses[index].getHostAddress());
            }
        }
        return  result.toArray(new String[0]);
    }


    public static int findFreePort(final String ip) {
        // Tries ports 10290 to 10299 and returns the first one where no connection succeeds; 0
        // means all ten accepted. Each probe can block as isPortOpen does.
        for (int i = 10290; i < 10300; i++) {
            if (!isPortOpen(ip, i)) {
                return i;
            }
        }
        return 0;
    }

}
