/*
 * Holds one history record of a run: how it was started, which mode it used, that mode's boil,
 * keep-warm, purify-time and temperature settings, and its timing, begin and end times as strings.
 * PullHisRecordParser fills it through the setters when reading XML and reads it through the
 * getters when writing. There destTemperature appears as the holdTemperature attribute and the two
 * flags as the words true or false. The field constructor instead takes the flags as bytes and
 * turns them into booleans.
 */
package com.norderen.www.yidingkettle.model;

public class HisRecordObject {
    /**
     * actionType is a plain byte, so any value set or parsed is kept as is, whether or not it
     * matches one of these two.
     */
    public final static byte ACTION_TYPE_IMMEDI = 1;//立即启动
    public final static byte ACTION_TYPE_TIMING = 2;//定时启动

    //数据记录时使用此格式
    public static final String DATETIME_FORMAT_STR = "yyyy-MM-dd HH:mm:ss";

    /*
     *    actionType: 启动模式（1：立即启动 2：定时启动）
     *    id:  模式ID
     *    icon:  模式图标
     *    name:  模式名称
     *    isBoil:  是否加热
     *    isKeepWarm:  是否保温
     *    purifyTime:  净水时间
     *    destTemperature:  保温温度
     *    timingTime:  定时时间
     *    beginTime:  模式开始时间
     *    endTime:  模式结束时间
     */
    private byte actionType;
    /**
     * Signed 16-bit, so the range is -32768 to 32767; it is written to XML as decimal text and
     * read back with Short.parseShort.
     */
    private short id;
    private String icon;
    private String name;
    private boolean isBoil;
    private boolean isKeepWarm;
    private byte purifyTime;
    private byte destTemperature;
    private String timingTime;
    private String beginTime;
    private String endTime;

    public HisRecordObject() {
    }

    /**
     * Parameter order differs from field order: name comes before the flags, isKeepWarm comes
     * after destTemperature, and icon comes after timingTime, so positional callers must follow
     * this list.
     */
    public HisRecordObject(byte actionType,
                           short id,
                           String name,
                           byte isBoil,
                           byte purifyTime,
                           byte destTemperature,
                           byte isKeepWarm,
                           String timingTime,
                           String icon,
                           String beginTime,
                           String endTime) {
        this.actionType = actionType;
        this.id = id;
        this.name = name;
        // Only the byte 1 counts as true; for example, 0 and 2 both give false.
        this.isBoil = (1== isBoil);
        this.purifyTime = purifyTime;
        this.destTemperature = destTemperature;
        this.isKeepWarm = (1== isKeepWarm);
        this.timingTime = timingTime;
        this.icon = icon;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    public byte getActionType() {
        return actionType;
    }

    public void setActionType(byte actionType) {
        this.actionType = actionType;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIsBoil() {
        return isBoil;
    }

    public void setIsBoil(boolean boil) {
        isBoil = boil;
    }

    public boolean getIsKeepWarm() {
        return isKeepWarm;
    }

    public void setIsKeepWarm(boolean keepWarm) {
        isKeepWarm = keepWarm;
    }

    public byte getPurifyTime() {
        return purifyTime;
    }

    public void setPurifyTime(byte purifyTime) {
        this.purifyTime = purifyTime;
    }

    public byte getDestTemperature() {
        return destTemperature;
    }

    public void setDestTemperature(byte destTemperature) {
        this.destTemperature = destTemperature;
    }

    public String getTimingTime() {
        return timingTime;
    }

    public void setTimingTime(String timingTime) {
        this.timingTime = timingTime;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
