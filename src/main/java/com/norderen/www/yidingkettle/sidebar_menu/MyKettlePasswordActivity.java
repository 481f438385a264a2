/*
 * Lets the user change the communication password of the kettle that was active when the screen
 * opened, with the new password the length FrameHandle.COMM_PASSWORD_LENGTH requires. onCreate
 * binds the three password fields and reads the active kettle once from KettleListManager. A
 * confirm tap runs a fixed chain of checks on the typed text and then sends a modify-password
 * frame through the shared TCP operation in MyApplication. The frame is authenticated with the
 * kettle's stored password. The stored password changes, and the kettle list is submitted, only
 * when the kettle's ack reports status 0.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.network.TcpTxRxBase;
import com.norderen.www.yidingkettle.protocol.FrameHandle;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;

import java.util.Arrays;

/**
 * Function : 更改APP与设备的连接密码，密码长度是6位。
 */

public class MyKettlePasswordActivity extends Activity implements View.OnClickListener {

    /**
     * Its text is compared byte for byte, in the default charset, with the stored password of
     * activeKettle.
     */
    EditText et_old_password;
    EditText et_new_password1;
    EditText et_new_password2;

    /**
     * Read once in onCreate; the old-password check, the frame head and the success handler all
     * use this same object.
     */
    KettleObject activeKettle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_kettle_password);

        TextView tv_title_text = (TextView) findViewById(R.id.tv_titlebar_text);
        tv_title_text.setText(R.string.str_activity_title_kettle_password);

        et_old_password = (EditText) findViewById(R.id.et_old_password);
        et_new_password1 = (EditText) findViewById(R.id.et_new_password1);
        et_new_password2 = (EditText) findViewById(R.id.et_new_password2);

        //保存当前激活的水壶
        activeKettle = KettleListManager.getInstance(this).getActivateKettle();

        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The outer test passes only when the old field is non-empty and its bytes equal the
            // stored password's bytes; for example stored "123456" and typed "123456" passes,
            // while empty or different text goes to the oldpswd_error branch. Each inner check
            // ends with break, so at most one message is shown and nothing is sent.
            case R.id.btn_confirm:
                //0,旧密码是否相同
                if ( !(et_old_password.getText().toString().length() == 0  ||
                        !Arrays.equals( et_old_password.getText().toString().getBytes(),
                        activeKettle.getPassword().getBytes())) ) {
                    //1,新密码不能为空
                    if (et_new_password1.getText().toString().length() == 0
                            || et_new_password2.getText().toString().length() == 0) {
                        MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_msg_pswd_empty), Toast.LENGTH_SHORT);
                        break;
                    }

                    //2,新密码长度不对
                    if (FrameHandle.COMM_PASSWORD_LENGTH != et_new_password1.getText().toString().length()) {
                        MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_msg_newpswd_len_faild), Toast.LENGTH_SHORT);
                        break;
                    }

                    //3,新密码不相同
                    if (!et_new_password1.getText().toString().contentEquals(et_new_password2.getText().toString())) {
                        MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_msg_newoldpswd_not_equal), Toast.LENGTH_SHORT);
                        break;
                    }

                    //4:新密码与旧密码是否相同
                    if (et_old_password.getText().toString().contentEquals(et_new_password2.getText().toString())) {
                        MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_msg_error_newoldpswd_equal), Toast.LENGTH_SHORT);
                        break;
                    }

                    // The kettle id is kept as a hex string and decoded to bytes for the head. The
                    // head carries the stored password, which step 0 has already matched to the
                    // typed old one.
                    byte[] kettle_id = TypeConverter.HexString2Bytes(activeKettle.getId());
                    byte[] app_uid = MyApplication.getMyApp().mConfigInfoManager.getAppUid();
                    FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead(kettle_id,
                            app_uid, activeKettle.getPassword().getBytes());

                    byte[] oldPassword = et_old_password.getText().toString().getBytes();
                    byte[] newPassword = et_new_password1.getText().toString().getBytes();
                    FrameHandle.CmdModifyCommPassword commPassword = new FrameHandle.CmdModifyCommPassword();
                    // The typed bytes fill the start of the fixed arrays in commPassword;
                    // System.arraycopy throws if a source is longer than its destination, so the
                    // byte lengths must fit those fields.
                    System.arraycopy(oldPassword, 0, commPassword.OldPassword, 0, oldPassword.length);
                    System.arraycopy(newPassword, 0, commPassword.NewPassword, 0, newPassword.length);

                    //send
                    byte[] sendData = FrameHandle.PackageCmd_ModifyCommPassword(cmdHead, commPassword);
                    // send returning false means the frame was not sent, and the send-timeout
                    // message is shown at once. Once it is sent, the callback below handles either
                    // the ack or the expiry of the 4500 argument.
                    if(!MyApplication.getMyApp().mTcpTransRecvOp.send(sendData, FrameHandle.CMDCODE_MODIFY_COMM_PASSWORD, new TcpTxRxBase.TCP_ResponseData_Deal_IF() {
                        @Override
                        public void responsePrepare(byte cmdCode) {

                        }

                        @Override
                        public void dealResponseData(byte protocolId, byte cmdCode,
                                                     byte[] recvBuf, short recvLen) {
                            // Fresh head and status objects are filled in by
                            // ExtractAck_ModifyCommPassword from the received buffer.
                            FrameHandle.CmdHead cmdHead = new FrameHandle.CmdHead();
                            FrameHandle.ExecuteStatus exeStatus = new FrameHandle.ExecuteStatus();
                            FrameHandle.ExtractAck_ModifyCommPassword(recvBuf, recvLen, cmdHead, exeStatus);

                            //水壶返回密码修改成功
                            if (0 ==  exeStatus.status) {
                                //更改通信密码成功
                                activeKettle.setPassword(new String(newPassword));
                                // The new password is the one sent in the frame, not the field's
                                // text when the ack arrives. It is set locally only after the
                                // kettle reports status 0.
                                KettleListManager.getInstance(MyKettlePasswordActivity.this).submit();
                                // The success message is shown before finish closes the screen.
                                MyApplication.getMyApp().showInfoInMiddle(MyKettlePasswordActivity.this, getResources().getString(R.string.str_activity_msg_pswd_modify_success), Toast.LENGTH_SHORT);

                                MyKettlePasswordActivity.this.finish();
                            }
                            else if (2 == exeStatus.status) {
                                // Only status 2 gets a failure message; any other non-zero status
                                // leaves the screen open and the stored password unchanged.
                                MyApplication.getMyApp().showInfoInMiddle(MyKettlePasswordActivity.this, getResources().getString(R.string.str_activity_msg_pswd_modify_faild), Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void responseTimeout(byte cmdCode) {
                            // On timeout the screen stays open and the local password is not
                            // changed.
                            MyApplication.getMyApp().showInfoInMiddle(MyKettlePasswordActivity.this, getResources().getString(R.string.str_activity_msg_modify_timeout), Toast.LENGTH_SHORT);
                        }
                    }, 4500)) {
                        MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_msg_cmd_send_timeout), Toast.LENGTH_SHORT);
                    }
                } else {
                    MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_msg_oldpswd_error), Toast.LENGTH_SHORT);
                }
                break;

            // Back closes the screen without sending anything.
            case R.id.tv_back: {
                finish();
            }
            break;
        }
    }
}
