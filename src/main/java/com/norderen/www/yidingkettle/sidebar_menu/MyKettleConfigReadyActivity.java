/*
 * Shows a titled screen with a back control and one button. Back finishes this activity, while the
 * button opens MyKettleSearchActivity and leaves this screen on the back stack.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norderen.www.yidingkettle.R;

/**
 * 添加水壶前的准备：列出准备步骤，准备好后进入局域网搜索水壶（搜不到时搜索页面自己转到一键配网）
 */
public class MyKettleConfigReadyActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_kettle_configready);

        ((TextView) findViewById(R.id.tv_titlebar_text)).setText(R.string.str_activity_title_kettle_configready);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.btn_get_ready).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_get_ready:
                // There is no finish() here, so pressing back from the search screen returns to
                // these steps.
                startActivity(new Intent(this, MyKettleSearchActivity.class));
                break;
        }
    }
}
