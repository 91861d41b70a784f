package com.milerio.util;

public class TextUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, no separators: bytes E2 00 1A give "E2001A".
     */
    public static String bytes2HexString(byte[] bytes) {
        // A null array throws here.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign bits. Byte 0xE2 is -30, and -30 >> 4 is -2.
            // Then -2 & 0x0F is 14, which prints 'E'.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
