/*
 * Keeps predefined and custom modes in two separate public lists that callers fill directly.
 */
package com.norderen.www.yidingkettle.model;

import java.util.ArrayList;
import java.util.List;

public class ModeGroup {
    public List<ModeObject> predefineModeList = new ArrayList<>();      //预定义模式
    public List<ModeObject> customModeList = new ArrayList<>();         //自定义模式

    public boolean isEmpty() {
        if (predefineModeList.isEmpty() && customModeList.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * Empties both lists in place, so any holder of the same list references sees them emptied.
     */
    public void clear() {
        predefineModeList.clear();
        customModeList.clear();
    }
}
