package com.norderen.www.yidingkettle.global;

/**
 * Shared values for ports, timeouts, limits and storage names. The list managers read and write
 * their data under the XML file names defined here, so renaming one leaves data saved under the
 * old name unread. HISRECORD_MAX_COUNT caps the history list kept by HisRecordListManager.
 * The addresses, ports and URLs can be overridden by Java system properties (kettle.server.ip etc.).
 */
public class GlobalConstants {
    
    //——————端口及IP相关的常量——————
    /**
     * 热水壶对外的监听端口(Kettle Device Port)
     */
    public static final int KETTLE_DEVICE_PORT = Integer.getInteger("kettle.device.port", 7681);
    /**
     * 本应用对外的服务端口(Application Terminal Port)
     */
    public static final int APP_TERMINAL_PORT = 2003;
    /**
     * 互联网服务器IP
     */
    public static final String INTERNET_SERVER_IP = System.getProperty("kettle.server.ip", "203.0.113.28");
    /**
     * 互联网服务器端口
     */
    public static final int INTERNET_SERVER_PORT = Integer.getInteger("kettle.server.port", 5003);
    /**
     * 局域网广播地址(搜索热水壶、智能配网)
     */
    public static final String BROADCAST_IP = System.getProperty("kettle.broadcast.ip", "255.255.255.255");
    //——————端口及IP相关的常量——————
    
    
    //——————控件及逻辑相关的常量——————
    /**
     * 指令已发送后,等待以收取热水壶UDP回复信息的超时时间(以ms为单位)
     */
    public static final int CMD_RESPONSE_TIMEOUT_DEFAULT = 5500;
    /**
     * 历史闹钟记录的最大条数
     */
    public static final int HISRECORD_MAX_COUNT = 10;
    
    /**
     * 停留显示的时间(以ms为单位)
     */
    public static final long STAY_DISPLAY_TIME = 1000;
    //——————控件及逻辑相关的常量——————
    
    
    //——————配置文件相关的常量——————
    /**
     * 编码为gb18030的字符集名称
     */
    public static final String CHARSETNAME_OF_NAME = "gb18030";
    /**
     * 用户配置信息文件(Shared_Preferences)
     */
    public static final String FILE_USERINFO = "user_info";
    /**
     * 桌面路由热点列表文件(Shared_Preferences)
     */
    public static final String FILE_SSIDLIST = "ssid_list";
    /**
     * 全局配置信息文件(Shared_Preferences)
     */
    public static final String FILE_CONFIG = "config";
    /**
     * 热水壶列表文件(Xml文件)
     */
    public static final String XMLFILE_KETTLE_LIST = "kettle_list.xml";
    /**
     * 模式配置信息文件(Xml文件)
     */
    public static final String XMLFILE_MODE_INFO = "mode_info.xml";
    /**
     * 预定义模式默认信息文件(Xml文件)
     */
    public static final String XMLFILE_DEFAULT_PREDEFINE_MODE = "default_predefine_mode.xml";
    /**
     * 热水壶历史设置信息文件(Xml文件)
     */
    public static final String XMLFILE_HEATWATER_HISTORYRECORD = "heatwater_historyrecord.xml";
    /**
     * 我的用户图片文件名
     */
    public static final String MY_PHOTO_FILE_NAME = "my_photo";
    //——————配置文件相关的常量——————
    
    // ————————————
     /** 软件版本更新信息相关常量 */
     public static final String UPDATE_XMLFILE_URL = System.getProperty("kettle.update.url", "https://www.kettle-vendor.example/downloads/update_info.xml");
     public static final String WEBSITE_URL = System.getProperty("kettle.website.url", "https://www.kettle-vendor.example");
     // ————————————
}
