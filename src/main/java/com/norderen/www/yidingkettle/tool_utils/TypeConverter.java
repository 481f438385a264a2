/*
 * Static, stateless conversions between byte arrays and text: hex strings in both directions, and
 * zero-terminated byte buffers into Java strings.
 */
package com.norderen.www.yidingkettle.tool_utils;

import java.io.UnsupportedEncodingException;

/**
 * 字节数组与字符串之间的转换
 */
public class TypeConverter {

    /**
     * 十六进制字符串转字节数组，每两个字符一个字节（"0A0B" -> {0x0A,0x0B}）；null或长度为奇数时返回空数组
     */
    public static byte[] HexString2Bytes(String hexString) {
        if (hexString == null || hexString.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed in base 16 and cast to byte, so "FF" becomes -1. A non-hex pair
            // throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 字节数组的前len个字节转为十六进制字符串，无分隔符
     */
    public static String Bytes2HexString(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // For a byte argument, %02X prints the unsigned value, so -1 shows as FF; len must not
            // exceed bytes.length.
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * 字节数组的前len个字节转为以空格分隔的十六进制字符串（调试输出用）
     */
    public static String Bytes2HexStringWithBlank(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        // trim removes the space left after the last byte.
        return sb.toString().trim();
    }

    /**
     * 以指定字符集解码字节数组，到第一个0字节为止
     */
    public static String ByteArrayToString(byte[] bytes, String charsetName) {
        int len = 0;
        // Stops at the first zero byte, as with a C string; if there is no zero byte, the whole
        // array is decoded.
        while (len < bytes.length && bytes[len] != 0) {
            len++;
        }
        try {
            return new String(bytes, 0, len, charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to the platform default charset when the named one is unsupported.
            return new String(bytes, 0, len);
        }
    }
}
