/*
 * Plain holder for one kettle's settings, with no checks in any setter. PullKettleParser fills it
 * from the kettle_list XML and writes it back there, one attribute per field.
 */
package com.norderen.www.yidingkettle.model;

public class KettleObject {

    private boolean mActivate;//该电热水壶是否激活
    /**
     * PullKettleParser sets this to 0x01 when the kettle_version attribute is missing; otherwise
     * it is the byte parsed from the attribute.
     */
    private byte mKettleVersion;//电热水壶的版本标识
    private String mName;//电热水壶名称
    private String mAppName;//由APP命名的别名
    /**
     * Parsed as an empty string rather than null when the SSID attribute is absent.
     */
    private String mSSID;//电热水壶WiFi名称
    private String mId;//电热水壶ID
    private String mIpAddress;//电热水壶ipAddress
    private String mPassword;//电热水壶WiFi加密密码

    public boolean isActivate() {
        return mActivate;
    }

    public void setActivate(boolean activate) {
        mActivate = activate;
    }

    public byte getKettleVersion() {
        return mKettleVersion;
    }

    public void setKettleVersion(byte kettle_version) {
        mKettleVersion = kettle_version;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getAppName(){
    	return mAppName;
    }
    
    public void setAppName(String app_name){
    	mAppName = app_name;
    }
    
    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String SSID) {
        mSSID = SSID;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Accessors for mIpAddress; in XML the value is the ip attribute.
     */
    public String getIp() {
        return mIpAddress;
    }

    public void setIp(String ip) {
        mIpAddress = ip;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
    
}
