/*
 * Static helpers with no shared state: formatting the current time, finding a drawable resource by
 * file name through reflection, and converting IPv4 addresses between bytes and dotted text.
 */
package com.norderen.www.yidingkettle.tool_utils;

import com.norderen.www.yidingkettle.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具函数
 */
public class ToolUtils {

    /**
     * 按指定格式取当前时间字符串，如"yyyy-MM-dd HH:mm:ss"
     */
    public static String getCurDatetimeStr(String pattern) {
        // A new formatter is built on every call, so callers share nothing between calls; an
        // invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * 根据图标文件名(如"lv_cha.png")取drawable资源ID，找不到时返回自定义模式的图标
     */
    public static int getDrawableIdByFileName(String fileName) {
        if (fileName != null) {
            // Strips any directory part and the last extension, so "icons/lv_cha.png" looks up the
            // field lv_cha in R.drawable.
            String name = fileName.substring(fileName.lastIndexOf('/') + 1);
            if (name.contains(".")) {
                name = name.substring(0, name.lastIndexOf('.'));
            }
            try {
                return R.drawable.class.getField(name).getInt(null);
            } catch (Exception e) {
                // 未知的图标名，使用默认图标
            }
        }
        return R.drawable.custom;
    }

    /**
     * 4字节IP地址转点分十进制字符串
     */
    public static String IpAddress_ByteArrayToString(byte[] ipAddress) {
        // Masking with 0xFF prints each byte as 0..255 instead of a negative number; the array
        // must hold at least four elements.
        return String.format(Locale.US, "%d.%d.%d.%d", 0xFF & ipAddress[0], 0xFF & ipAddress[1],
                0xFF & ipAddress[2], 0xFF & ipAddress[3]);
    }

    /**
     * 点分十进制字符串转4字节IP地址，无法解析时返回全0
     */
    public static byte[] IpAddress_StringToByteArray(String ipAddress) {
        byte[] ip = new byte[4];
        if (ipAddress != null) {
            String[] parts = ipAddress.split("\\.");
            for (int i = 0; i < 4 && i < parts.length; i++) {
                try {
                    // Parts after the fourth are ignored and missing ones stay 0. Values over 255
                    // wrap through the byte cast, so 300 becomes 44.
                    ip[i] = (byte) Integer.parseInt(parts[i].trim());
                } catch (NumberFormatException e) {
                    return new byte[4];
                }
            }
        }
        return ip;
    }
}
