/*
 * Writes debug text to logcat under the tag "kettle", but only while the application's
 * DebugOutSwitch field equals 0xff.
 */
package com.norderen.www.yidingkettle.debug;

import android.util.Log;

import com.norderen.www.yidingkettle.MyApplication;

/**
 * 调试信息输出类
 */
public class DebugOut {
    public static String TAG = "kettle";

    /**
     * 根据控制开关确定：是否在控制台打印当前调试输出的数据
     */
    public static void Out(String content) {
        if (0xff == MyApplication.getMyApp().DebugOutSwitch)
            Log.d(TAG, content);
    }
}
