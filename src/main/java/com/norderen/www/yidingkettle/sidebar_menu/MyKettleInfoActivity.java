/*
 * Shows the name, app user name and id of the kettle at the index passed in as ITEM_INDEX, and
 * lets the user rename that kettle or go on to change its password. A rename calls setName on the
 * kettle returned by KettleListManager and then calls submit, and MyKettleActivity re-reads the
 * manager when it is restarted. All three buttons are handled by the single onClick switch.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.model.KettleObject;

public class MyKettleInfoActivity extends Activity implements View.OnClickListener {

    TextView tv_right;

    EditText et_kettle_name;
    TextView et_appuser_name;
    TextView tv_kettle_id;

    /**
     * The kettle being edited. Calling setName on it and then submit is how a rename reaches the
     * manager.
     */
    KettleObject kettle;

    int item_index;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_my_kettle_info);
        ((TextView)findViewById(R.id.tv_titlebar_text)).setText(R.string.str_activity_title_kettle_info);

        // Defaults to 0 when the extra is missing, so the first kettle is shown.
        item_index = getIntent().getIntExtra ("ITEM_INDEX", 0);
        kettle = KettleListManager.getInstance (this).getKettle (item_index);

        tv_right= (TextView)findViewById (R.id.tv_right);
        et_kettle_name= (EditText)findViewById (R.id.et_kettle_name);
        et_appuser_name= (TextView)findViewById (R.id.et_appuser_name);
        tv_kettle_id= (TextView)findViewById (R.id.tv_kettle_id);

        tv_right.setText (getResources().getString (R.string.str_save));
        et_kettle_name.setText (kettle.getName());
        // Puts the cursor after the last character of the loaded name.
        et_kettle_name.setSelection (et_kettle_name.getText().toString().length());
        et_appuser_name.setText (kettle.getAppName());
        tv_kettle_id.setText (kettle.getId());

        findViewById(R.id.tv_back).setOnClickListener (this);
        tv_right.setOnClickListener (this);

        findViewById(R.id.tb_modify_password).setOnClickListener (this);
    }

    @Override
    public void onClick (View v) {

        switch (v.getId()) {

            case R.id.tv_back:
                finish();
                break;

            case R.id.tv_right:
                String kettleName = et_kettle_name.getText().toString();

                // An empty name shows a message and keeps the screen open, and nothing is saved.
                if (kettleName.length() == 0) {
                    MyApplication.getMyApp().showInfoInMiddle (this, getResources().getString (R.string.str_activity_kettlename_empty), Toast.LENGTH_SHORT);
                    break;
                }

                kettle.setName (kettleName);
                KettleListManager.getInstance(this).submit();

                finish();
                break;

            case R.id.tb_modify_password:
                // A password change needs the kettle to be the active one and a link type other
                // than NOLINK. Otherwise a message is shown and no screen opens.
                if (! kettle.isActivate() || MyApplication.getMyApp().getKettleTcpLinkType() == MyApplication.KETTLE_TCPLINK_TYPE_NOLINK) {
                    MyApplication.getMyApp().showInfoInMiddle (this, getResources().getString (R.string.str_activity_operate_disconncetkettle_faild), Toast.LENGTH_SHORT);
                    return;
                }
                Intent intent = new Intent();
                intent.setClass (this, MyKettlePasswordActivity.class);
                startActivity (intent);
                break;

            default:
                break;
        }
    }
}
