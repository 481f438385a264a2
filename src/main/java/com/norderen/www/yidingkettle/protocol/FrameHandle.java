/*
 * Declares the Java side of the kettle communication protocol. A static initializer loads the
 * native frame library, and native methods then turn command objects into byte frames
 * (PackageCmd_*) or parse received frames into objects passed in by the caller (ExtractAck_*,
 * Report_*). The nested classes are plain mutable holders whose fields mirror protocol fields,
 * with array sizes fixed by the length constants. A caller can read a frame's protocol id and
 * command code first and use them to choose between an extract function and its _New variant. Two
 * static lookups turn status and event codes into localized display strings taken from the
 * application's resources.
 */
package com.norderen.www.yidingkettle.protocol;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;

//******************************************************************************************************************************************
//* FILENAME         : FrameHandle.java
//* FUNCTION         : 定义 智能热水壶通信协议 相关类型
//*                    提供打包、拆解协议帧的接口, 与native层的 libframehandle_jni.so 进行通信
//******************************************************************************************************************************************
public class FrameHandle
{
    /**
     * Runs once, when the class is initialized, so the library is loaded before any native method
     * here can be called; if System.loadLibrary cannot find it, it throws UnsatisfiedLinkError and
     * class initialization fails.
     */
    static
    {
        System.loadLibrary("framehandle_jni");
        // The response sequence is the request sequence with its four bytes in reverse order: 11
        // 22 33 44 is answered by 44 33 22 11.
        SEARCH_REQUEST_SEQUENCE = new byte[]{0x11, 0x22, 0x33, 0x44};
        SEARCH_RESPONSE_SEQUENCE = new byte[]{0x44, 0x33, 0x22, 0x11};
    }

    //搜索热水壶时的请求序列与应答序列
    public static final byte[] SEARCH_REQUEST_SEQUENCE;
    public static final byte[] SEARCH_RESPONSE_SEQUENCE;

    /////////////////// 定义协议各个字段的长度 //////////////////
    public static final  int APP_USERNAME_LENGTH                                    = 6;    //APP登陆APP云帐号的用户名
    /**
     * The AppUid array in CmdHead is allocated with this length.
     */
    public static final  int APP_UID_LENGTH                                         = 6;    //APP用户UID号

    /**
     * CmdHead, KettleIdAndIp and AckProductInfo each allocate five bytes for the kettle ID.
     */
    public static final int KETTLE_ID_LENGTH                                        = 5;    //热水壶ID号长度

    /**
     * CmdHead, CmdRegisterConnection and CmdModifyCommPassword all allocate their password arrays
     * with this length.
     */
    public static final int COMM_PASSWORD_LENGTH                                    = 6;    //通信密码长度

    /**
     * Only 12 bytes of a mode name are meaningful under protocol 1, but every ModeName array below
     * is allocated with the 48-byte NEW size so one object can serve either protocol.
     * ModeNameActualLen records how many bytes are actually used.
     */
    public static final int MODE_NAME_LEN_MAX_V1                                    = 12;    //模式名最大长度
    public static final int MODE_NAME_LEN_MAX_NEW                                   = 48;    //模式名最大长度

    public static final int PACKAGE_DATAFIELD_LEN_MAX                               = 256;    //协议 数据域 的最大长度

    /**
     * Four bytes, one per octet of an IPv4 address, as used by KettleIdAndIp.
     */
    public static final int IP_ADDRESS_LENGTH                                       = 4;      //IP地址长度

    /////////////////// 定义通信协议帧相关 //////////////////

    //  打包接口1. 设备在sta下，用通用协议搜索所有连同一个sta的热水壶
    public static native byte[] PackageCmd_SearchKettle (byte[] search_request_sequence);
    //  解包接口1. 设备在sta下，用通用协议搜索所有连同一个sta的，获取热水壶
    public static native boolean ExtractAck_SearchKettle(byte[] byte_frame, short frame_len, byte[] pMatchRequestSequence, byte[] pKettleIpAddr);

    //  打包接口2. 读取热水壶产品信息
    public static native byte[] PackageCmd_ReadProductData (CmdHead pCmdHead);
    //  解包接口2. 读取热水壶产品信息
    public static native boolean ExtractAck_ReadProductData(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus, AckProductInfo pCmdData);

    //  打包接口3. App与KettleID 建立连接, 把AppUID与KettleID绑定
    public static native byte[] PackageCmd_RegisterConnection (CmdHead pCmdHead, CmdRegisterConnection pCmdData);
    //  解包接口3. App与KettleID 建立连接, 把AppUID与KettleID绑定
    public static native boolean ExtractAck_RegisterConnection(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus);

    //  打包接口4. 定时烧水（流程一）
    public native static byte[] PackageCmd_HeatWaterTiming (CmdHead pCmdHead, CmdTimingHeatWater pCmdData);
    //  解包接口4. 定时烧水（流程一）
    public native static boolean ExtractAck_HeatWaterTiming(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus, AckWorkingInfo pCmdData);
    //  打包接口4. 定时烧水（新协议）
    public native static byte[] PackageCmd_HeatWaterTiming_New (CmdHead pCmdHead, CmdTimingHeatWater pCmdData);
    //  解包接口4. 定时烧水（新协议）
    public native static boolean ExtractAck_HeatWaterTiming_New(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus, AckWorkingInfo pCmdData);

    //  打包接口5. 立即烧水（流程二）
    public native static byte[] PackageCmd_HeatWaterImmedi (CmdHead pCmdHead, CmdImmediHeatWater pCmdData);
    //  解包接口5. 立即烧水（流程二）
    public native static boolean ExtractAck_HeatWaterImmedi(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus, AckWorkingInfo pCmdData);
    //  打包接口5. 立即烧水（新协议）
    public native static byte[] PackageCmd_HeatWaterImmedi_New (CmdHead pCmdHead, CmdImmediHeatWater pCmdData);
    //  解包接口5. 立即烧水（新协议）
    public native static boolean ExtractAck_HeatWaterImmedi_New(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus, AckWorkingInfo pCmdData);

    //  打包接口6. 中止当前流程一
    public native static byte[] PackageCmd_AbortNormal (CmdHead pCmdHead);
    //  解包接口6. 中止当前流程一
    public native static boolean ExtractAck_AbortNormal(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus, AckWorkingInfo pCmdData);
    //  解包接口6. 中止当前流程一（新协议）
    public native static boolean ExtractAck_AbortNormal_New(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus, AckWorkingInfo pCmdData);

    //  打包接口7. 强制停止一切工作
    public native static byte[] PackageCmd_AbortForce (CmdHead pCmdHead);
    //  解包接口7. 强制停止一切工作
    public native static boolean ExtractAck_AbortForce(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus, AckWorkingInfo pCmdData);
    //  解包接口7. 强制停止一切工作（新协议）
    public native static boolean ExtractAck_AbortForce_New(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus, AckWorkingInfo pCmdData);

    //  打包接口8. 读取工作的信息(不带模式名称）
    public native static byte[] PackageCmd_ReadWorkingInfo (CmdHead pCmdHead);
    //  解包接口8. 读取工作的信息
    public native static boolean ExtractAck_ReadWorkingInfo(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus, AckWorkingInfo pCmdData);
    //  解包接口8. 读取工作的信息（新协议）
    public native static boolean ExtractAck_ReadWorkingInfo_New(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus, AckWorkingInfo pCmdData);

    //  打包接口9. 修改通信密码
    public native static byte[] PackageCmd_ModifyCommPassword (CmdHead pCmdHead, CmdModifyCommPassword pCmdData);
    //  解包接口9. 修改通信密码
    public native static boolean ExtractAck_ModifyCommPassword(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus);

    //  解包接口10. 接收smartconfig报告
    public native static boolean Report_SmartConfig_finish(byte[] byte_frame, short frame_len, byte[] pKettleID, byte[] pKettleIpAddr);

    //  解包接口11. 收到热水壶报告从状态
    public native static boolean Report_WorkingInfo(byte[] byte_frame, short frame_len, CmdHead pCmdHead, AckWorkingInfo pCmdData);
    //  解包接口11. 收到热水壶报告从状态（新协议）
    public native static boolean Report_WorkingInfo_New(byte[] byte_frame, short frame_len, CmdHead pCmdHead, AckWorkingInfo pCmdData);

    //////////////////////// 定义协议版本号相关的接口 ////////////////
     public final static byte KETTLE_PROTOCOL_ID_INVALID                           = 0x00;
     /**
      * A caller can compare the result of getProtocolId with these values; 0x02 frames pair with
      * the _New extract and report functions.
      */
     public final static byte KETTLE_PROTOCOL_ID_V1                                = 0x01; //热水壶V1协议版本号==1
     public final static byte KETTLE_PROTOCOL_ID_NEW                               = 0x02; //热水壶新版本协议版本号==2

    //   获取帧的协议版本
    public native static byte getProtocolId(byte[] byte_frame, short frame_len);

    //   获取命令码
    public native static byte getCmdCode(byte[] byte_frame, short frame_len);

    // 获取命令码和 CmdHead, ExecuteStatus 部分信息(注意，有的命令码无 cmd_header, 或无 ExecuteStatus, 此时相应的 cmd_header, ExecuteStatus 部分信息无效)
    public native static boolean getCmdheadAndExestatus(byte[] byte_frame, short frame_len, CmdHead pCmdHead, ExecuteStatus pExecuteStatus);
    /////////////////////// 协议版本号相关的接口定义结束 ////////////

    /////////////////////////// 定义操纵指令相关的数据结构 //////////////////
    //定义命令码
    public final static byte CMDCODE_INVALID                                      = 0x00;
    /**
     * Command codes as returned by getCmdCode, compared byte-to-byte.
     */
    public final static byte CMDCODE_REPORT_CONFIG_FINISH                         = 0x01;
    public final static byte CMDCODE_SEARCH_KETTLE                                = 0x02;
    public final static byte CMDCODE_REGISTER_USERINFO                            = 0x20;
    /**
     * The (byte) casts are needed because 0xA0 and above do not fit a signed byte. (byte)0xA0 is
     * -96, so comparing a received code with the int literal 0xA0 would never match; compare with
     * this constant instead.
     */
    public final static byte CMDCODE_REGISTER_CONNECTION                          = (byte)0xA0;
    public final static byte CMDCODE_MODIFY_COMM_PASSWORD                         = (byte)0xA1;

    /**
     * The timing (0xC1) and immediate (0xC0) heating codes differ only in the low bit.
     */
    public final static byte CMDCODE_HEAT_WATER_TIMING                            = (byte)0xC1;
    public final static byte CMDCODE_HEAT_WATER_IMMEDI                            = (byte)0xC0;

    /**
     * The same cast rule applies: 0xD0 is stored as -48.
     */
    public final static byte CMDCODE_ABORT_NORMAL                                 = (byte)0xD0;

    public final static byte CMDCODE_READ_WORKING_INFO                            = (byte)0xB0;

    /**
     * Stored as (byte)0xf0, which is -16.
     */
    public final static byte CMDCODE_REPORT_WORKINGINFO                           = (byte)0xf0;


    //////////////////////////// 定义命令头 ////////////////////////
     public static class CmdHead
     {

          /**
           * The first three fields are identical in every object and make up the command header
           * sent with each command.
           */
          public byte[]   KettleId                                      = new byte[KETTLE_ID_LENGTH];    //用户要控制的热水壶ID号
          public byte[]   AppUid                                        = new byte[APP_UID_LENGTH];      //APP用户UID号
          public byte[]   CommPassword                                  = new byte[COMM_PASSWORD_LENGTH];      //当前操作需要用到的 通信密码

          /**
           * Leaves all three arrays zero-filled at their fixed lengths.
           */
          public CmdHead() {}

          /**
           * Copies each argument into the fixed-size arrays without replacing them, so the array
           * lengths never change. A null argument throws NullPointerException when its length is
           * read.
           */
          public CmdHead(byte[] kettle_id, byte[] app_uid, byte[] comm_password)
          {
              this();

              // Math.min keeps arraycopy in bounds. A 3-byte kettle_id fills bytes 0-2 and leaves
              // bytes 3-4 as zero, and an 8-byte source is cut to its first 5 bytes.
              int cpy_cnt = Math.min(this.KettleId.length, kettle_id.length);
              System.arraycopy(kettle_id, 0, this.KettleId, 0, cpy_cnt);

              // Same truncate-or-zero-pad rule, with a 6-byte limit.
              cpy_cnt = Math.min(this.AppUid.length, app_uid.length);
              System.arraycopy(app_uid, 0, this.AppUid, 0, cpy_cnt);

              // Same rule again for the 6-byte password.
              cpy_cnt = Math.min(this.CommPassword.length, comm_password.length);
              System.arraycopy(comm_password, 0, this.CommPassword, 0, cpy_cnt);
          }
     }

    //////////////////////////// 定义命令头定义时间和日期 ////////////////////////
    public static class TimeHM
    {
        /**
         * Hour and Minute are signed bytes, so they hold 0 to 127, enough for 0-23 and 0-59.
         */
        public byte Hour;//小时
        public byte Minute;//分钟
    }

    /**
     * Extends TimeHM with a day field; it is used for SystemTime in CmdTimingHeatWater.
     */
    public static class TimeDHM
    {
        public byte Day;//天
        public byte Hour;//小时
        public byte Minute;//分钟
    }


    ///////////////////////////////////// 定义报文头 ///////////////////////////////
    public static class PackageHead
    {
        //报文头0
        public byte   Protocol;                         //协议版本号
        /**
         * Holds one of the CMDCODE_* values.
         */
        public byte   CmdCode;                          //命令码
        //报文最后2个字节数CRC校验码
    }


    ///////////////////////////////// 热水壶智能配置报告
    public static class KettleIdAndIp
    {
        /**
         * Sized to match the pKettleID array that Report_SmartConfig_finish takes.
         */
        public byte[]   KettleId                                      = new byte[KETTLE_ID_LENGTH];    //报告的热水壶ID号
        /**
         * Sized to match the pKettleIpAddr argument of Report_SmartConfig_finish and
         * ExtractAck_SearchKettle.
         */
        public byte[]   KettleIpAddr                                  = new byte[IP_ADDRESS_LENGTH];      //IP地址

    }

    /////////////////////////////// 热水壶产品数据读取指令 ////////////////////////
    public static class AckProductInfo
    {
        /**
         * The only field of the object handed to ExtractAck_ReadProductData.
         */
        public byte[]   KettleId                                      = new byte[KETTLE_ID_LENGTH];    //热水壶ID号


    }

    ///////////////////////// 与热水壶注册连接    ////////////////////////////
    public static class CmdRegisterConnection
    {
        /**
         * Unlike the other fields, this is a char array. A Java char is 16 bits wide, so six chars
         * span 12 bytes of Java storage.
         */
        public char[]     AppUserName                                  //记录多个App在使用，包括名称超过6个字节的使用
                 = new char[APP_USERNAME_LENGTH];           //App的用户名(6个字符)不足的填0
        /**
         * Same length as CmdHead.CommPassword.
         */
        public byte[]   CommPassword                                  //当前操作需要用到的 通信密码
                = new byte[COMM_PASSWORD_LENGTH];
    }

    ///////////////////////// 修改通信密码    ////////////////////////////
    public static class CmdModifyCommPassword
    {
        /**
         * Both passwords have the same fixed length, so a shorter value leaves zero bytes at the
         * end of its array.
         */
        public byte[]   OldPassword                                   = new byte[COMM_PASSWORD_LENGTH];      //旧的通信密码
        public byte[]   NewPassword                                   = new byte[COMM_PASSWORD_LENGTH];      //新的通信密码
    }

    ///////////////////////////// 通用的水质数据 //////////////////////////
    public static class  WaterQuality
    {
         /**
          * In tenths of a pH unit, so 64 means 6.4. A signed byte tops out at 127, which is 12.7.
          */
         public   byte       PH;                          //ph值  （如 64 = 6.4，80 =8.0)
         /**
          * In tens of percent, so 9 means 90%.
          */
         public   byte       Purity;                      //净化度（如 9 =  90%)

    };
    ////////////////////////////普通加热控制指令（老协议00）//////////////////////////////////

    //第二段：控制时的数据（下位机只读，上位机只写）
    public static class CmdTimingHeatWater
    {
        /**
         * ModeID, ModeNameActualLen, ModeName and WaterParam come first here, in
         * CmdImmediHeatWater and in AckWorkingInfo, all in the same order.
         */
        public short ModeID;         //加热模式号

        //下面的内容用于自定义模式
        public byte ModeNameActualLen;                  //mode_name的实际长度
        /**
         * 48 bytes regardless of protocol; only the first ModeNameActualLen bytes are meaningful.
         */
        public byte[] ModeName                          //加热模式名字
                = new byte[MODE_NAME_LEN_MAX_NEW];
        /**
         * Created with the object, so WaterParam is never null after construction.
         */
        public HeatWaterParam WaterParam                //烧水参数

                = new HeatWaterParam();
        /**
         * Hour and minute of the timer. The kettle subtracts the current time from it to get how
         * long it still has to heat, to the minute.
         */
        public TimeHM TimingTime;   //现定定时的时间（热水壶会把这个时间减去当前时长，就是还要烧水的时长，时间精确到分钟)

        /**
         * Day, hour and minute of the target boiling time.
         */
        public  TimeDHM SystemTime                      //目标时间(就是烧开时间)

                = new TimeDHM();


        /**
         * TimingTime is created here rather than by an initializer; either way, none of the nested
         * objects is null after construction.
         */
        public CmdTimingHeatWater()
        {
            TimingTime = new TimeHM();
        }
    }

    ////////////////////////////立即加热控制指令（老协议00）//////////////////////////////////
    public static class  CmdImmediHeatWater
    {
        /**
         * Same leading fields as CmdTimingHeatWater, but without the timing and system-time
         * fields.
         */
        public short ModeID;         //加热模式号

        //下面的内容用于自定义模式
        public byte ModeNameActualLen;                  //mode_name的实际长度
        /**
         * 48 bytes, as in CmdTimingHeatWater.
         */
        public byte[] ModeName                          //加热模式名字
                = new byte[MODE_NAME_LEN_MAX_NEW];
        /**
         * Created with the object, so it is never null.
         */
        public HeatWaterParam WaterParam                //烧水参数

                = new HeatWaterParam();
    };


    ////////////////////////////////////////////////////通用流水线指令或回答的数据（新协议）////////////////////////////
/* 禁止改变水壶温度顺序    */
    public static class HeatWaterParam
    {
        /**
         * The field order must not change. Target temperature is in degrees Celsius and held in a
         * signed byte, so it can be at most 127.
         */
        public byte    DestTemperature;               //目标水温(摄氏度)，即初定时需要加热到目的温度
        /**
         * Treated as a flag: 0 means no keep-warm and any non-zero value means keep warm.
         */
        public byte    isKeepWarm;                    //是否要保温，非0表示要保温

        //以下字段对于老协议没有意义，对于新协议有意义
        public byte    isBoil;                    //是否要煮，非0表示要煮,即保温之前烧开
        /**
         * Purification time in minutes; 0 means no purification. Like isBoil, it is used only by
         * the new protocol.
         */
        public byte    PurifyTime;                    //净化时间/分钟数（0表示不需要净化）
    }


    //通用返回的工作状态
    public static class WorkingStatus
    {
        /**
         * Holds one of the STATUS_TYPE_* codes.
         */
        public byte   StatusType;                      //工作状态
        /**
         * Its meaning depends on StatusType. For HEAT, COOL and TIME it is the remaining minutes,
         * and 255 means unknown for HEAT and COOL. A short is used because 255 does not fit in a
         * signed byte.
         */
        public short StatusData;                       //状态数据
    }

    //工作状态 StatusType 码定义
    public final static byte STATUS_TYPE_INVAILD                                 = ((byte) 0xff);                //无效
    /**
     * The codes run 0x00 to 0x07, while the invalid marker 0xff is stored as -1.
     */
    public final static byte STATUS_TYPE_IDLE                                    = ((byte) 0x00);  //空闲   //StatusData的保留
    public final static byte STATUS_TYPE_HEAT                                    = ((byte) 0x01);  //加热    //StatusData表示剩余时间，单位分钟，255表示未知
    public final static byte STATUS_TYPE_KEEP                                    = ((byte) 0x02);  //保温    //StatusData的保留
    public final static byte STATUS_TYPE_COOL                                    = ((byte) 0x03);  //冷却    //StatusData表示剩余时间，单位分钟，255表示未知
    public final static byte STATUS_TYPE_TIME                                    = ((byte) 0x04);  //定时 //StatusData表示剩余时间，单位分钟
    public final static byte STATUS_TYPE_TEST                                    = ((byte) 0x05);  //检测
    public final static byte STATUS_TYPE_ADDWATER                                = ((byte) 0x06);  //加水
    /**
     * Any code above 0x07 other than 0xff makes getTextByStatusType return null.
     */
    public final static byte STATUS_TYPE_PURIFY                                  = ((byte) 0x07);  //净化

    //事件类型及定义
    public final static byte EVENT_TYPE_NONE	                                    = ((byte)0x0); 	//无
    /**
     * Event codes 1 through 7 and 9 are defined below; 8 is not.
     */
    public final static byte EVENT_TYPE_HUZUOFENLI                               = ((byte)0x1); 	//长时间沸腾事件
    public final static byte EVENT_TYPE_GANSHAO		                                = ((byte)0x2); 	//干烧，即水不足
    public final static byte EVENT_TYPE_SHAOSHUI	                                = ((byte)0x3); 	//烧水时间太长且升温很慢，很可能有问题
    public final static byte EVENT_TYPE_SISHUI		                                = ((byte)0x4); 	//元件故障
    public final static byte EVENT_TYPE_BOILED		                                = ((byte)0x5); 	//水热完毕事件
    public final static byte EVENT_TYPE_SHUTDOWN                                 = ((byte)0x6); 	//死机
    public final static byte EVENT_TYPE_HEATFINISH	                                = ((byte)0x7); 	//定时烧水完成
    /**
     * SOS is 9 because 8 is skipped, so event type 8 has no case and getTextByEventType returns
     * null for it.
     */
    public final static byte EVENT_TYPE_SOS 	                                = ((byte)0x9); 	//SOS求助
    //事件内容
    public static class EventContent
    {
        /**
         * Holds one of the EVENT_TYPE_* codes.
         */
        public byte   EventType;                 //事件类型
        /**
         * Extra data for the event, sized as a short like StatusData.
         */
        public short EventData;                  //事件数据
    }

    //根据工作状态类型获取显示文字, 无效状态返回空串, 未知状态返回 null
    public static String getTextByStatusType(byte statusType)
    {
        // Assigned on every branch, including default, so Java accepts the return without an
        // initializer.
        String statusText;
        // Case labels must be compile-time constants, which is why the STATUS_TYPE_* values are
        // static final.
        switch (statusType)
        {
            // The invalid status maps to an empty string rather than null, so a caller can tell
            // "deliberately blank" (empty) apart from "unrecognized code" (null).
            case STATUS_TYPE_INVAILD:
                statusText = "";
                break;
            case STATUS_TYPE_IDLE:
                // Each label is read from the Android application resources, so it follows the
                // device's language setting.
                statusText = MyApplication.getMyApp().getResources().getString(R.string.STATUS_STR_IDLE);
                break;
            case STATUS_TYPE_HEAT:
                statusText = MyApplication.getMyApp().getResources().getString(R.string.STATUS_STR_HEAT);
                break;
            case STATUS_TYPE_KEEP:
                statusText = MyApplication.getMyApp().getResources().getString(R.string.STATUS_STR_KEEP);
                break;
            case STATUS_TYPE_COOL:
                statusText = MyApplication.getMyApp().getResources().getString(R.string.STATUS_STR_COOL);
                break;
            case STATUS_TYPE_TIME:
                statusText = MyApplication.getMyApp().getResources().getString(R.string.STATUS_STR_TIMING);
                break;
            case STATUS_TYPE_TEST:
                statusText = MyApplication.getMyApp().getResources().getString(R.string.STATUS_STR_TEST);
                break;
            case STATUS_TYPE_ADDWATER:
                statusText = MyApplication.getMyApp().getResources().getString(R.string.STATUS_STR_ADDWATER);
                break;
            case STATUS_TYPE_PURIFY:
                statusText = MyApplication.getMyApp().getResources().getString(R.string.STATUS_STR_PURIFY);
                break;
            // Unlisted codes such as 0x08 end here, so callers must null-check before showing the
            // text.
            default:
                statusText = null;
                break;
        }
        return statusText;
    }

    //根据事件类型获取显示文字, 未知事件返回 null
    public static String getTextByEventType(byte eventType)
    {
        // Assigned on every branch, so it needs no initializer.
        String eventText;
        switch (eventType)
        {
            // Unlike STATUS_TYPE_INVAILD in the status lookup, EVENT_TYPE_NONE has its own
            // resource string rather than an empty string.
            case EVENT_TYPE_NONE:
                eventText = MyApplication.getMyApp().getResources().getString(R.string.EVENT_STR_NONE);
                break;
            case EVENT_TYPE_HUZUOFENLI:
                eventText = MyApplication.getMyApp().getResources().getString(R.string.EVENT_STR_HUZUOFENLI);
                break;
            case EVENT_TYPE_GANSHAO:
                eventText = MyApplication.getMyApp().getResources().getString(R.string.EVENT_STR_GANSHAO);
                break;
            case EVENT_TYPE_SHAOSHUI:
                eventText = MyApplication.getMyApp().getResources().getString(R.string.EVENT_STR_SHAOSHUI);
                break;
            case EVENT_TYPE_SISHUI:
                eventText = MyApplication.getMyApp().getResources().getString(R.string.EVENT_STR_SISHUI);
                break;
            case EVENT_TYPE_BOILED:
                eventText = MyApplication.getMyApp().getResources().getString(R.string.EVENT_STR_BOILED);
                break;
            case EVENT_TYPE_SHUTDOWN:
                eventText = MyApplication.getMyApp().getResources().getString(R.string.EVENT_STR_SHUTDOWN);
                break;
            case EVENT_TYPE_HEATFINISH:
                eventText = MyApplication.getMyApp().getResources().getString(R.string.EVENT_STR_HEATFINISH);
                break;
            case EVENT_TYPE_SOS:
                eventText = MyApplication.getMyApp().getResources().getString(R.string.EVENT_STR_SOS);
                break;
            // Event type 8, and anything above 9, returns null.
            default:
                eventText = null;
                break;
        }
        return eventText;
    }

    ////////////////////////////// 热水壶返回工作信息 //////////////////////////////////
    public static class AckWorkingInfo
    {
        //2带参数
        public short ModeID;         //加热模式号

        //下面的内容用于自定义模式
        public byte ModeNameActualLen;                  //mode_name的实际长度
        /**
         * Sized for the new protocol's 48-byte names; ModeNameActualLen gives the used length.
         */
        public byte[] ModeName                           //加热模式名字
                = new byte[MODE_NAME_LEN_MAX_NEW];
        /**
         * Created with the object, so nothing writing into it sees null.
         */
        public HeatWaterParam WaterParam                //烧水参数

                = new HeatWaterParam();
        /**
         * Initialized inline here, whereas CmdTimingHeatWater creates it in its constructor.
         */
        public TimeHM TimingTime    //现定定时的时间（热水壶会把这个时间减去当前时长，就是还要烧水的时长，时间精确到分钟)
                = new TimeHM();


        //当前温度、目标温度
        public WaterInfo CurWaterInfo = new WaterInfo();//当前温度和目标温度

        //当前工作状态
        public WorkingStatus CurStatus = new WorkingStatus();

        //发生的事件（烧干，水热完毕等）
        public EventContent CurEvent = new EventContent();
    }



    ////////////////////////////// 水温与用时信息 ///////////////////////////////////////
    public static class WaterInfo
    {
        /**
         * Current water temperature in degrees Celsius, held in a signed byte.
         */
        public byte    CurTemperate;                  //当前水温(摄氏度)
        /**
         * Target temperature for boiling, in degrees Celsius.
         */
        public byte    DestTemperate;                 //目标水温(摄氏度)，即烧开的目标温度
        /**
         * Total time used, in hours and minutes; created inline so it is never null.
         */
        public TimeHM UesedTime                       = new TimeHM();           //总用时

    }


    /**
     * Holds the status code of a reply; the object is passed to ExtractAck_* functions alongside
     * CmdHead. The status field starts at 0, which equals EXE_STATUS_SUCCESS, until something
     * writes to it.
     */
    public static class ExecuteStatus
    {
        //执行状态定义
         static public final byte EXE_STATUS_SUCCESS                                = ((byte)0);        //成功
         /**
          * Codes 1 and 2 mean the header's KettleId or CommPassword did not match.
          */
         static public final byte EXE_STATUS_KETTLEID_ERROR                         = ((byte)1); 		//KettleId错误
         static public final byte EXE_STATUS_COMMPASSWORD_ERROR                     = ((byte)2);    	//通信密码错误
         /**
          * Codes 3 and 4 report out-of-range parameters, while code 5 is described as a reserved
          * error.
          */
         static public final byte EXE_STATUS_RESERVE1_ERROR                         = ((byte)3);    	//参数1越界
         static public final byte EXE_STATUS_RESERVE2_ERROR                         = ((byte)4);        //参数2越界
         static public final byte EXE_STATUS_RESERVE3_ERROR                         = ((byte)5);        //保留错误
         /**
          * From code 6 on, the codes report the kettle's situation rather than a bad field in the
          * request.
          */
         static public final byte EXE_STATUS_NO_CONTROL_AUTHORITY                   = ((byte)6);  		//无控制权限
         static public final byte EXE_STATUS_ISING_EXCEPTION                        = ((byte)7); 		//出现异常状态
         /**
          * Code 8 means a command is already executing, so another one cannot be run now.
          */
         static public final byte EXE_STATUS_EXECUTE_GOING                          = ((byte)8); 		//执行中，不能再次执行命令
         /**
          * Code 9 reports that the water has boiled.
          */
         static public final byte EXE_STATUS_IS_BOILED                              = ((byte)9);    	//水烧开了

         /**
          * Compare this with the EXE_STATUS_* constants above.
          */
         public byte  status;

    }

}
