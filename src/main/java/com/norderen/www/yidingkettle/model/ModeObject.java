/*
 * Describes one kettle mode: its kind (custom, predefined or shortcut), its id, its Chinese and
 * English names, its boil, keep-warm, purify-time and target-temperature settings as bytes, and
 * its icon name. Which name field is used depends on type. Predefined modes hold both names and
 * pick one through MyApplication's isZh(), while every other type reads and writes only name_cn.
 * PullModeParser sets the two names directly when reading XML, while the constructor routes its
 * single name through setNameByCurSysLanguage.
 */
package com.norderen.www.yidingkettle.model;

import com.norderen.www.yidingkettle.MyApplication;

public class ModeObject {
    public static final String CUSTOM_ICON_NAME = "custom.png";

    public static final int MODE_TYPE_CUSTOM = 1;    //自定义模式
    public static final int MODE_TYPE_PREDEFINE = 2; //预定义模式
    public static final int MODE_TYPE_SHORTCUT = 3; //快捷模式

    public static final short MODE_ID_INVALID = 0x00;    //无效模式
    public static final short MODE_ID_BOIL = 0x01;       //煮开水模式
    public static final short MODE_ID_KEEP = 0x02;       //保温模式
    public static final short MODE_ID_OTHER = 0x03;      //其他模式

    /**
     * As a signed short, 0xFF00 is -256, which is also the text String.valueOf writes to XML for
     * it and Short.parseShort reads back.
     */
    public static final short CUSTOM_MODE_ID_START = (short) 0xFF00; //自定义模式起始ID值

    private byte type;                  //该模式的类别 自定义 或 预定义
    private short id;                   //该模式的 id 即索引值

    /**
     * Both names start empty rather than null, but setNameCn and setNameEn store whatever they
     * get, including null.
     */
    private String name_cn = "";        //中文名称
    private String name_en = "";        //英文名称

    private byte isBoil;                //该模式 是否加热
    private byte purifyTime;            //该模式 净化时间
    private byte destTemperature;       //目标温度
    private byte isKeepWarm;            //该模式 是否需要保温
    private String icon;                //模式的图标名

    //--------------------------------------------------------------------------------------------------
    //构造方法
    //--------------------------------------------------------------------------------------------------
    public ModeObject() {
    }

    public ModeObject(byte type,
                      short id,
                      String name,
                      byte is_boil,
                      byte purify_time,
                      byte dest_temperature,
                      byte is_keep_warm,
                      String icon_name) {
        // type must be assigned before setNameByCurSysLanguage runs, because that call uses type
        // to decide which name field gets the value. With type still 0, a predefined mode's name
        // would land in name_cn.
        this.type = type;
        this.id = id;
        setNameByCurSysLanguage(name);
        this.isBoil = is_boil;
        this.purifyTime = purify_time;
        this.destTemperature = dest_temperature;
        this.isKeepWarm = is_keep_warm;
        this.icon = icon_name;
    }

    //--------------------------------------------------------------------------------------------------
    //方法函数
    //--------------------------------------------------------------------------------------------------
    @Override
    public ModeObject clone() {
        // Copies each field into a fresh instance without calling super.clone, so no Cloneable is
        // needed. The fields are primitives or immutable Strings, so the copy shares no changeable
        // state.
        ModeObject tmp = new ModeObject();
        tmp.type = this.type;
        tmp.id = this.id;
        tmp.name_cn = this.name_cn;
        tmp.name_en = this.name_en;
        tmp.isBoil = this.isBoil;
        tmp.purifyTime = this.purifyTime;
        tmp.destTemperature = this.destTemperature;
        tmp.isKeepWarm = this.isKeepWarm;
        tmp.icon = this.icon;
        return tmp;
    }

    //--------------------------------------------------------------------------------------------------
    //访问函数
    //--------------------------------------------------------------------------------------------------
    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public String getNameCn() {
        return name_cn;
    }

    public void setNameCn(String name) {
        this.name_cn = name;
    }

    public String getNameEn() {
        return name_en;
    }

    public void setNameEn(String name) {
        this.name_en = name;
    }

    public String getNameByCurSysLanguage() {
        // Example: a predefined mode with name_cn set and name_en empty returns the empty name_en
        // when isZh() is false; a custom mode returns name_cn either way.
        return (MODE_TYPE_PREDEFINE == type) ?
                (MyApplication.getMyApp().isZh() ? name_cn : name_en) :
                name_cn;
    }

    //依据系统语言 设置相应的字符串
    public void setNameByCurSysLanguage(String name) {
        if (MODE_TYPE_PREDEFINE == type) {
            if (MyApplication.getMyApp().isZh()) {
                name_cn = name;
            } else {
                name_en = name;
            }
        } else {
            name_cn = name;
        }
    }

    public byte getDestTemperature() {
        return destTemperature;
    }

    public void setDestTemperature(byte dest_temperature) {
        this.destTemperature = dest_temperature;
    }

    public byte getIsKeepWarm() {
        return isKeepWarm;
    }

    public void setIsKeepWarm(byte is_keep_warm) {
        this.isKeepWarm = is_keep_warm;
    }

    public byte getIsBoil() {
        return isBoil;
    }

    public void setIsBoil(byte is_boil) {
        this.isBoil = is_boil;
    }

    public byte getPurifyTime() {
        return purifyTime;
    }

    public void setPurifyTime(byte purify_time) {
        this.purifyTime = purify_time;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon_name) {
        this.icon = icon_name;
    }
}
