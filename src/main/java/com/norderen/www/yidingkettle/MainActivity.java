/*
 * Hosts the main screen: on creation it starts TcpRecvBackgroundService, loads MainFragment into
 * the content frame and SidebarMenuFragment into a SlidingMenu, and hands that menu to
 * MyApplication for shared use. It also opens SoftUpdateActivity when UpdateManager reports a
 * newer version. Back presses first close the menu, then let MainFragment leave its timing screen,
 * and otherwise need two presses within 2000 ms to send the app to the home screen instead of
 * finishing it. onDestroy stops the shared TCP and UDP handles held in MyApplication, stops the
 * service and clears all notifications, and other code can show or hide a shared connect progress
 * dialog.
 */
package com.norderen.www.yidingkettle;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.network.TcpRecvBackgroundService;
import com.norderen.www.yidingkettle.sidebar_menu.SoftUpdateActivity;
import com.norderen.www.yidingkettle.softupdate.UpdateManager;

/*绑定或管理水壶的主界面*/
public class MainActivity extends FragmentActivity {
    /**
     * Time in ms of the last back press that showed the exit hint; starting at 0 makes the first
     * press always show the hint.
     */
    private long mExitTime = 0;
	private SlidingMenu slidingMenu;
	private ProgressDialog connect_progressDialog = null;


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_frame_replace);
		// Starting an already running service only delivers another start request, so the repeated
		// call in onRestoreInstanceState does not create a second instance.
		startService(new Intent(MainActivity.this, TcpRecvBackgroundService.class));
		getSupportFragmentManager().beginTransaction().replace(R.id.main_frame_replace, new MainFragment()).commit();
		
		// The behind offset below is a fifth of the screen width, so on a 1080 px wide screen 216
		// px of content stays visible while the menu is open.
		slidingMenu = new SlidingMenu(this);
	     /*设置手势触发位置*/
		slidingMenu.setTouchModeAbove(1);
		/*设置阴影的宽度*/
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		/*设置阴影图片*/
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		/*设置右边SlidingMenu的屏幕宽度*/
		slidingMenu.setBehindOffset(this.getResources().getDisplayMetrics().widthPixels/5);
		/*设置SlidingMenu的透明度*/
		slidingMenu.setFadeDegree(0.35f);
		

		slidingMenu.setMenu(R.layout.sidebar_menu_frame_replace); 
        getSupportFragmentManager().beginTransaction().replace(R.id.sidebar_menu_frame_replace, new SidebarMenuFragment()).commit();


        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);//content方式与从左侧弹出菜单兼容，- - - - - -window不兼容
		// Stored in the application so other screens can open or close this same menu through
		// getSlidingMenu.
		MyApplication.getMyApp().setSlidingMenu(slidingMenu);

        /*检查是否有新版本，如果有则进入软件更新测试界面*/
        String websiteUrl = GlobalConstants.WEBSITE_URL;
        String updateInfoUrl = GlobalConstants.UPDATE_XMLFILE_URL;

        UpdateManager mUpdateManager = new UpdateManager(this,websiteUrl,updateInfoUrl,null);
        // The result is kept in MyApplication.isHasUpdate so other screens can read it later.
        MyApplication.getMyApp().isHasUpdate = mUpdateManager.checkUpdate();

        if (MyApplication.getMyApp().isHasUpdate) {
            startActivity(new Intent(MainActivity.this, SoftUpdateActivity.class));
        }
	}





	@Override
    protected void onDestroy() {
		/*关闭后台服务线程*/
		MyApplication.getMyApp().mTcpTransRecvOp.stop();
		MyApplication.getMyApp().mUdpTxRxHandle.StopRecvListen();
		stopService(new Intent(MainActivity.this, TcpRecvBackgroundService.class));
		
		/*清除所有消息提醒*/
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();

		dismiss_connect_progressdialog();
		super.onDestroy();
	}


    /*app最小化后在恢复app时如果子线程有工作创建子线程*/
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		startService(new Intent(MainActivity.this, TcpRecvBackgroundService.class));
	}




//按下键盘上返回按钮的事件处理函数
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// While the menu is open, any key only closes it and the event is consumed.
    	if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		    return true;
		}
        else if(keyCode == KeyEvent.KEYCODE_BACK){
        	//如果时设置定时时间界面执行其他事件
        	MainFragment mainFragmentObj = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame_replace);
        	if (mainFragmentObj.leaveTimingInterface() == false) {
				// Example: a press at 10000 ms shows the hint and stores 10000; a press at 11500
				// (gap 1500) goes home, while one at 12500 (gap 2500) shows the hint again.
				if(System.currentTimeMillis()-mExitTime > 2000){  
		            MyApplication.getMyApp().showInfoInBottom(MainActivity.this, getResources().getString(R.string.str_activity_exit_app), Toast.LENGTH_SHORT);                                
		            mExitTime = System.currentTimeMillis(); 
		        }  
		        else{  
		        	/*最小化app，不是退出*/
		    		Intent i =new Intent();  
		    		i.setAction(Intent.ACTION_MAIN);  
		    		i.addCategory(Intent.CATEGORY_HOME);  
		    		startActivity(i);
		        }
			}
	        // Back is always consumed here, so the back key never finishes this activity.
	        return true;
        }
        return super.onKeyDown(keyCode, event);
    }






	/**
	 * The dialog is created once and reused; it cannot be cancelled by the user, so it stays up
	 * until dismiss_connect_progressdialog is called.
	 */
	public void show_connect_progressdialog() {
		if (connect_progressDialog == null) {
			connect_progressDialog = new ProgressDialog(this);
			connect_progressDialog.setIndeterminate(true);
			connect_progressDialog.setCancelable(false);
			connect_progressDialog.setMessage(getResources().getString(R.string.str_connect_progressdialog_msg));
		}
		connect_progressDialog.show();	
	}


	/**
	 * Does nothing if the dialog was never created; onDestroy calls it so the dialog is closed
	 * together with the activity.
	 */
	public void dismiss_connect_progressdialog() {
		if (connect_progressDialog != null) {
			connect_progressDialog.dismiss();//关闭进度条
		}
	}






}
