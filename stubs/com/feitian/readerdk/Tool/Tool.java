/*
 * Stand-in for the hex helpers of a Bluetooth smart-card reader SDK (a device SDK not
 * served here): APDU text to bytes and bytes to upper-case hex, done for real.
 */
package com.feitian.readerdk.Tool;

public class Tool {

    /** "BCC0000008" gives {BC, C0, 00, 00, 08}; case is ignored, a trailing odd digit is dropped. */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null)
            return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Not hex: " + hex);
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /** Upper-case hex of the first len bytes, no separator: {0x90, 0x00} gives "9000". */
    public static String byte2HexStr(byte[] bytes, int len) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(len, bytes.length); i++)
            text.append(String.format("%02X", bytes[i] & 0xFF));
        return text.toString();
    }
}
