/*
 * Shows the installed version name and checks for an app update on a background thread, first when
 * the page opens and again on each retry tap. UpdateManager does the check and reports text
 * through a callback, which is relayed to the UI thread, while a non-cancelable progress dialog
 * covers the wait. The result is stored in MyApplication's isHasUpdate flag, and the update notice
 * is shown only if the page still exists.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.softupdate.UpdateManager;

public class SoftUpdateActivity extends Activity implements View.OnClickListener {

	private UpdateManager manager;
	private TextView tv_version_info, tv_update_info;
	private ProgressDialog mProgressDialog;
	// Set by onDestroy: the check's thread can end after this page has gone, e.g. on a rotation.
	private boolean bDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_versionupdate);
		// !!初始化
		TextView tvTitle = (TextView) findViewById(R.id.tv_titlebar_text);
		tvTitle.setText(R.string.str_sidebar_menuitem_versionupdate);
		TextView tvRight = (TextView) findViewById(R.id.tv_right);
		tvRight.setText(getResources().getString(R.string.str_retry));
		
		tv_version_info = (TextView) findViewById(R.id.tv_version_info);
		tv_update_info = (TextView) findViewById(R.id.tv_update_info);
		// The result callback may arrive off the main thread, so its text is posted through
		// runOnUiThread before touching the view.
		manager = new UpdateManager(SoftUpdateActivity.this, GlobalConstants.WEBSITE_URL,
				GlobalConstants.UPDATE_XMLFILE_URL,
				new UpdateManager.HandleResultMsg() {
					
					@Override
					public void resultMsg(final String msg) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								tv_update_info.setText(msg);
							}
						});
					}
				});
		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.tv_right).setOnClickListener(this);
		tv_version_info.setText(getResources().getString(R.string.soft_update_current_version) + manager.getVersionName(this));
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.soft_update_checking));
		
		mProgressDialog.setIndeterminate(false);
		// ProgressDialog 得到不可以退出的状态
		mProgressDialog.setCancelable(false);
		
		// Starts the first check through the same code path as the retry button.
		findViewById(R.id.tv_right).performClick();
	}

	@Override
	protected void onDestroy() {
		bDestroyed = true;
		// Closes the progress dialog if it is still showing when the page goes away.
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_right:
			// Clears the previous result text before a new check.
			tv_update_info.setText("");
			mProgressDialog.show();
			// 新开线程去调用，不然会主线程阻塞
			new Thread(new Runnable() {
				
				
				@Override
				public void run() {
					try {
						// A short delay before the blocking check; an interrupt is only logged,
						// and the check still runs.
						Thread.sleep(350);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// checkUpdate blocks this worker thread; on either result the dialog is
					// cancelled and the shared flag is set.
					if (manager.checkUpdate()) {
						mProgressDialog.cancel();
						//标记为已有更新
						MyApplication.getMyApp().isHasUpdate = true;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Only the notice dialog is guarded; isHasUpdate is still set
								// after the page has been destroyed.
								if (!bDestroyed) {
									manager.showNoticeDialog();
								}
							}
						});
					} else {
						//标记为无更新
						mProgressDialog.cancel();
						MyApplication.getMyApp().isHasUpdate = false;
					}
				}
			}).start();
			break;
		default:
			break;
		}
	}

}
