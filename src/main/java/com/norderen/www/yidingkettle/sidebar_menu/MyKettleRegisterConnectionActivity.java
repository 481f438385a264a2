/*
 * Registers this app with a kettle whose id, IP address, name and user name arrive in the
 * launching Intent, together with a need_build_connect flag. onCreate pre-fills the form from
 * those extras. The register button validates the input and then runs the work on a new thread.
 * When the flag is set, that thread first restarts the shared TCP operation against the kettle's
 * address, then sends a register frame built from the typed password and user name, and waits for
 * the ack. On status 0 it builds a KettleObject and puts it into the kettle list as the active
 * entry, replacing any entry with the same id. It then submits the list, notifies the background
 * TCP service and opens MainActivity. Every failure path cancels the progress dialog and shows a
 * message.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.www.yidingkettle.MainActivity;
import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.network.TcpRecvBackgroundService;
import com.norderen.www.yidingkettle.network.TcpTxRxBase;
import com.norderen.www.yidingkettle.protocol.FrameHandle;
import com.norderen.www.yidingkettle.tool_utils.ToolUtils;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;

/**
 * @brief : 注册连接设备
 */

public class MyKettleRegisterConnectionActivity extends Activity {

    /**
     * Singleton taken in onCreate; the ack handler edits and submits the kettle list through it.
     */
    KettleListManager mKettleListManager;

    /**
     * Not cancelable by the user, and shown before the worker thread starts. The connect failure,
     * the send failure, the ack and the timeout each cancel it.
     */
    ProgressDialog mProgressDialog;
    AlertDialog queryDialog;

    Intent intent = null;

    EditText et_kettle_id;
    EditText et_kettle_name;
    EditText et_app_user_name;
    EditText et_comm_password;

    // Flag: 是否需要建立TCP连接
    boolean need_build_connect = false;
    /**
     * Raw id bytes from the Intent. onCreate reads their length, so the extra must be present. The
     * id is shown as hex, put into the frame head, and stored as hex on success.
     */
    byte[] kettle_id;
    /**
     * Must hold at least four bytes; it is turned into a host string for connecting and into a
     * dotted address for the stored kettle.
     */
    byte[] kettle_ip_address;
    String kettle_name;
    String app_user_name;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_kettle_registerconnection);

        TextView tv_title_text = (TextView) findViewById(R.id.tv_titlebar_text);
        tv_title_text.setText(R.string.str_activity_title_kettle_registerconnection);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getResources().getString(R.string.str_activity_kettle_registering));

        mKettleListManager = KettleListManager.getInstance(MyKettleRegisterConnectionActivity.this);

        intent = getIntent();
        // Defaults to true when the extra is missing, so the thread then opens a connection before
        // sending.
        need_build_connect = intent.getBooleanExtra("need_build_connect", true);
        kettle_id = intent.getByteArrayExtra("kettle_id");
        kettle_ip_address = intent.getByteArrayExtra("kettle_ip_address");
        kettle_name = intent.getStringExtra("kettle_name");
        app_user_name = intent.getStringExtra("app_user_name");

        et_kettle_id = (EditText) findViewById(R.id.kettle_id);
        et_kettle_name = (EditText) findViewById(R.id.kettle_name);
        et_app_user_name = (EditText) findViewById(R.id.app_user_name);
        et_comm_password = (EditText) findViewById(R.id.comm_password);

        et_kettle_id.setText(TypeConverter.Bytes2HexString(kettle_id, kettle_id.length));
        et_kettle_name.setText(kettle_name);
        et_app_user_name.setText(app_user_name);

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the shared TCP operation before closing, including a connection that the
                // register thread opened.
                MyApplication.getMyApp().mTcpTransRecvOp.stop();
                MyKettleRegisterConnectionActivity.this.finish();
            }
        });

        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                //0:检查输入
                if (et_kettle_name.getText().toString().length() == 0) {
                    MyApplication.getMyApp().showInfoInMiddle(MyKettleRegisterConnectionActivity.this, getResources().getString(R.string.str_activity_input_kettlename), Toast.LENGTH_SHORT);
                }
                else if (et_app_user_name.getText().toString().length() == 0) {
                    MyApplication.getMyApp().showInfoInMiddle(MyKettleRegisterConnectionActivity.this, getResources().getString(R.string.str_activity_input_phonename), Toast.LENGTH_SHORT);
                }
                else if (et_comm_password.getText().toString().length() == 0) {
                    MyApplication.getMyApp().showInfoInMiddle(MyKettleRegisterConnectionActivity.this, getResources().getString(R.string.str_activity_input_authpswd), Toast.LENGTH_SHORT);
                }
                else if (FrameHandle.COMM_PASSWORD_LENGTH != et_comm_password.getText().toString().length()) {
                    MyApplication.getMyApp().showInfoInMiddle(MyKettleRegisterConnectionActivity.this, getResources().getString(R.string.str_activity_authpswd_len_faild), Toast.LENGTH_SHORT);
                }
                else {
                    // The dialog is shown on the UI thread. Connecting, with its sleeps, and
                    // sending run on a new thread so the screen does not block.
                    mProgressDialog.show();
                    new Thread() {
                        // succeeded first holds the connect result and is then reused for the send
                        // result.
                        boolean succeeded = false;
                        int ret;

                        public void run() {
                            //1: 建立网络连接
                            if (need_build_connect) {
                                MyApplication.getMyApp().mTcpTransRecvOp.stop();
                                // Any existing connection is stopped first, then start is tried up
                                // to three times. Each failed try is followed by a 500 ms sleep,
                                // including the third, so the worst case is three tries and three
                                // sleeps. An interrupted sleep is printed and the loop goes on.
                                for (int i = 0; i < 3; i++) {
                                    succeeded = MyApplication.getMyApp().mTcpTransRecvOp.start(ToolUtils.IpAddress_ByteArrayToString(kettle_ip_address),
                                            GlobalConstants.KETTLE_DEVICE_PORT, 1, null);
                                    if (succeeded) {
                                        break;
                                    }

                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Here ret can only be 0 or -2. On failure the dialog is
                                // cancelled, the retry message is shown and the thread returns
                                // without sending. need_build_connect stays true, so the next tap
                                // tries to connect again.
                                if (succeeded) {
                                    ret = 0;
                                }
                                else{
                                    need_build_connect = true;
                                    ret = -2;
                                }

                                //出错
                                if (0 != ret) {
                                    mProgressDialog.cancel();
                                    if (-1 == ret) {
                                        MyApplication.getMyApp().showInfoInMiddle(MyKettleRegisterConnectionActivity.this, getResources().getString(R.string.str_activity_connect_error_and_retry), Toast.LENGTH_LONG);
                                    }

                                    if (-2 == ret) {
                                        MyApplication.getMyApp().showInfoInMiddle(MyKettleRegisterConnectionActivity.this, getResources().getString(R.string.str_activity_connect_error_and_retry), Toast.LENGTH_LONG);
                                    }

                                    return;
                                }
                            }

                            //2:发送注册命令
                            FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead(kettle_id,
                                    MyApplication.getMyApp().mConfigInfoManager.getAppUid(),
                                    et_comm_password.getText().toString().getBytes()
                                   );
                            FrameHandle.CmdRegisterConnection registerConnection = new FrameHandle.CmdRegisterConnection();
                            String str_app_name = et_app_user_name.getText().toString();
                            // Copies the user name's chars into the start of the fixed AppUserName
                            // array. getChars throws if the name is longer than that array.
                            str_app_name.getChars(0, str_app_name.length(), registerConnection.AppUserName, 0);
                            // The CommPassword array is replaced by the typed password's bytes.
                            registerConnection.CommPassword = et_comm_password.getText().toString().getBytes();

                            byte[] sendData = FrameHandle.PackageCmd_RegisterConnection(cmdHead, registerConnection);
                            succeeded = MyApplication.getMyApp().mTcpTransRecvOp.send(sendData, FrameHandle.CMDCODE_REGISTER_CONNECTION, new TcpTxRxBase.TCP_ResponseData_Deal_IF() {
                                @Override
                                public void responsePrepare(byte cmdCode) {

                                }

                                @Override
                                public void dealResponseData(byte protocolId, byte cmdCode,
                                                             byte[] recvBuf, short recvLen) {
                                    //取消显示进度条
                                    mProgressDialog.cancel();

                                    // The ack is parsed into fresh head and status objects; status
                                    // 0 means the id and password were accepted.
                                    FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead();
                                    FrameHandle.ExecuteStatus exeStatus = new FrameHandle.ExecuteStatus();
                                    FrameHandle.ExtractAck_RegisterConnection(recvBuf, recvLen, cmdHead, exeStatus);
                                    //注册ID，通信密码匹配成功
                                    if (0 ==  exeStatus.status) {

                                        // The record takes the field texts as they are when the
                                        // ack arrives, not when register was tapped.
                                        KettleObject kettle = new KettleObject();
                                        kettle.setName(et_kettle_name.getText().toString());
                                        kettle.setAppName(et_app_user_name.getText().toString());

                                        //协议
                                        kettle.setKettleVersion(FrameHandle.getProtocolId(recvBuf, recvLen));

                                        //我们注册的时候，是不知道水壶的SSID是什么的。
                                        kettle.setSSID(MyApplication.getMyApp().getWifiSSID());
                                        // The id is stored as the hex of the Intent bytes, the
                                        // same form used to find an existing entry below.
                                        kettle.setId(TypeConverter.Bytes2HexString(kettle_id, kettle_id.length));
                                        kettle.setIp(String.format("%d.%d.%d.%d",
                                                (kettle_ip_address[0] & 0xff),
                                                (kettle_ip_address[1] & 0xff),
                                                (kettle_ip_address[2] & 0xff),
                                                (kettle_ip_address[3] & 0xff)));
                                        kettle.setPassword(et_comm_password.getText().toString());

                                        //1,设置激活设备为非激活
                                        KettleObject activateKettle = mKettleListManager.getActivateKettle();
                                        if (activateKettle != null) {
                                            activateKettle.setActivate(false);
                                        }

                                        // Searches for an entry with the same id. On a match it is
                                        // removed and the new record goes in at the same index;
                                        // otherwise i ends at the count and the record is
                                        // appended. For example, with [A,B,C] and B's id, the
                                        // result is [A,new,C]; with no match it is [A,B,C,new].
                                        int i = 0;
                                        for (; i < mKettleListManager.getKettleCount(); ++i) {
                                            KettleObject tmpKettle = mKettleListManager.getKettle(i);
                                            if (tmpKettle.getId().equals(kettle.getId())) {
                                                mKettleListManager.removeKettle(i);
                                                break;
                                            }
                                        }

                                        mKettleListManager.insertKettle(i, kettle);
                                        // The inserted index becomes the active one before submit
                                        // saves the list.
                                        mKettleListManager.setActivateKettle(i);
                                        mKettleListManager.submit();
                                        //通知更新水壶
                                        TcpRecvBackgroundService.getTcpReceBGMsgHandler().sendEmptyMessage(TcpRecvBackgroundService.WHATMESSAGE_KETTLE_REGISTER_SUCCESS);
                                        MyApplication.getMyApp().isResetInterface = true;

                                        //跳转主页
                                        startActivity(new Intent(MyKettleRegisterConnectionActivity.this, MainActivity.class));
                                    }
                                    else if (1 == exeStatus.status) {
                                        // Status 1 shows the id-mismatch message.
                                        MyApplication.getMyApp().showInfoInMiddle(MyKettleRegisterConnectionActivity.this,  getResources().getString(R.string.str_activity_registe_faild_id_notmatch), Toast.LENGTH_LONG);
                                    }
                                    else {
                                        // Any other non-zero status shows the password-error
                                        // message.
                                        MyApplication.getMyApp().showInfoInMiddle(MyKettleRegisterConnectionActivity.this,  getResources().getString(R.string.str_activity_registe_faild_pswd_error), Toast.LENGTH_LONG);
                                    }
                                }

                                @Override
                                public void responseTimeout(byte cmdCode) {
                                    // When no ack arrives in time, the dialog is cancelled and the
                                    // timeout message is shown; the kettle list is left unchanged.
                                    mProgressDialog.cancel();
                                    MyApplication.getMyApp().showInfoInMiddle(MyKettleRegisterConnectionActivity.this, getResources().getString(R.string.str_activity_registe_faild_timeout), Toast.LENGTH_LONG);
                                }
                            }, 4500);

                            //3:注册没有响应....
                            if (false == succeeded) {
                                // A false send result means the frame was not sent. The dialog is
                                // cancelled here because no callback will run to cancel it.
                                mProgressDialog.cancel();
                                MyApplication.getMyApp().showInfoInMiddle(MyKettleRegisterConnectionActivity.this, getResources().getString(R.string.str_activity_registe_faild_noresponse), Toast.LENGTH_LONG);
                            }

                        }
                    }.start();
                }
            }
        });

    }


}
