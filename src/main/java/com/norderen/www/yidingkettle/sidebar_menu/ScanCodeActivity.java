/*
 * Displays the activity_scancode layout under the scan-code title, and the title bar's back
 * control simply finishes the activity.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norderen.www.yidingkettle.R;

/**
 * 扫码下载：显示下载本应用的二维码
 */
public class ScanCodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout carries all of the content; the code only sets the title text and wires the
        // back control.
        setContentView(R.layout.activity_scancode);

        ((TextView) findViewById(R.id.tv_titlebar_text)).setText(R.string.str_sidebar_menuitem_scancode);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
