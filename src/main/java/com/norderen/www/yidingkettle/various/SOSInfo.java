/*
 * Mutable holder for an SOS flag plus a kettle's name and id, both initially null.
 */
package com.norderen.www.yidingkettle.various;

public class SOSInfo {
    public boolean isSOS = false; // 是否开启了SOS


    public String sosKettleName;
    public String sosKettleId;

}
