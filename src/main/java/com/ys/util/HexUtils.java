/*
 * Turns bytes into lowercase hex, two digits per byte, high nibble first; the 0xf mask undoes sign
 * extension, so (byte)0xAB gives ab.
 */
package com.ys.util;

public class HexUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String cvtHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }
}
