/*
 * Runs a TCP client link to a remote endpoint. A background receive thread sorts each incoming
 * frame by command code and hands it to a pending-response handler, a heartbeat handler or a
 * report handler, while a 400 ms timer sends idle heartbeats and expires response waits.
 * StartServe launches ThreadRecvData, which connects and then sets mServeStarted and clears
 * isConnectBuilding; StartServe polls those flags before starting the timer. SendData allows one
 * outstanding non-heartbeat command wait at a time, and the receive thread or the timer ends it
 * through resetWaitResponseParamters. Callers, the receive thread and the timer thread all read
 * and write the same flags and counters, and disconnects are reported as messages to
 * TcpRecvBackgroundService's handler.
 */
package com.norderen.www.yidingkettle.network;

import android.util.Log;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.debug.DebugOut;
import com.norderen.www.yidingkettle.protocol.FrameHandle;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each instance owns one socket, one receive thread and one timer at a time, and StartServe
 * creates fresh ones on every successful start.
 */
public class TcpTxRxBase {
    /**
     * Used when the link type is WIFILAN. Counted in 400 ms ticks, so it fires on the 13th tick,
     * at 5200 ms.
     */
    private static final int heartbeatResponseTimeoutWithWifi = 5*1000;
    /**
     * Used for every other link type. It is exactly 20 ticks, at 8000 ms.
     */
    private static final int heartbeatResponseTimeoutWithInternet = 8*1000;
    /**
     * Idle time before a heartbeat is sent: 50 ticks of 400 ms.
     */
    private static final int heartbeatInterval = 20*1000;

    /**
     * With this value SendData writes the frame without arming any response wait.
     */
    public static final int TIMEOUT_WAIT_NO = 0;	//不需要等待数据帧的响应

    /**
     * Disables the tick-based expiry, so the wait ends only when a matching response is handled or
     * the wait is reset.
     */
    public static final int TIMEOUT_WAIT_ALWAYS = -1;	//永远等待，不会因等待时间到而结束对应数据帧响应的等待。

    private String mRemoteIp =  "";
    private int mRemotePort =  0;

    private TCP_ReportData_Deal_IF mReportDataDeal_IF = null;

    private Socket mTxrxTcpSocket = null;

    /**
     * Decides whether the receive thread posts the exception-disconnect message when its read
     * fails. It is set true after each successful connect and false by StopServe and by a failed
     * write, because those paths post their own message.
     */
    private boolean bExceptionDisConnect = true;

    private InputStream iStream = null;
    private OutputStream oStream = null;


    /**
     * Milliseconds passed to Socket.connect, so StartServe blocks for at most about this long on
     * an unreachable host.
     */
    private int CONNECT_TIMEOUT = 3000;

    public static interface TCP_ReportData_Deal_IF{
        //处理收到的主动上报数据帧.
        public void DealReportData(byte protocolId, byte[] recvDataBuf, short recvLen);
    };

    /**
     * Set by StartServe before the receive thread starts and cleared by that thread on every exit
     * from its connect phase; getConnectStatus spins until it is cleared.
     */
    private boolean isConnectBuilding = false;		//创建链接过程中
    private boolean mServeStarted = false;			//收发服务是否已启动的标志
    private Thread threadRecvData = null;

    //数据帧的响应等待处理
    private boolean isWaitingReponse = false;			//是不是正在等待数据帧响应的标志
    /**
     * False for TIMEOUT_WAIT_ALWAYS, so CheckReponseWait leaves such a wait untouched.
     */
    private boolean bCheckWaitingReponseTime = false;	//是否要检查等待已经使用的时间
    private long WaitingReponseUsedTime = 0;			//当前已使用的等待时间
    private long WaitingReponseTimeOutTime = 0;			//等待超时的时间
    /**
     * Compared against each received command code to decide whether a frame answers the
     * outstanding command.
     */
    private byte mCmdOfWaitingReponse = 0;			//正在等待数据的命令帧
    private TCP_ResponseData_Deal_IF mResponseDataDeal_IF = null;

    public static interface TCP_ResponseData_Deal_IF {
        //收到的响应数据帧处理
        public void dealResponseData(byte protocolId, byte cmdCode, byte[] recvDataBuf, short recvLen);

        //等待响应准时超时处理
        public void responseTimeout(byte WaitCmd);

        //在指令发送前执行的预处理
        public void responsePrepare(byte cmdCode);
    }


    //心跳包使用该变量
    private boolean bCheckHeartbeatReach = false;	//检查是否获得心跳时间间隔到达的标志
    private long headbeatFreedTime = 0;			//心跳时间到达计时
    private boolean bCheckHearbeatResponseTimeout = false;	//检查心跳响应等待时间超时到达的标志
    private long headbeatResponseWaitUsedTime = 0;		//当前已使用的等待时间
    private HeartbeatDeal_IF mHeartbeatDeal_IF = null;

    public static interface HeartbeatDeal_IF {
        //定义心跳数据的发送接口，心跳数据帧的响应处理接口等
        public void sendHeartBeatData();

        //心跳包响应
        public void responseHandle(byte protocolId, byte cmdCode, byte[] recvDataBuf, short recvLen);

        //心跳超时
        public void timeOutHandle();
    }
    /**
     * Reset whenever a frame arrives while a heartbeat response is pending. A count of 2
     * consecutive expiries triggers timeOutHandle.
     */
    int HeartbeatResponseTimeOutCnt = 0;		//心跳响应超时的次数统计.



    //内定时器相关的变量
    private Timer baseTickTime = null;
    /**
     * Grows by one tick per timer run and is reset to 0 before each new timer starts.
     */
    protected long curPassedTime = 0;
    /**
     * Step for every timing counter here, so all timeouts resolve to multiples of 400 ms.
     */
    private final int baseTickTimeInterval = 400;

    //for test:
    private long testCmdCodeUseTime = 0;
    private long testHeartBeatUseTime = 0;
    private long testF0UseTime = 0;

    private String testTag = "TEST_TIME";

    public TcpTxRxBase() {
    }

    /**
     * Needs a non-empty remoteIp (a null one throws at length()) and both handlers non-null. It
     * returns true at once if already started and false while a connect is in progress. Because
     * the method is synchronized, SendData and StopServe block while it waits for the connect.
     */
    public synchronized boolean StartServe(String remoteIp,int remotePort,TCP_ReportData_Deal_IF ReportdataDeal_if, HeartbeatDeal_IF heartbeatDeal_IF){
        boolean bRet = true;
        DebugOut.Out("StartServe@" + "remoteIp:" + remoteIp + "  remotePort:" + remotePort );
        if(remoteIp.length() == 0 || ReportdataDeal_if == null || heartbeatDeal_IF == null){
            bRet = false;
            DebugOut.Out("StartServe@" + "参数无效：" + remoteIp + "#" + ReportdataDeal_if + "#" + heartbeatDeal_IF);
        }else if(mServeStarted == true){
            bRet = true;
            DebugOut.Out("StartServe@" + "TCP收发处理服务已启动");
        }else if(isConnectBuilding == true)
        {
            bRet = false;
            DebugOut.Out("StartServe@" + "TCP链接正在进行链接中");
        }else {
            DebugOut.Out("StartServe@" + "开始启动TCP收发处理服务");
            mRemoteIp = remoteIp;
            mRemotePort = remotePort;
            mReportDataDeal_IF = ReportdataDeal_if;
            mHeartbeatDeal_IF = heartbeatDeal_IF;


            bCheckHearbeatResponseTimeout = false;
            // A Java Socket cannot be reconnected once closed, so each start needs a new one.
            mTxrxTcpSocket = new Socket();

            // Set before the thread starts so that getConnectStatus cannot see a stale false and
            // return before the connect attempt finishes.
            isConnectBuilding = true;
            threadRecvData = new ThreadRecvData();
            threadRecvData.start();

            // Blocks until the receive thread ends its connect phase, then reads the outcome that
            // thread wrote.
            mServeStarted = getConnectStatus();

            DebugOut.Out("StartServe@" + "启动TCP收发处理服务结果:" + mServeStarted);

            if(mServeStarted){
                //新建定时任务，400ms
                curPassedTime = 0;
                baseTickTime = new Timer();
                // The first run comes after one interval, then one every 400 ms on the Timer's own
                // thread.
                baseTickTime.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        curPassedTime += baseTickTimeInterval;
                        //每个定时到达后，CheckXXX函数内进行自己的逻辑判断和处理
                        CheckHeatBeat();
                        // The heartbeat is checked before the response wait on each tick; both
                        // only count ticks while their flags are armed.
                        CheckReponseWait();
                    }
                }, baseTickTimeInterval, baseTickTimeInterval);

                //启动心跳
                //心跳包的基本发送等待逻辑：
                //在经过一段时间没有其它数据交换时，发送心跳包，如果响应超时则进行再次发送
                //如果第2次也超时，则调用超时处理。
                startHeartBeatCheck();
            }

            bRet = mServeStarted;
        }

        return bRet;
    }

    /**
     * Polls every 200 ms. An interrupt is only printed and the loop keeps waiting, so the call
     * returns only after the receive thread clears isConnectBuilding.
     */
    public boolean getConnectStatus() {
        //等待异步的socket链接结束
        while(isConnectBuilding){
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return mServeStarted;
    }

    /**
     * Returns true when nothing was running. During a connect it waits for the outcome but still
     * returns false without stopping anything, so the caller must call again.
     */
    synchronized public boolean StopServe() {
        boolean bRet = true;
        if(mServeStarted == false){
            bRet = true;
            DebugOut.Out("StopServe@" + "TCP收发处理服务没有启动!!!");
        }else if(isConnectBuilding == true){
            getConnectStatus();

            bRet = false;
            DebugOut.Out("StopServe@" + "TCP链接正在进行链接中");
        }
        else{
            resetWaitResponseParamters();

            if(baseTickTime != null){
                baseTickTime.cancel();
            }
            stopHeartBeatCheck();
            // Must be cleared before the socket is closed: the close makes the receive thread's
            // blocking read throw, and that thread must then skip the exception message because a
            // normal-disconnect message is posted below.
            bExceptionDisConnect = false;
            if(mTxrxTcpSocket.isClosed() == false)
            {
                try {
                    // Closing is what unblocks iStream.read; interrupting a thread does not wake a
                    // blocking java.net socket read.
                    mTxrxTcpSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if(threadRecvData != null)
                {
                    try {
                        threadRecvData.interrupt();
                        DebugOut.Out("StopServe@" + "join:1");
                        // The receive thread's failure path runs only unsynchronized private
                        // methods, so it can finish while this method still holds the lock and the
                        // join does not wait on it.
                        threadRecvData.join();
                        DebugOut.Out("StopServe@" + "join:2");
                    } catch (InterruptedException e) {
                        DebugOut.Out("StopServe@" + "threadRecvData.join exception");
                        e.printStackTrace();
                    }
                }
            }
            DebugOut.Out("StopServe@" + "正常停止TCP收发处理服务!!!");

            mServeStarted = false;
            //向通知消息列表中添加收发服务停止的消息。
            TcpRecvBackgroundService.getTcpReceBGMsgHandler().sendEmptyMessage(TcpRecvBackgroundService.WHATMESSAGE_KETTLE_NORMAL_DISCONNECT);
            bRet = true;

        }
        return bRet;
    }

    //msWaitTimeout :以毫秒计算
    synchronized public boolean SendData(byte[] sendBuf,byte cmdCode,TCP_ResponseData_Deal_IF dealIF, int msWaitTimeout){
        boolean bRet = false;

        if(mServeStarted == false){
            DebugOut.Out("SendData@" + "发送失败:TCP收发服务未开启");
        }else{

            //心跳包命令
            if(cmdCode == FrameHandle.CMDCODE_READ_WORKING_INFO){
                testHeartBeatUseTime = System.currentTimeMillis();
                headbeatFreedTime = 0;
                bCheckHeartbeatReach = false;
                headbeatResponseWaitUsedTime = 0;
                // Arms the heartbeat response phase. Since bCheckHeartbeatReach is now false,
                // CheckHeatBeat's else-branch counts this wait.
                bCheckHearbeatResponseTimeout = true;
            }else{
                //检查当前是否可以进行数据帧的发送
                if(isWaitingReponse)
                {
                    DebugOut.Out("SendData@" + "发送失败:正处于等待响应数据帧中...");
                    return bRet;
                }else if(!isWaitingReponse && msWaitTimeout != TIMEOUT_WAIT_NO)
                {
                    testCmdCodeUseTime = System.currentTimeMillis();
                    isWaitingReponse = true;
                    mCmdOfWaitingReponse = cmdCode;
                    mResponseDataDeal_IF = dealIF;
                    // responsePrepare runs before the bytes are written, so the handler is ready
                    // before any reply can arrive.
                    if(mResponseDataDeal_IF != null && msWaitTimeout != TIMEOUT_WAIT_NO){
                        DebugOut.Out("SendData@" + "调用responsePrepare，进行命令发送前的预处理");
                        mResponseDataDeal_IF.responsePrepare(mCmdOfWaitingReponse);
                    }
                    DebugOut.Out("SendData@" + "开始响应帧等待超时检查:等待时间为" + msWaitTimeout);
                    // The wait is counted from before the write. For example, 1000 ms expires on
                    // the third tick after this call.
                    startReponseWaitTimeoutCheck(msWaitTimeout);
                }
            }
            try {
                oStream.write(sendBuf);
            } catch (IOException e) {
                e.printStackTrace();
                DebugOut.Out("SendData@" + "数据发送失败");

                // Message 5 is posted here, so the receive thread's failed read must not post it again.
                bExceptionDisConnect = false;
                //结束socket的链接
                exceptionDisconnctHandle();

                //向通知消息列表中添加解析服务停止
                TcpRecvBackgroundService.getTcpReceBGMsgHandler().sendEmptyMessage(TcpRecvBackgroundService.WHATMESSAGE_KETTLE_EXCEPTION_DISCONNECT);

                return bRet;

            }
            {
                // Any successful send restarts the idle count, so a heartbeat goes out only after
                // 20 s without outgoing data.
                headbeatFreedTime = 0;
                DebugOut.Out("");
                DebugOut.Out("SendData@" + "发送:len=" + sendBuf.length + "#data=" + TypeConverter.Bytes2HexStringWithBlank(sendBuf, sendBuf.length));
            }
            bRet = true;

        }

        return bRet;
    }



    protected class ThreadRecvData extends Thread{
        /**
         * Whatever one read returns is parsed as a single frame of up to 4096 bytes.
         */
        public static final int RECV_DATA_BUF_SIZE = 4096;
        private byte[] recvDataBuf = new byte[RECV_DATA_BUF_SIZE];

        private byte cmdCode = 0;
        private byte protocolId = 0;
        private short recvLen = 0;

        /**
         * Reused for every frame and refilled by getCmdheadAndExestatus before each use.
         */
        FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead();
        FrameHandle.ExecuteStatus exeStatus = new FrameHandle.ExecuteStatus();

        @Override
        public void run(){
            try {
                mTxrxTcpSocket.connect(new InetSocketAddress(mRemoteIp,mRemotePort),CONNECT_TIMEOUT);
            } catch (IOException e) {
                e.printStackTrace();
                // mServeStarted is written before isConnectBuilding is cleared because StartServe
                // reads it as soon as the flag drops.
                mServeStarted = false;
                isConnectBuilding = false;
                return;
            }

            try {
                iStream = mTxrxTcpSocket.getInputStream();
                oStream = mTxrxTcpSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();

                //结束socket的链接
                exceptionDisconnctHandle();

                isConnectBuilding = false;
                return;
            }

            bExceptionDisConnect = true;

            // Set before isConnectBuilding is cleared, for the same ordering reason as the failure
            // paths.
            mServeStarted = true;

            isConnectBuilding = false;

            //链接以后的操作
            while(true) {
                // mServeStarted becomes false in exceptionDisconnctHandle and StopServe, so this
                // check also ends the loop after a failed write.
                if(!mServeStarted || !mTxrxTcpSocket.isConnected() || mTxrxTcpSocket.isClosed()) {
                    DebugOut.Out("ThreadRecvData@" + "ThreadRecvData线程结束");
                    break;
                }
                try {
                    //阻塞接口，读取数据.所以调用断开后，本线程也会结束
                    recvLen = (short) iStream.read(recvDataBuf);
                    // -1 means the peer closed its side of the stream.
                    if(mTxrxTcpSocket.isInputShutdown() || (-1 == recvLen))
                    {
                        DebugOut.Out("ThreadRecvData@" + "input流已关闭,远程链接断开？？？？？");
                        //结束socket的链接
                        exceptionDisconnctHandle();

                        //当断开连接为非主动断开，则投递消息
                        if(bExceptionDisConnect){
                            //向通知消息列表中添加解析服务停止
                            TcpRecvBackgroundService.getTcpReceBGMsgHandler().sendEmptyMessage(TcpRecvBackgroundService.WHATMESSAGE_KETTLE_EXCEPTION_DISCONNECT);
                        }
                        break;
                    }

                } catch (IOException e) {
                    // Also reached when StopServe closes the socket under a blocked read, which is
                    // why bExceptionDisConnect decides whether to post.
                    e.printStackTrace();

                    try {
                        if(mTxrxTcpSocket.isClosed() == false)
                        {
                            mTxrxTcpSocket.close();
                        }
                        DebugOut.Out("ThreadRecvData@" + "TCP等待接收数据中发生异常终止");

                        //结束socket的链接
                        exceptionDisconnctHandle();

                        //当断开连接为非主动断开，则投递消息
                        if(bExceptionDisConnect){
                            DebugOut.Out("ThreadRecvData@" + "链接异常断开，投递消息通知");
                            //向通知消息列表中添加解析服务停止
                            TcpRecvBackgroundService.getTcpReceBGMsgHandler().sendEmptyMessage(TcpRecvBackgroundService.WHATMESSAGE_KETTLE_EXCEPTION_DISCONNECT);
                        }

                        break;

                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // Reached only if closing the socket itself threw.
                    break;
                }

                if(recvLen != 0){
                    DebugOut.Out("ThreadRecvData@" + "接收:len=" + recvLen + "#data=" + TypeConverter.Bytes2HexStringWithBlank(recvDataBuf, recvLen));
                    //获得命令类型
                    cmdCode = FrameHandle.getCmdCode(recvDataBuf, recvLen);
                    protocolId = FrameHandle.getProtocolId(recvDataBuf, recvLen);
                    DebugOut.Out("$$$protocolId:" + protocolId + "$$$");

                    //服务器发送过来的0x40命令直接忽略
                    if(cmdCode == 64){
                        DebugOut.Out("%%%%%%%%%%%%收到0x40命令%%%%%%%%%%%");
                        // continue also skips the heartbeat handling below, so this frame never
                        // counts as a heartbeat reply.
                        continue;
                    }
                    else if(MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_OUTLINE == MyApplication.getMyApp().getKettleTcpLinkType())
                    {
                        // Any other frame arriving while the link type is OUTLINE switches it to
                        // INLINE, which later makes 0x20 frames eligible as responses.
                        MyApplication.getMyApp().setKettleTcpLinkType(MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_INLINE);
                    }
                    boolean bReported = false;
                    //当是心跳响应帧的时候：
                    if(bCheckHearbeatResponseTimeout)
                    {

                        if(mHeartbeatDeal_IF != null){
                            DebugOut.Out("SendData@" + "心跳包响应处理responseHandle");
                            HeartbeatResponseTimeOutCnt = 0;
                            mHeartbeatDeal_IF.responseHandle(protocolId,cmdCode, recvDataBuf, recvLen);
                            //等待心跳响应期间收到的数据帧也作为上报数据传递
                            if(mReportDataDeal_IF != null){
                                mReportDataDeal_IF.DealReportData(protocolId,recvDataBuf, recvLen);
                                bReported = true;
                            }

                            long nowTime = System.currentTimeMillis();
                            Log.d(testTag, String.format("0x%02x:%d", cmdCode, nowTime - testHeartBeatUseTime));
                            testHeartBeatUseTime = nowTime;
                        }

                        bCheckHearbeatResponseTimeout = false;
                        headbeatFreedTime = 0;
                        // Returns to the idle phase so the next heartbeat is 20 s after this
                        // reply.
                        bCheckHeartbeatReach = true;
                    }

                    switch (cmdCode) {
                        //报文和命令反馈：0xA0、0xA1、0xB0
                        case FrameHandle.CMDCODE_REGISTER_CONNECTION:
                        case FrameHandle.CMDCODE_MODIFY_COMM_PASSWORD:
                        case FrameHandle.CMDCODE_READ_WORKING_INFO:
                        {
                            FrameHandle.getCmdheadAndExestatus(recvDataBuf, recvLen, cmdHead, exeStatus);
                            //匹配APPUID,如果不是我处理的帧，则直接忽略
                            if (!Arrays.equals(MyApplication.getMyApp().mConfigInfoManager.getAppUid(), cmdHead.AppUid)) {
                                DebugOut.Out(String.format("==>0x%02x:APP UID not match.不应是我处理的响应帧", cmdCode));
                                break;
                            }
                            //如果是本指令的应答帧，匹配APPUID成功，处理之
                            if (isWaitingReponse && (mCmdOfWaitingReponse == cmdCode)) {
                                if (mResponseDataDeal_IF != null) {
                                    DebugOut.Out("ThreadRecvData@" + "调用dealResponseData，处理命令的响应帧");
                                    mResponseDataDeal_IF.dealResponseData(protocolId, cmdCode, recvDataBuf, recvLen);
                                    // The wait is cleared here only when a handler was set; with a
                                    // null handler it lasts until its timeout, or for good under
                                    // TIMEOUT_WAIT_ALWAYS.
                                    resetWaitResponseParamters();
                                }
                            }
                            break;
                        }
                        //上报指令：0xF0
                        case FrameHandle.CMDCODE_REPORT_WORKINGINFO: {
                            //做数据上报处理，主动上报
                            if (mReportDataDeal_IF != null && !bReported) {
                                DebugOut.Out("ThreadRecvData@" + String.format("0x%02x:%s", cmdCode, "处理主动上报数据"));
                                long nowTime = System.currentTimeMillis();
                                Log.d(testTag, String.format("0x%02x:%d", cmdCode, nowTime - testF0UseTime));
                                testF0UseTime = nowTime;
                                mReportDataDeal_IF.DealReportData(protocolId, recvDataBuf, recvLen);
                            }
                        }
                        break;
                        //0xD0、0xC0、0xC1
                        case FrameHandle.CMDCODE_ABORT_NORMAL:
                        case FrameHandle.CMDCODE_HEAT_WATER_IMMEDI:
                        case FrameHandle.CMDCODE_HEAT_WATER_TIMING: {
                            FrameHandle.getCmdheadAndExestatus(recvDataBuf, recvLen, cmdHead, exeStatus);
                            //执行状态非0且APPUID不匹配时，不是我处理的帧，直接忽略
                            if ((exeStatus.status != FrameHandle.ExecuteStatus.EXE_STATUS_SUCCESS) && (!Arrays.equals(MyApplication.getMyApp().mConfigInfoManager.getAppUid(), cmdHead.AppUid))) {
                                DebugOut.Out(String.format("==>0x%02x:APP UID not match.不应是我处理的响应帧", cmdCode));
                                break;
                            }

                            //当前如果是等待命令的响应帧的处理
                            if (isWaitingReponse && (mCmdOfWaitingReponse == cmdCode) && mResponseDataDeal_IF != null) {
                                DebugOut.Out("ThreadRecvData@" + "调用dealResponseData，处理命令的响应帧");
                                long nowTime = System.currentTimeMillis();
                                Log.d(testTag, String.format("0x%02x:%d", cmdCode, nowTime - testCmdCodeUseTime));

                                testCmdCodeUseTime = nowTime;
                                mResponseDataDeal_IF.dealResponseData(protocolId, cmdCode, recvDataBuf, recvLen);
                                resetWaitResponseParamters();
                            } else {
                                //做数据上报处理，主动上报
                                if (mReportDataDeal_IF != null && !bReported) {
                                    DebugOut.Out("~~~ThreadRecvData@" + String.format("0x%02x:%s", cmdCode, "被当作特殊的主动上报数据来处理"));
                                    mReportDataDeal_IF.DealReportData(protocolId, recvDataBuf, recvLen);
                                }
                            }
                        }
                        break;
                        //0x20命令，仅在链接类型为2时作为响应帧处理
                        case FrameHandle.CMDCODE_REGISTER_USERINFO:{
                            // On any other link type this command is dropped without a log entry.
                            if(MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_INLINE == MyApplication.getMyApp().getKettleTcpLinkType()){
                                //如果是正在等待命令反馈数据帧中
                                if (isWaitingReponse && (mCmdOfWaitingReponse == cmdCode)) {
                                    if (mResponseDataDeal_IF != null) {
                                        DebugOut.Out("ThreadRecvData@" + "调用dealResponseData，处理命令的响应帧");
                                        mResponseDataDeal_IF.dealResponseData(protocolId, cmdCode, recvDataBuf, recvLen);
                                        resetWaitResponseParamters();
                                    }
                                }
                            }
                        }
                        break;
                        default: {
                            DebugOut.Out("ThreadRecvData@" + "不能识别的命令" + String.format("0x%02x", cmdCode));
                        }
                        break;
                    }
                }
            }

        }
    }

    /**
     * Puts the heartbeat into its idle phase with all counters at zero; the first heartbeat is due
     * 50 ticks later.
     */
    private void startHeartBeatCheck() {
        DebugOut.Out("startHeartBeatCheck:心跳时间间隔为" + heartbeatInterval);
        HeartbeatResponseTimeOutCnt = 0;
        headbeatFreedTime = 0;
        bCheckHeartbeatReach = true;

        headbeatResponseWaitUsedTime = 0;
        bCheckHearbeatResponseTimeout = false;
    }

    /**
     * Runs on the timer thread. The idle phase and the response phase exclude each other through
     * the else-if, so at most one counter advances per tick.
     */
    private void CheckHeatBeat() {
        //在间隔时间到达后，检查是否进行心跳包的发送
        if(bCheckHeartbeatReach){
            boolean bFreedTimeArrive = false;

            headbeatFreedTime += baseTickTimeInterval;
            if(headbeatFreedTime >= heartbeatInterval){
                bFreedTimeArrive = true;
            }


            if(bFreedTimeArrive){

                DebugOut.Out("CheckHeatBeat@" + "心跳时间到达，发送心跳包");
                if(mHeartbeatDeal_IF != null){
                    // The response phase is armed only when SendData receives
                    // CMDCODE_READ_WORKING_INFO. If the handler sends nothing, both flags stay
                    // false after this tick and neither phase runs again.
                    mHeartbeatDeal_IF.sendHeartBeatData();
                }
                headbeatFreedTime = 0;
                bCheckHeartbeatReach = false;
            }
        }
        else if(bCheckHearbeatResponseTimeout)
        {
            boolean bFreedTimeArrive = false;
            headbeatResponseWaitUsedTime += baseTickTimeInterval;

            int heartbeatResponseTimeout;
            if(MyApplication.KETTLE_TCPLINK_TYPE_WIFILAN == MyApplication.getMyApp().getKettleTcpLinkType()){//wifi链接
                heartbeatResponseTimeout = heartbeatResponseTimeoutWithWifi;
            }
            else {//其它均为有网络链接
                heartbeatResponseTimeout = heartbeatResponseTimeoutWithInternet;
            }
            // For example, on an internet link the wait reaches 8000 ms on the 20th tick and
            // expires then.
            if(headbeatResponseWaitUsedTime >= heartbeatResponseTimeout){
                bFreedTimeArrive = true;
            }
            if(bFreedTimeArrive)	//心跳包等待响应时间到达
            {
                headbeatResponseWaitUsedTime = 0;
                HeartbeatResponseTimeOutCnt++;
                DebugOut.Out("CheckHeatBeat%%%%%%%%%%，心跳响应连续超时：" + HeartbeatResponseTimeOutCnt + "次");
                //两次心跳超时，则调用超时处理。
                if(HeartbeatResponseTimeOutCnt < 2){
                    headbeatResponseWaitUsedTime = 0;
                    bCheckHearbeatResponseTimeout = false;

                    mHeartbeatDeal_IF.sendHeartBeatData();
                    DebugOut.Out("CheckHeatBeat%%%%%%%%%%%重发心跳包");
                }
                else {
                    // A second expiry in a row resets the count, reports the timeout and returns
                    // to the idle phase, so heartbeats resume 20 s later.
                    HeartbeatResponseTimeOutCnt = 0;
                    if(mHeartbeatDeal_IF != null){
                        mHeartbeatDeal_IF.timeOutHandle();
                    }
                    headbeatResponseWaitUsedTime = 0;
                    bCheckHearbeatResponseTimeout = false;

                    headbeatFreedTime = 0;
                    bCheckHeartbeatReach = true;
                }
            }
        }
    }

    //停止心跳包检查
    private void stopHeartBeatCheck() {
        // With both flags cleared, timer ticks do nothing for the heartbeat until
        // startHeartBeatCheck or SendData re-arms it.
        bCheckHeartbeatReach = false;
        bCheckHearbeatResponseTimeout = false;
        HeartbeatResponseTimeOutCnt = 0;
        DebugOut.Out("stopHeartBeatCheck@" + "停止心跳检查");
    }

    /**
     * Counted in ticks, so the timeout fires on the first tick at or past it. For example, 1000 ms
     * fires on the 3rd tick, at 1200 ms. TIMEOUT_WAIT_ALWAYS never times out.
     */
    private void startReponseWaitTimeoutCheck(long waitTimeoutTime) {
        WaitingReponseUsedTime = 0;
        WaitingReponseTimeOutTime = waitTimeoutTime;
        bCheckWaitingReponseTime = waitTimeoutTime != TIMEOUT_WAIT_ALWAYS;
        DebugOut.Out("startReponseWaitTimeoutCheck@" + "开始命令响应等待超时检查");
    }

    /**
     * Runs on the timer thread; each tick adds 400 ms and expires the wait once the total reaches
     * the requested time.
     */
    private void CheckReponseWait() {
        if(bCheckWaitingReponseTime){
            WaitingReponseUsedTime += baseTickTimeInterval;
            if(WaitingReponseUsedTime >= WaitingReponseTimeOutTime)
            {
                // Read once: the receive thread may clear the field at the same moment.
                TCP_ResponseData_Deal_IF dealIF = mResponseDataDeal_IF;
                if(dealIF != null){
                    DebugOut.Out("CheckReponseWait@" + "响应已超时，调用responseTimeout，进行超时处理");
                    // The handler is told which command timed out before the wait is cleared, so
                    // mCmdOfWaitingReponse still holds it.
                    dealIF.responseTimeout(mCmdOfWaitingReponse);
                }
                // Clearing the wait lets the next non-heartbeat SendData proceed.
                resetWaitResponseParamters();
            }
        }
    }

    /**
     * Only stops the counting; startReponseWaitTimeoutCheck resets the used time on the next wait.
     */
    private void stopReponseWaitTimeoutCheck() {
        bCheckWaitingReponseTime = false;
        DebugOut.Out("stopReponseWaitTimeoutCheck@" + "停止命令响应等待超时检查");
    }

    //链接异常处理
    private void exceptionDisconnctHandle() {
        if(mTxrxTcpSocket.isClosed() == false)
        {
            try {
                mTxrxTcpSocket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        //响应等待参数重置
        resetWaitResponseParamters();

        //定时器停止
        if(baseTickTime != null){
            baseTickTime.cancel();
        }
        stopHeartBeatCheck();

        //启用状态标识复位.
        mServeStarted = false;
    }

    //响应等待参数重置
    private void resetWaitResponseParamters() {
        // Guarded so repeated calls from stop, disconnect, response and timeout paths are no-ops
        // once the wait is over.
        if(isWaitingReponse) {
            stopReponseWaitTimeoutCheck();
            isWaitingReponse = false;
            mCmdOfWaitingReponse = 0;
            mResponseDataDeal_IF = null;
        }
    }
}
