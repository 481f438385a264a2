/*
 * Converts dp to pixels by screen density, adding 0.5 to round: 3 dp at density 1.5 gives 5 px.
 */
package com.norderen.www.yidingkettle.tool_utils;

import android.content.Context;

/**
 * dp与像素的换算
 */
public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
