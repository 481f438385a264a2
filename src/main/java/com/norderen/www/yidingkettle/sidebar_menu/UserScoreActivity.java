/*
 * Shows the user score screen: sets its layout and title text and wires the back control to finish
 * the activity, holding no state and loading no data.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norderen.www.yidingkettle.R;

public class UserScoreActivity extends Activity
{

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userscore);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        TextView tv = (TextView)findViewById(R.id.tv_titlebar_text);
        tv.setText(R.string.str_sidebar_menuitem_userscore);
	}

}
