/*
 * Turns connection-state messages into kettle status queries, local UI broadcasts and reconnect
 * attempts. onCreate builds a static handler, which other code reaches through
 * getTcpReceBGMsgHandler to post messages. It also registers a receiver that restarts the TCP
 * receive on a new thread whenever connectivity changes. On a connect or register success, the
 * handler asks the active kettle for its working info; a good reply fills the application's shared
 * working-info object and triggers a local broadcast. Failure and disconnect messages clear that
 * info and broadcast. An abnormal disconnect also stops the link and enters reconnect mode.
 */
package com.norderen.www.yidingkettle.network;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.debug.DebugOut;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.protocol.FrameHandle;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;

/*
 * 启动连接和接收数据的服务
 * 
 * */
public class TcpRecvBackgroundService extends Service {
    /**
     * Values for Message.what that the handler switches on; 1 and 7 share one branch.
     */
    public static final int WHATMESSAGE_KETTLE_CONNECT_SUCCESS = 1;
    public static final int WHATMESSAGE_KETTLE_CONNECT_FAILED = 2;
    public static final int WHATMESSAGE_KETTLE_CONNECT_FAILED_LINKCOUNT_LIMIT = 3;
    public static final int WHATMESSAGE_KETTLE_NORMAL_DISCONNECT = 4;
    public static final int WHATMESSAGE_KETTLE_EXCEPTION_DISCONNECT = 5;
    public static final int WHATMESSAGE_RECONNECT = 6;
    public static final int WHATMESSAGE_KETTLE_REGISTER_SUCCESS = 7;

    /**
     * Kept as a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver mConnectChangeBroadcastReceiver;
    /**
     * Static so senders can post without a service reference; it is null until onCreate runs and
     * is replaced on each onCreate.
     */
    private static Handler mTcpReceBGMsgHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // Built with the no-argument Handler constructor, so it binds to the looper of onCreate's
        // thread (the main thread) and handleMessage runs there.
        mTcpReceBGMsgHandler = new TcpReceBGMsgHandler();

        mConnectChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The restart runs on a fresh thread so onReceive returns without waiting for it.
                new Thread() {
                    @Override
                    public void run() {
                        MyApplication.getMyApp().startTcpRecvByNettype(true);
                    }
                }.start();
            }
        };
        IntentFilter mFilter = new IntentFilter();
        // Every connectivity change, including a loss of network, leads to a restart attempt.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mConnectChangeBroadcastReceiver, mFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mConnectChangeBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    public static Handler getTcpReceBGMsgHandler() {
        return mTcpReceBGMsgHandler;
    }

    /**
     * The intent field is reused by the failure and disconnect branches; the success branch uses
     * its own local intent.
     */
    protected class TcpReceBGMsgHandler extends Handler {
        Intent intent;

        @Override
        public void handleMessage(Message msg) {
            try {
                // Every message waits about 100 ms on the handler's thread before it is handled,
                // and any queued messages wait behind it.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            switch (msg.what) {
                case WHATMESSAGE_KETTLE_CONNECT_SUCCESS:
                case WHATMESSAGE_KETTLE_REGISTER_SUCCESS://注册成功或连接成功
                    DebugOut.Out("收到消息:" + msg.what + "@WHATMESSAGE_KETTLE_CONNECT_SUCCESS");
                    // With no active kettle, nothing is sent and the branch only logs.
                    KettleObject curKettle = KettleListManager.getInstance(MyApplication.getMyApp()).getActivateKettle();
                    if (null != curKettle) {
                        //如果有激活的烧水壶，询问一次壶的状态
                        byte[] tar_uid_bytes = TypeConverter.HexString2Bytes(curKettle.getId());
                        byte[] src_uid_bytes = MyApplication.getMyApp().mConfigInfoManager.getAppUid();
                        FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead(tar_uid_bytes, src_uid_bytes, curKettle.getPassword().getBytes());
                        byte[] sendData = FrameHandle.PackageCmd_ReadWorkingInfo(cmdHead);
                        // mTcpTransRecvOp calls back into the listener below with the reply or a
                        // timeout after CMD_RESPONSE_TIMEOUT_DEFAULT.
                        MyApplication.getMyApp().mTcpTransRecvOp.send(sendData, FrameHandle.CMDCODE_READ_WORKING_INFO, new TcpTxRxBase.TCP_ResponseData_Deal_IF() {
                            @Override
                            public void responseTimeout(byte cmdCode) {
                                //如果回复超时，则停止接收数据并开始重连
                                //发送询问壶的状态，没有得到回复
                                if (MyApplication.KETTLE_TCPLINK_TYPE_WIFILAN == MyApplication.getMyApp().getKettleTcpLinkType()) {
                                    MyApplication.getMyApp().mTcpTransRecvOp.stop();
                                    MyApplication.getMyApp().mTcpTransRecvOp.enterReconnectMode(10);
                                }
                            }

                            @Override
                            public void responsePrepare(byte cmdCode) {

                            }

                            @Override
                            public void dealResponseData(byte protocolId, byte cmdCode, byte[] recvBuf, short recvLen) {
                                // The callback may see other command codes, so only the
                                // read-working-info reply is parsed.
                                if (FrameHandle.CMDCODE_READ_WORKING_INFO == cmdCode) {//如果是烧水工作信息结果
                                    //提取烧水工作信息，
                                    FrameHandle.CmdHead cmdHeadTmp = new FrameHandle.CmdHead();
                                    FrameHandle.ExecuteStatus retStatus = new FrameHandle.ExecuteStatus();
                                    // Protocol V1 uses the older extractor; any other protocol id
                                    // goes to the _New extractor.
                                    if (FrameHandle.KETTLE_PROTOCOL_ID_V1 == protocolId) {
                                        // Results are written in place into the application's
                                        // shared curWorkingInfo, and retStatus reports whether
                                        // parsing succeeded.
                                        FrameHandle.ExtractAck_ReadWorkingInfo(recvBuf, recvLen, cmdHeadTmp, retStatus, MyApplication.getMyApp().curWorkingInfo);
                                    } else {
                                        FrameHandle.ExtractAck_ReadWorkingInfo_New(recvBuf, recvLen, cmdHeadTmp, retStatus, MyApplication.getMyApp().curWorkingInfo);
                                    }

                                    // Only a successful parse sends the broadcast.
                                    if (FrameHandle.ExecuteStatus.EXE_STATUS_SUCCESS == retStatus.status) {
										/*提取工作信息成功,发送广播以更新界面的壶状态显示*/
                                        Intent intent = new Intent();
                                        intent.setAction("com.norderen.www.yidingkettle.ACTION_BRAODCAST_RECVED_WORKINGINFO");
                                        MyApplication.getMyApp().mLocalBroadcastManager.sendBroadcast(intent);
                                    }
                                }
                            }
                        }, GlobalConstants.CMD_RESPONSE_TIMEOUT_DEFAULT);
                    }
                    break;

                // Clears the working info before broadcasting, so receivers read the reset state.
                case WHATMESSAGE_KETTLE_CONNECT_FAILED:
                    DebugOut.Out("收到消息:" + msg.what + "@WHATMESSAGE_KETTLE_CONNECT_FAILED");
                    MyApplication.getMyApp().resetCurWorkingInfo();
                    intent = new Intent();
                    intent.setAction("com.norderen.www.yidingkettle.ACTION_BRAODCAST_CONNECT_FAILURE");
                    MyApplication.getMyApp().mLocalBroadcastManager.sendBroadcast(intent);
                    break;

                // A distinct action lets receivers tell a link-count limit apart from other
                // connect failures.
                case WHATMESSAGE_KETTLE_CONNECT_FAILED_LINKCOUNT_LIMIT:
                    DebugOut.Out("收到消息:" + msg.what + "@WHATMESSAGE_KETTLE_CONNECT_FAILED_LINKCOUNT_LIMIT");
                    MyApplication.getMyApp().resetCurWorkingInfo();
                    intent = new Intent();
                    intent.setAction("com.norderen.www.yidingkettle.ACTION_BRAODCAST_CONNECT_FAILURE_LINKCOUNT_LIMIT");
                    MyApplication.getMyApp().mLocalBroadcastManager.sendBroadcast(intent);
                    break;

                // Reuses the working-info action so the UI redraws from the reset info; no
                // reconnect is started here.
                case WHATMESSAGE_KETTLE_NORMAL_DISCONNECT:
                    DebugOut.Out("收到消息:" + msg.what + "@WHATMESSAGE_KETTLE_NORMAL_DISCONNECT");
                    MyApplication.getMyApp().resetCurWorkingInfo();
                    //发个广播更新一下界面
                    intent = new Intent();
                    intent.setAction("com.norderen.www.yidingkettle.ACTION_BRAODCAST_RECVED_WORKINGINFO");
                    MyApplication.getMyApp().mLocalBroadcastManager.sendBroadcast(intent);
                    break;

                case WHATMESSAGE_KETTLE_EXCEPTION_DISCONNECT:
                    DebugOut.Out("收到消息:" + msg.what + "@WHATMESSAGE_KETTLE_EXCEPTION_DISCONNECT");
                    // Unlike the normal disconnect, this branch also marks the link type as no
                    // link.
                    MyApplication.getMyApp().setKettleTcpLinkType(MyApplication.KETTLE_TCPLINK_TYPE_NOLINK);//连接断开了，则将连接状态置0
                    MyApplication.getMyApp().resetCurWorkingInfo();
                    //发个广播更新一下界面
                    intent = new Intent();
                    intent.setAction("com.norderen.www.yidingkettle.ACTION_BRAODCAST_RECVED_WORKINGINFO");
                    MyApplication.getMyApp().mLocalBroadcastManager.sendBroadcast(intent);
                    //非正常断开，则断开连接并重连
                    MyApplication.getMyApp().mTcpTransRecvOp.stop();
                    MyApplication.getMyApp().mTcpTransRecvOp.enterReconnectMode(10);
                    break;

                case WHATMESSAGE_RECONNECT:
                    DebugOut.Out("收到消息:" + msg.what + "@WHATMESSAGE_RECONNECT");
                    // Runs on a new thread, as the connectivity receiver does, keeping the
                    // handler's thread free.
                    new Thread() {
                        @Override
                        public void run() {
                            MyApplication.getMyApp().startTcpRecvByNettype(true);
                        }
                    }.start();
                    break;

                default:
                    // Unknown codes fall to Handler's default, which does nothing.
                    super.handleMessage(msg);
            }
        }
    }

}
