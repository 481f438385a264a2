/*
 * Runs one TcpTxRxBase link to the kettle, either direct on the LAN or through the internet
 * server. Incoming report frames go to a handler that updates the shared working info in
 * MyApplication, broadcasts a refresh, and plays a sound or posts a notification for entering
 * keep-warm and for alarm events. The heartbeat implementation polls working info and tracks
 * whether the server path answers. A LAN timeout stops the link and enters reconnect mode, where a
 * Timer keeps posting reconnect messages to TcpRecvBackgroundService until start succeeds or stop
 * is called.
 */
package com.norderen.www.yidingkettle.network;

import android.content.Intent;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.SOSActivity;
import com.norderen.www.yidingkettle.debug.DebugOut;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.manager.SoundManager;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.protocol.FrameHandle;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;

import java.util.Timer;
import java.util.TimerTask;

public class TCPTransRecvOperate {
    /**
     * cmdHead and exeStatus are reused by every call, so each frame overwrites what the previous
     * one parsed.
     */
    public static class Default_TCP_DealReportdata_if implements TcpTxRxBase.TCP_ReportData_Deal_IF {
        FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead();
        FrameHandle.ExecuteStatus exeStatus = new FrameHandle.ExecuteStatus();
        Intent intent;
        /**
         * Holds the last alarm that was announced, so a repeated report of the same event stays
         * silent; 0 means none is pending.
         */
        private byte lastEventType = 0;
        /**
         * Set once keep-warm has been announced and cleared only when the kettle goes idle, so the
         * hint fires once per keep-warm period.
         */
        private boolean hintEnterKeepMode = false;

        /**
         * First decides from the command code whether the frame changed the working info, then
         * runs the refresh, keep-warm hint and alarm steps only in that case.
         */
        @Override
        public void DealReportData(byte protocolId, byte[] recvBuf, short recvLen) {
            boolean isUpdateIFAndSoundHint = false;

            byte cmdCode = FrameHandle.getCmdCode(recvBuf,recvLen);
            switch (cmdCode) {
                // Nothing is parsed in this branch; the refresh and hints run against whatever
                // curWorkingInfo already holds.
                case FrameHandle.CMDCODE_READ_WORKING_INFO:
                    // 读工作信息
                    isUpdateIFAndSoundHint=true;
                    break;
                case FrameHandle.CMDCODE_REPORT_WORKINGINFO:
                    // 上报工作信息
                    if(FrameHandle.KETTLE_PROTOCOL_ID_V1 == protocolId) {
                        FrameHandle.Report_WorkingInfo(recvBuf, recvLen, cmdHead, MyApplication.getMyApp().curWorkingInfo);
                    }
                    else {
                        FrameHandle.Report_WorkingInfo_New(recvBuf, recvLen, cmdHead, MyApplication.getMyApp().curWorkingInfo);
                    }
                    isUpdateIFAndSoundHint=true;
                    break;
                default:
                    {
                        // Header and execution status are parsed first. Only successful acks of
                        // heat-now, timed heat or abort update the working info; any other code or
                        // a failed status leaves the flag false and nothing else happens.
                        FrameHandle.getCmdheadAndExestatus(recvBuf, recvLen, cmdHead, exeStatus);
                        if (exeStatus.status == FrameHandle.ExecuteStatus.EXE_STATUS_SUCCESS){
                            if (FrameHandle.CMDCODE_HEAT_WATER_IMMEDI == cmdCode) {
                                if(FrameHandle.KETTLE_PROTOCOL_ID_V1 == protocolId) {
                                    FrameHandle.ExtractAck_HeatWaterImmedi(recvBuf, recvLen, cmdHead, exeStatus,MyApplication.getMyApp().curWorkingInfo);
                                }
                                else {
                                    FrameHandle.ExtractAck_HeatWaterImmedi_New(recvBuf, recvLen, cmdHead, exeStatus,MyApplication.getMyApp().curWorkingInfo);
                                }
                                isUpdateIFAndSoundHint=true;
                            } else if (FrameHandle.CMDCODE_HEAT_WATER_TIMING == cmdCode) {
                                if(FrameHandle.KETTLE_PROTOCOL_ID_V1 == protocolId) {
                                    FrameHandle.ExtractAck_HeatWaterTiming(recvBuf, recvLen, cmdHead, exeStatus,MyApplication.getMyApp().curWorkingInfo);
                                }
                                else {
                                    FrameHandle.ExtractAck_HeatWaterTiming_New(recvBuf, recvLen, cmdHead, exeStatus,MyApplication.getMyApp().curWorkingInfo);
                                }
                                isUpdateIFAndSoundHint=true;
                            } else if (FrameHandle.CMDCODE_ABORT_NORMAL == cmdCode) {
                                if(FrameHandle.KETTLE_PROTOCOL_ID_V1 == protocolId) {
                                    FrameHandle.ExtractAck_AbortNormal(recvBuf, recvLen, cmdHead, exeStatus,MyApplication.getMyApp().curWorkingInfo);
                                }
                                else {
                                    FrameHandle.ExtractAck_AbortNormal_New(recvBuf, recvLen, cmdHead, exeStatus,MyApplication.getMyApp().curWorkingInfo);
                                }
                                isUpdateIFAndSoundHint = true;
                            }
                        }
                        break;
                    }
            }

            if(isUpdateIFAndSoundHint){
                // The UI refresh broadcast is sent only while the app is in the foreground.
                if(MyApplication.getMyApp().isAppOnForeground()) {
                    intent = new Intent();
                    intent.setAction("com.norderen.www.yidingkettle.ACTION_BRAODCAST_RECVED_WORKINGINFO");
                    MyApplication.getMyApp().mLocalBroadcastManager.sendBroadcast(intent);
                }

                //进入和退出保温提示
                if (MyApplication.getMyApp().curWorkingInfo.CurStatus.StatusType == FrameHandle.STATUS_TYPE_IDLE){
                    hintEnterKeepMode=false;
                }
                else if (FrameHandle.STATUS_TYPE_KEEP==MyApplication.getMyApp().curWorkingInfo.CurStatus.StatusType && !hintEnterKeepMode){
                    hintEnterKeepMode=true;
                    // In the foreground a sound is played; in the background a notification with
                    // that sound is posted instead.
                    if(MyApplication.getMyApp().isAppOnForeground()){
                        SoundManager.playStreamOfSoundPool(SoundManager.SOUND_CLASS_OTHER, SoundManager.SOUND_TYPE_OTHER_ENTER_KEEP);
                    }
                    else {
                        MyApplication.getMyApp().sendNotification(SoundManager.getSoundResIdByOtherType(SoundManager.SOUND_TYPE_OTHER_ENTER_KEEP), MyApplication.getMyApp().getResources().getString(R.string.app_name), "已进入保温模式");
                    }
                }

                //报警提示
                byte eventType = MyApplication.getMyApp().curWorkingInfo.CurEvent.EventType;
                // Example: SHAOSHUI reported twice in a row alerts once; an intervening
                // EVENT_TYPE_NONE resets lastEventType so the next SHAOSHUI alerts again. GANSHAO
                // alerts on every frame that carries it.
                if(eventType == FrameHandle.EVENT_TYPE_NONE){
                    lastEventType = 0;
                }
                else if (eventType == lastEventType && (FrameHandle.EVENT_TYPE_GANSHAO != eventType)){
                    // 同一报警不重复提示
                }
                else{
                    // Recorded before the sub-cases, so even a suppressed BOILED or an SOS counts
                    // as announced for the repeat check.
                    lastEventType=eventType;

                    // BOILED is silently recorded when the water parameters have keep-warm set to
                    // 1.
                    if((FrameHandle.EVENT_TYPE_BOILED == eventType) && (1 == MyApplication.getMyApp().curWorkingInfo.WaterParam.isKeepWarm)) {
                        // 保温中不提示该事件
                    }
                    else if(FrameHandle.EVENT_TYPE_SOS == eventType){
                        // isSOS keeps repeated SOS frames from opening SOSActivity more than once
                        // while it is set.
                        if(!MyApplication.getMyApp().mSOSInfo.isSOS) {
                            MyApplication.getMyApp().mSOSInfo.isSOS = true;
                            Intent intent = new Intent(MyApplication.getMyApp(), SOSActivity.class);
                            // NEW_TASK is required because the activity is started from the
                            // application context rather than from an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MyApplication.getMyApp().startActivity(intent);
                        }
                    }
                    else{
                        if (MyApplication.getMyApp().isAppOnForeground()){
                            // HUZUOFENLI sounds only when it arrives in a report or read-info
                            // frame, not in a command ack; every other event always sounds.
                            if((FrameHandle.EVENT_TYPE_HUZUOFENLI != eventType) || (cmdCode == FrameHandle.CMDCODE_REPORT_WORKINGINFO) || (cmdCode == FrameHandle.CMDCODE_READ_WORKING_INFO) ) {
                                SoundManager.playStreamOfSoundPool(SoundManager.SOUND_CLASS_EVENT, eventType);
                            }
                        }
                        else{
                            // HUZUOFENLI is never notified in the background. Events other than
                            // SHAOSHUI, GANSHAO and SISHUI get a notification with an empty
                            // message text.
                            if (FrameHandle.EVENT_TYPE_HUZUOFENLI != eventType) {
                                String msgText = "";
                                if ((FrameHandle.EVENT_TYPE_SHAOSHUI == eventType) || (FrameHandle.EVENT_TYPE_GANSHAO == eventType)) {
                                    msgText = "水壶将自动终止烧水。请加水后重启。";
                                } else if (FrameHandle.EVENT_TYPE_SISHUI == eventType) {
                                    msgText = "水不新鲜，请更换。";
                                }

                                MyApplication.getMyApp().sendNotification(SoundManager.getSoundResIdByEventType(eventType), FrameHandle.getTextByEventType(eventType), msgText);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns false for an empty address. A null handler falls back to the default one.
     * connectNetType 0 or any value outside 1 to 4 connects nothing. Type 1 connects to the given
     * address and port, while 2 to 4 ignore them and use the server constants.
     */
    public boolean start(String remoteIpAddr, int remotePort, int connectNetType,Default_TCP_DealReportdata_if tcp_DealReportdata_if) {
        boolean ret = false;
        if (remoteIpAddr.length() == 0) {

        } else {
            mCurTCP_DealReportdata_if = tcp_DealReportdata_if == null ? mDefaultTCP_DealReportdata_if : tcp_DealReportdata_if;

            // Link type is cleared before connecting, so a failed attempt leaves NOLINK.
            MyApplication.getMyApp().setKettleTcpLinkType(MyApplication.KETTLE_TCPLINK_TYPE_NOLINK);

            switch (connectNetType) {
                case 0:
                    break;
                case 1:
                    // WIFI直连
                    if (mTcpTxRxBase.StartServe(remoteIpAddr, remotePort, mCurTCP_DealReportdata_if,mMyHeartbeatDeal_IF)) {
                        MyApplication.getMyApp().setKettleTcpLinkType(MyApplication.KETTLE_TCPLINK_TYPE_WIFILAN);
                        ret = true;
                        DebugOut.Out("start:WIFI链接成功");
                    } else {
                        DebugOut.Out("start:WIFI链接失败");
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    // 外网，连接服务器
                    if (mTcpTxRxBase.StartServe(GlobalConstants.INTERNET_SERVER_IP, GlobalConstants.INTERNET_SERVER_PORT, mCurTCP_DealReportdata_if,mMyHeartbeatDeal_IF)) {
                        MyApplication.getMyApp().setKettleTcpLinkType(MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_OUTLINE);
                        ret = true;
                        DebugOut.Out("start:外网链接成功");
                    } else {
                        DebugOut.Out("start:外网链接失败");
                    }
                    break;
            }

            // A successful connect cancels any reconnect timer started after an earlier timeout.
            if (ret) {
                exitReconnectMode();
            }
        }
        return ret;
    }

    /**
     * Clears the link type and cancels reconnecting before closing the connection.
     */
    public void stop() {
        MyApplication.getMyApp().setKettleTcpLinkType(MyApplication.KETTLE_TCPLINK_TYPE_NOLINK);
        exitReconnectMode();
        mTcpTxRxBase.StopServe();
    }

    /**
     * Forwards all arguments unchanged to the underlying TcpTxRxBase.
     */
    public boolean send(byte[] sendBuf, byte cmdCode, TcpTxRxBase.TCP_ResponseData_Deal_IF deal_if,int msWaitTimeout) {
        return mTcpTxRxBase.SendData(sendBuf, cmdCode, deal_if,msWaitTimeout);
    }

    /**
     * Does nothing while already reconnecting. The timer first posts after delayEnter ms and then
     * every reconnectAfterDelay ms; with delayEnter 10 the posts come at 10, 10010, 20010 ms and
     * so on.
     */
    public void enterReconnectMode(int delayEnter) {
        if (isReconnecting) {
            DebugOut.Out("enterReconnectMode@已进入重连模式");
        } else {
            isReconnecting = true;
            DebugOut.Out("enterReconnectMode@启动重连模式，过" + delayEnter + "毫秒后，将进行重连");
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    DebugOut.Out("enterReconnectMode@重连消息已投递，过" + reconnectAfterDelay + "毫秒后，将再次发送");
                    TcpRecvBackgroundService.getTcpReceBGMsgHandler().sendEmptyMessage(TcpRecvBackgroundService.WHATMESSAGE_RECONNECT);
                }
            }, delayEnter, reconnectAfterDelay);
        }
    }

    /**
     * Cancels only when a timer exists and the flag is set. A cancelled Timer cannot be
     * rescheduled, which is why enterReconnectMode creates a new one each time.
     */
    private void exitReconnectMode() {
        if (reconnectTimer == null || (!isReconnecting)) {
        } else {
            reconnectTimer.cancel();
            isReconnecting = false;
            DebugOut.Out("exitReconnectMode@退出重链模式");
        }
    }

    /**
     * Reconnect repeat period in milliseconds.
     */
    private static final int reconnectAfterDelay=10000;
    private Timer reconnectTimer = null;
    private boolean isReconnecting = false;

    private TcpTxRxBase mTcpTxRxBase = new TcpTxRxBase();
    private Default_TCP_DealReportdata_if mDefaultTCP_DealReportdata_if=new Default_TCP_DealReportdata_if();
    /**
     * Set by start; the same handler is passed to StartServe.
     */
    private Default_TCP_DealReportdata_if mCurTCP_DealReportdata_if;

    private MyHeartbeatDeal_IF mMyHeartbeatDeal_IF = new MyHeartbeatDeal_IF();
    public class MyHeartbeatDeal_IF implements TcpTxRxBase.HeartbeatDeal_IF{
        @Override
        public void sendHeartBeatData() {
            // Without an activated kettle, the heartbeat sends nothing.
            KettleObject curKettle=KettleListManager.getInstance(MyApplication.getMyApp()).getActivateKettle();
            if(curKettle!=null){
                // The command header is built from the kettle id (a hex string turned into bytes),
                // the app uid and the password bytes.
                byte[] idBytes= TypeConverter.HexString2Bytes(curKettle.getId());
                byte[] appidBytes=MyApplication.getMyApp().mConfigInfoManager.getAppUid();
                FrameHandle. CmdHead cmdHead= new FrameHandle.CmdHead(idBytes,appidBytes,curKettle.getPassword().getBytes());
                byte[] sendData= FrameHandle.PackageCmd_ReadWorkingInfo(cmdHead);
                // Goes through the application's shared instance with no response handler and a
                // wait of 0.
                MyApplication.getMyApp().mTcpTransRecvOp.send(sendData,FrameHandle.CMDCODE_READ_WORKING_INFO,null,0);
            }
        }

        @Override
        public void responseHandle(byte protocolId, byte cmdCode, byte[] recvBuf, short recvLen) {
            // Any response while the internet link is OUTLINE shows that the server path works, so
            // the type is raised to INLINE.
            if(MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_OUTLINE == MyApplication.getMyApp().getKettleTcpLinkType()){
                MyApplication.getMyApp().setKettleTcpLinkType(MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_INLINE);
            }
            // Only read-working-info responses are parsed. Unlike the report handler, the refresh
            // broadcast here is sent whether or not the app is in the foreground.
            if(FrameHandle.CMDCODE_READ_WORKING_INFO == cmdCode){
                FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead();
                FrameHandle.ExecuteStatus exeStatus = new FrameHandle.ExecuteStatus();

                if(FrameHandle.KETTLE_PROTOCOL_ID_V1 == protocolId) {
                    FrameHandle.ExtractAck_ReadWorkingInfo(recvBuf, recvLen, cmdHead, exeStatus, MyApplication.getMyApp().curWorkingInfo);
                }
                else {
                    FrameHandle.ExtractAck_ReadWorkingInfo_New(recvBuf, recvLen, cmdHead, exeStatus, MyApplication.getMyApp().curWorkingInfo);
                }

                Intent intent = new Intent();
                intent.setAction("com.norderen.www.yidingkettle.ACTION_BRAODCAST_RECVED_WORKINGINFO");
                MyApplication.getMyApp().mLocalBroadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        public void timeOutHandle() {
            // A LAN timeout tears the link down and schedules reconnects starting 10 ms later.
            // Because stop sets NOLINK, the INLINE check below cannot also match.
            if(MyApplication.KETTLE_TCPLINK_TYPE_WIFILAN == MyApplication.getMyApp().getKettleTcpLinkType()) {
                MyApplication.getMyApp().mTcpTransRecvOp.stop();
                MyApplication.getMyApp().mTcpTransRecvOp.enterReconnectMode(10);
            }

            // An internet timeout keeps the connection open and only demotes the type to OUTLINE,
            // then broadcasts so the UI can show the change.
            if(MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_INLINE == MyApplication.getMyApp().getKettleTcpLinkType()) {
                MyApplication.getMyApp().setKettleTcpLinkType(MyApplication.KETTLE_TCPLINK_TYPE_INTERNET_OUTLINE);

                Intent intent = new Intent();
                intent.setAction("com.norderen.www.yidingkettle.ACTION_BRAODCAST_RECVED_WORKINGINFO");
                MyApplication.getMyApp().mLocalBroadcastManager.sendBroadcast(intent);
            }
        }
    }
}
