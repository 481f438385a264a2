/*
 * Holds the app-wide state reached through the static getMyApp: configuration, user and SSID
 * managers, the TCP and UDP handles, the current working info, the SOS flag and the shared sliding
 * menu, all created in onCreate. startTcpRecvByNettype picks a route to the active kettle from the
 * phone's network type. On Wi-Fi it first broadcasts UDP search frames through
 * findCurKettleInWifilan to refresh the kettle's IP and SSID, then connects over the LAN or falls
 * back to the internet server, and it reports the result to TcpRecvBackgroundService's handler.
 * The chosen link type is kept and announced by local broadcast, and helpers show reused toasts,
 * post the single app notification and test foreground state and locale.
 */
package com.norderen.www.yidingkettle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norderen.www.yidingkettle.config.ConfigInfoManager;
import com.norderen.www.yidingkettle.config.SsidManager;
import com.norderen.www.yidingkettle.config.UserInfoManager;
import com.norderen.www.yidingkettle.debug.DebugOut;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.manager.SoundManager;
import com.norderen.www.yidingkettle.model.HisRecordObject;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.network.NetworkConnect;
import com.norderen.www.yidingkettle.network.TCPTransRecvOperate;
import com.norderen.www.yidingkettle.network.TcpRecvBackgroundService;
import com.norderen.www.yidingkettle.network.UdpTxRxBase;
import com.norderen.www.yidingkettle.protocol.FrameHandle;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;
import com.norderen.www.yidingkettle.various.SOSInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/*全局class*/
@SuppressLint("DefaultLocale") 
public class MyApplication extends Application{


	/*未连接*/
	public final static int KETTLE_TCPLINK_TYPE_NOLINK = 0;
	/*局域网用wifi连接*/
    public final static int KETTLE_TCPLINK_TYPE_WIFILAN = 1;
    /*互联网在线*/
    public final static int KETTLE_TCPLINK_TYPE_INTERNET_INLINE = 2;
    /*互联网离线*/
    public final static int KETTLE_TCPLINK_TYPE_INTERNET_OUTLINE = 3;
    
	/**
	 * Set only in onCreate, so getMyApp returns null before the application has been created.
	 */
	private static MyApplication mMyApp = null;
	public ConfigInfoManager mConfigInfoManager = null;
	public UserInfoManager mUserInfoManager = null;
	public SsidManager mSsidManager = null;
	public TCPTransRecvOperate mTcpTransRecvOp = null;
	public UdpTxRxBase mUdpTxRxHandle = null;
	public LocalBroadcastManager mLocalBroadcastManager = null;
	public FrameHandle.AckWorkingInfo curWorkingInfo = null;
    /*是否有版本更新，标识启动时检查到版本更新*/
    public boolean isHasUpdate = false;
	/*sos 重要告警，设置页面和sos告警界面根据这个变量切换*/
	public SOSInfo mSOSInfo = new SOSInfo();
	/*程序调试信息打印用*/
	public int DebugOutSwitch = 0;
    /*是否需要初始化界面，应用程序启动时初始化界面*/
    public boolean isResetInterface = false;
	/*当前任务没有全部完成，标识未完成的任务到上一页面显示*/
	public HisRecordObject goingRecord = null;
	private Toast mToastBottom = null;
	private Toast mToastMiddle = null;
	private SlidingMenu mSlidingMenu = null;
	
	
	/**
	 * Needs curWorkingInfo to be non-null, which is why onCreate creates it right before the first
	 * call.
	 */
	public void resetCurWorkingInfo(){
    	this.curWorkingInfo.CurWaterInfo.CurTemperate = 0;
    	this.curWorkingInfo.CurStatus.StatusType = FrameHandle.STATUS_TYPE_INVAILD;
    	this.curWorkingInfo.CurStatus.StatusData = 0;
    	this.curWorkingInfo.CurEvent.EventType = FrameHandle.EVENT_TYPE_NONE;
    	this.curWorkingInfo.CurEvent.EventData = 0;
	}
	
	public static MyApplication getMyApp() {
		return mMyApp;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the managers are built, so getMyApp already returns this instance while
		// they are being constructed.
		mMyApp = this;
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		curWorkingInfo = new FrameHandle.AckWorkingInfo();
		resetCurWorkingInfo();
		mConfigInfoManager = new ConfigInfoManager(this);
		mUserInfoManager = new UserInfoManager(this);
		mSsidManager = new SsidManager(this);
		mTcpTransRecvOp = new TCPTransRecvOperate();
		mUdpTxRxHandle = new UdpTxRxBase(GlobalConstants.APP_TERMINAL_PORT);
		SoundManager.init();

		DebugOut.Out(String.format("density=%f, widthPixels=%d, heightPixels=%d", 
				 this.getResources().getDisplayMetrics().density,
				 this.getResources().getDisplayMetrics().widthPixels,
				 this.getResources().getDisplayMetrics().heightPixels));//打印手机屏幕参数
	}


	public void setSlidingMenu(SlidingMenu slidingMenu) {
		mSlidingMenu = slidingMenu;
	}
	
	
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
	

	/**
	 * Current route to the kettle, one of the KETTLE_TCPLINK_TYPE_* values; it is only assigned
	 * through setKettleTcpLinkType.
	 */
	private int curKettleTcpLinkType = KETTLE_TCPLINK_TYPE_NOLINK;
	public void setKettleTcpLinkType(int curTcpLinkType){
		DebugOut.Out("setKettleTcpLinkType:"+curTcpLinkType);
		curKettleTcpLinkType = curTcpLinkType;
		// The broadcast goes out on every call, even when the value did not change.
		getMyApp().mLocalBroadcastManager.sendBroadcast(new Intent().setAction("com.norderen.www.yidingkettle.ACTION_BRAODCAST_KETTLE_TCPLINK_CHANGED"));//通知界面更新tcp连接图标
	}
	
	
	public int getKettleTcpLinkType(){
		return curKettleTcpLinkType;
	}

	
	/*获取手机网络状态*/
	public int getPhoneNetworkType(){
		return new NetworkConnect().getNetworkType(this);
	}


	/*获取根据tcp连接方式获取用来切换wifi和互联网的icon资源ID*/
	public int getIconResIdByTcpLinkType(){
		// NOLINK, INTERNET_OUTLINE and any unknown value all keep this failure icon.
		int iconResId = R.drawable.connect_faild;
		switch (curKettleTcpLinkType) {
		case KETTLE_TCPLINK_TYPE_NOLINK:
			break;
		case KETTLE_TCPLINK_TYPE_WIFILAN:
			iconResId = R.drawable.connect_success_via_wifi;
			break;
		case KETTLE_TCPLINK_TYPE_INTERNET_INLINE:
			iconResId = R.drawable.connect_success_via_internet;
			break;
		}		 
		return iconResId;
	} 


	/**
	 * Returns 0 on success, -1 on failure, and -2 when the kettle answered the LAN search but
	 * three TCP attempts failed. It also returns -1 without posting any message when there is no
	 * active kettle. Otherwise it posts the matching message to TcpRecvBackgroundService's
	 * handler, and on failure with bNeed_ReconnectMode set it enters reconnect mode with 6000. The
	 * calling thread is blocked for the UDP search and the retry sleeps.
	 */
	public int startTcpRecvByNettype(boolean bNeed_ReconnectMode){
		int retval = -1;
		KettleObject curKettle = KettleListManager.getInstance(this).getActivateKettle();
		if (curKettle != null) {
			// Any running session is stopped first so that the new start replaces it.
			mTcpTransRecvOp.stop();
			int curNettype = getPhoneNetworkType();
			boolean ret;
			switch (curNettype) {
			// No network forces bNeed_ReconnectMode off, so this case never enters reconnect mode.
			case 0:bNeed_ReconnectMode = false;retval = -1;break;//无网络
			case 1://wifi 连接
    	    		{
    	    			// If this lookup is null, retval stays -1 and the plain failure message is
    	    			// posted.
    	    			KettleObject activeKettle = KettleListManager.getInstance(getMyApp()).getActivateKettle();
    	    			if (activeKettle != null) {
    	    				String kettleWifiSSID = curKettle.getSSID();
    	    				String curWifiSSID = getWifiSSID();
    	    				// A kettle that answers also gets its stored IP and SSID refreshed;
    	    				// kettleWifiSSID was read before this call.
    	    				ret = findCurKettleInWifilan();
    	    				if (ret) {//能够连接上的情况，无论SSID是否相同都通过局域网直连
								//重连三次
								for(int i=0;i<3;i++){
									// Up to three attempts with a 700 ms sleep after each failure,
									// so a kettle that never accepts costs about 2.1 s before -2
									// is returned.
									ret = getMyApp().mTcpTransRecvOp.start(activeKettle.getIp(), GlobalConstants.KETTLE_DEVICE_PORT, curNettype, null);
									if (ret) {
										break;
									}
									else {//连接失败后延时再次重连
										try {
											Thread.sleep(700);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
								if (ret) {
									retval = 0;
								}
								else {
									retval = -2;
								}
    	    				}
    	    				else {//连接失败的情况
    	    					// If the phone is on the same non-empty SSID the kettle was saved
    	    					// with, a missed search ends with -1 and the server is not tried;
    	    					// otherwise the server route is used.
    	    					if (kettleWifiSSID.isEmpty() == false &&
        	    					curWifiSSID.isEmpty() == false &&
        	    					kettleWifiSSID.contentEquals(curWifiSSID)) {
        	    					//SSID相同的情况下当连接不上目标水壶时不重连接
    	    						retval = -1;
        	    				}
        	    				else {
        	    					// Passes 4 as the network type, the same value that case 4
        	    					// handles below.
        	    					if (getMyApp().mTcpTransRecvOp.start(GlobalConstants.INTERNET_SERVER_IP, GlobalConstants.INTERNET_SERVER_PORT, 4, null)) {
    									retval = 0;
    								}
    								else {
    									retval = -1;
    								}
        	    				}
							}
    	    			}
	    			}
					break;
			case 2:
			case 3:
			case 4:
	    		// Types 2, 3 and 4 go straight to the internet server with the detected type.
	    		if (getMyApp().mTcpTransRecvOp.start(GlobalConstants.INTERNET_SERVER_IP, GlobalConstants.INTERNET_SERVER_PORT, curNettype, null)) {
					retval = 0;
				}
				else {
					retval = -1;
				}
				break;
			}
			
			if (retval == 0) {//连接成功
				TcpRecvBackgroundService.getTcpReceBGMsgHandler().sendEmptyMessage(TcpRecvBackgroundService.WHATMESSAGE_KETTLE_CONNECT_SUCCESS);
			}
			else {
				// Only -2 gets its own message; every other failure, including a failed server
				// connection, posts the plain failure message.
				if (-1 == retval) {
					TcpRecvBackgroundService.getTcpReceBGMsgHandler().sendEmptyMessage(TcpRecvBackgroundService.WHATMESSAGE_KETTLE_CONNECT_FAILED);//当前水壶无法连接
				}
				if (-2 == retval) {
					TcpRecvBackgroundService.getTcpReceBGMsgHandler().sendEmptyMessage(TcpRecvBackgroundService.WHATMESSAGE_KETTLE_CONNECT_FAILED_LINKCOUNT_LIMIT);//当前水壶无法连接
				}
				if (bNeed_ReconnectMode) {
					getMyApp().mTcpTransRecvOp.enterReconnectMode(6000);//开启重启模式
				}
			}
		}
		return retval;
	}

	
	
	//开始进行水壶ip的更新工作
	private KettleObject curKettle = null;
	/**
	 * Written by dealRecvIF and polled by the search loop; volatile so the loop sees the write
	 * made in the receive callback.
	 */
	private volatile boolean isUpdateIpSuccess = false;
	/*更新当前激活水壶的IP地址，当水壶用Wifi连接时由于动态IP随时都可能发生改变*/
	public boolean findCurKettleInWifilan(){
		// Cleared before each search so a result from an earlier search cannot end this one;
		// curKettle is a field because dealRecvIF compares replies against it.
		isUpdateIpSuccess = false;
		curKettle = KettleListManager.getInstance(this).getActivateKettle();
		if (curKettle != null) {
			DebugOut.Out("updateCurKettleIpaddr@进行水壶IP更新");
			getMyApp().mUdpTxRxHandle.addDealIF(dealRecvIF);
			// Up to four broadcasts 680 ms apart, stopping early once a matching reply sets the
			// flag; with no reply the call takes about 2.7 s.
			for(int iTime = 4;iTime>0&&!isUpdateIpSuccess;iTime--){
				byte[] sendData = FrameHandle.PackageCmd_SearchKettle(TypeConverter.HexString2Bytes(curKettle.getId()));
				getMyApp().mUdpTxRxHandle.SendData(GlobalConstants.BROADCAST_IP, GlobalConstants.KETTLE_DEVICE_PORT, sendData);
				try {
					Thread.sleep(680);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The listener is removed afterwards, so replies that arrive after the loop are
			// ignored.
			getMyApp().mUdpTxRxHandle.removeDealIF(dealRecvIF);
		}
		return isUpdateIpSuccess;
	}
	
	private UdpTxRxBase.UDP_DealRecvdata_if dealRecvIF = new UdpTxRxBase.UDP_DealRecvdata_if() {
		  @Override
		  public void DealRecvData(byte[] recvBuf, short recvLen, String RemoteIp, int RemotePort) {
			// Once one matching reply is handled, later ones are ignored until the next search
			// clears the flag.
			if (!isUpdateIpSuccess) {
				int cmdCode = FrameHandle.getCmdCode(recvBuf, recvLen);
				String tmpIpAddr;
				if (FrameHandle.CMDCODE_SEARCH_KETTLE == cmdCode) {//搜索水壶的应答
		    		 FrameHandle.KettleIdAndIp id_ip = new FrameHandle.KettleIdAndIp();
					 FrameHandle.ExtractAck_SearchKettle(recvBuf, recvLen, id_ip.KettleId, id_ip.KettleIpAddr);
					 // Only a reply carrying the active kettle's id counts; other kettles that
					 // answer the broadcast are skipped.
					 if(Arrays.equals(id_ip.KettleId,TypeConverter.HexString2Bytes(curKettle.getId()))){
		    	    	 // Masking with 0xFF turns signed bytes into 0 to 255, so a byte of -64
		    	    	 // prints as 192.
		    	    	 tmpIpAddr = String.format("%d.%d.%d.%d", 0xFF&id_ip.KettleIpAddr[0], 0xFF&id_ip.KettleIpAddr[1],
		    	    			 0xFF&id_ip.KettleIpAddr[2], 0xFF&id_ip.KettleIpAddr[3]);
		    	    	 //更新当前水壶的tcp ip地址
		    	    	 if (tmpIpAddr.contentEquals(curKettle.getIp()) == false) {
							// Saved only when the address differs, so an unchanged address does
							// not trigger submit.
							curKettle.setIp(tmpIpAddr);
		    	    		KettleListManager.getInstance(MyApplication.this).submit();
		    	    		DebugOut.Out("@@@updateCurKettleIpaddr@水壶IP已更新为:"+tmpIpAddr);
						 }
		    	    	 String curWifiSSID = getWifiSSID();
		    	    	 // The kettle's SSID is replaced by the phone's current Wi-Fi SSID, since
		    	    	 // the kettle has just answered on this network.
		    	    	 if (curKettle.getSSID().contentEquals(curWifiSSID) == false) {
		    	    		 curKettle.setSSID(curWifiSSID);
		    	    		 KettleListManager.getInstance(MyApplication.this).submit();
		    	    		 DebugOut.Out("@@@updateCurKettleIpaddr@水壶SSID已更新为:"+curWifiSSID);
						 }
		    	    	 isUpdateIpSuccess = true;
		    	    	 DebugOut.Out("updateCurKettleIpaddr@搜索到指定id的水壶");
		    	     }
				}
			}
		  }
	}; 
	
	
	/*获取当前连接wifi的ssid*/
	public String getWifiSSID(){
		WifiManager mWifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
	 	String retval = "";
	 	// An empty string is returned when Wi-Fi is off.
	 	if(mWifiManager.isWifiEnabled()){          //判断wifi是否是打开状态
	 		 WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
	 		 String wifiName = wifiInfo.getSSID();
	 		 int iLen = wifiName.length();
	 		 // Surrounding double quotes are removed, so a quoted value such as "abc" becomes abc.
	 		 if (wifiName.startsWith("\"") && wifiName.endsWith("\"")) {
	 			 wifiName = wifiName.substring(1, iLen-1);
	 		 }
	 		 retval = wifiName;
	 	}
		return retval;
	 }
	

	/*
	@param activity
	@param info 
	@param timeLen - Toast.LENGTH_SHORT .LENGTH_LONG 
	*/
	public void showInfoInBottom(final Activity activity, final String info, final int timeLen) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// One toast is reused, so a new message replaces the one on screen instead of
				// queueing behind it; it is built with the application context.
				if (mToastBottom == null) {
					mToastBottom = Toast.makeText(MyApplication.this, "", Toast.LENGTH_LONG);
				}
				// The duration is set on every call, overriding the LENGTH_LONG used at creation.
				mToastBottom.setDuration(timeLen);
				mToastBottom.setText(info);
				mToastBottom.show();
			}
		});
	}

	
	/*
	@param activity
	@param info 
	@param timeLen - Toast.LENGTH_SHORT .LENGTH_LONG 
	*/
	public void showInfoInMiddle(final Activity activity, final String info, final int timeLen) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mToastMiddle == null) {
					mToastMiddle = Toast.makeText(MyApplication.this, "", Toast.LENGTH_LONG);
				}
				// Gravity is set on every show; the bottom toast is a separate object, so the two
				// positions never affect each other.
				mToastMiddle.setGravity(Gravity.CENTER, 0, 0);
				mToastMiddle.setDuration(timeLen);
				mToastMiddle.setText(info);
				mToastMiddle.show();
			}
		});
	}
	
	
	
	public void showCancel(Activity activity) {
		
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

			    // Either toast may not exist yet if it was never shown.
			    if (mToastMiddle != null) {
			        mToastMiddle.cancel();
				}
			    if (mToastBottom != null) {
			    	 mToastBottom.cancel();
				}
			}
		});
		
	
	}
	
	
	/*判断软件是否在前台*/
	public boolean isAppOnForeground(){  
	    // Returns a list of application processes that are running on the 
	    // device   
	    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);  
	    String packageName = getApplicationContext().getPackageName();  
	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();  
	    // A null process list is treated as being in the background.
	    if (appProcesses == null){  
	       return false;      
	   }  
	    // Returns true only when a process named after the package has foreground importance.
	    for (RunningAppProcessInfo appProcess : appProcesses) {  
	         //The name of the process that this object is associated with.  
	        if (appProcess.processName.equals(packageName)  
	                && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
	          return true;  
	        }  
	   }  
	    return false;  
	}

	
	/**
	 * Every notification uses this one id, so each call replaces the previous notification.
	 */
	private final int notification_Id = 111;//消息通知ID
	public void sendNotification(int raw_id, String title, String text){
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		/*通知提示的图标，显示在状态栏里面*/
		int icon = R.drawable.laucher;        
		/*标题后面描述的内容，显示在状态栏里面*/
		CharSequence tickerText = title;                             
		long when = System.currentTimeMillis(); 
		Notification notification = new Notification(icon, tickerText, when);  
		/*表示用户手动点击时自动消失*/
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Together with FLAG_AUTO_CANCEL, the notification goes away when tapped, but as an
		// ongoing event it cannot be swiped away.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;//添加正在进行的事件
		/*通知栏提示声音*/
		if (raw_id != 0) {
			// A raw_id of 0 means no sound; otherwise the sound is the raw resource addressed by
			// an android.resource URI built from the package name and the id.
			notification.sound = Uri.parse("android.resource://" + getPackageName() +"/"+raw_id);	    
		}
		/*生成通知栏的内容,通知栏出现消息的点击事件*/
		CharSequence contentTitle = title;/* 标题 */                                
		CharSequence contentText = text;/* 标题后面描述的内容 */
		
		Intent intent = new Intent();
		intent.setClass(MyApplication.this, MainActivity.class); 
		// Tapping the notification opens MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,999, intent, 0);	
		notification.setLatestEventInfo(this, contentTitle, contentText, pendingIntent);   
		/*启动通知栏的显示 */
		nm.notify(notification_Id, notification); 
	}


	/*是否是中文语言环境*/
	public boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;  
        String language = locale.getLanguage();  
        // Only the language code is checked, so any zh locale returns true whatever its region.
        if (language.endsWith("zh"))  
            return true;  
        else  
            return false;  
    }  
	
}
