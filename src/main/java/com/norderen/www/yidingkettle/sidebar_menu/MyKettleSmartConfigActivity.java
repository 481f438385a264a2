/*
 * Runs a Wi-Fi provisioning pass for a kettle. It fills in the phone's current network name, the
 * password saved for that name and an auth mode taken from scan results. It then starts the native
 * IoTManagerNative broadcast and waits up to 60 seconds for the kettle to report back over UDP. A
 * UDP handler, a countdown thread and a progress dialog work together, and the countdown's finally
 * block alone stops the broadcast, closes the dialog and unregisters the handler, so every ending
 * path only interrupts that thread. On success the kettle's id and IP go to
 * MyKettleRegisterConnectionActivity.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.www.yidingkettle.MainActivity;
import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.debug.DebugOut;
import com.norderen.www.yidingkettle.manager.KettleListManager;
import com.norderen.www.yidingkettle.model.KettleObject;
import com.norderen.www.yidingkettle.my_view.CheckSwitchButton.CheckSwitchButton;
import com.norderen.www.yidingkettle.network.UdpTxRxBase;
import com.norderen.www.yidingkettle.protocol.FrameHandle;
import com.norderen.www.yidingkettle.tool_utils.TypeConverter;

import java.util.List;

import mediatek.android.IoTManager.IoTManagerNative;

public class MyKettleSmartConfigActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "SmartConnection";
	private Button mButtonStart;
	private EditText mEditSSID;
	private EditText mEditPassword;
	private IoTManagerNative IoTManager;
	private WifiManager mWifiManager;
	/**
	 * mAuthString is only logged, while mAuthMode is passed to StartSmartConnection; mAuthMode
	 * stays 0 (AuthModeOpen) when Wi-Fi is off or no scan result matches the connected SSID.
	 */
	private String mAuthString;
	private byte mAuthMode;
	private String mConnectedSsid;
	/**
	 * Countdown worker for the current pass; interrupting it is how success, cancel, the back key
	 * and a restart all end a pass.
	 */
	private Thread progressUpdateThread;
	ProgressDialog progressDialog;
	private CheckSwitchButton mCheckBox;
	
	/**
	 * Handler registered for the current pass; both the handler itself and the countdown's finally
	 * block read this field to unregister it.
	 */
	private UdpTxRxBase.UDP_DealRecvdata_if dealIf;
	
	KettleListManager mKettleListManager; 
	
	/**
	 * Codes handed to the native module as mAuthMode; Shared, AutoSwitch and WPANone are never
	 * assigned in this class.
	 */
	private byte AuthModeOpen = 0;
	private byte AuthModeShared = 1;
	private byte AuthModeAutoSwitch = 2;
	private byte AuthModeWPA = 3;
	private byte AuthModeWPAPSK = 4;
	private byte AuthModeWPANone = 5;
	private byte AuthModeWPA2 = 6;
	private byte AuthModeWPA2PSK = 7;
	private byte AuthModeWPA1WPA2 = 8;
	private byte AuthModeWPA1PSKWPA2PSK = 9;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 mKettleListManager = KettleListManager.getInstance(this);
		 

		// Setup content view
		setContentView(R.layout.activity_my_kettle_smartconfig);
		
		// title bar
		((TextView)findViewById(R.id.tv_titlebar_text)).setText(R.string.str_activity_title_kettle_smartconfig);		
		findViewById(R.id.tv_back).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_right)).setText(getResources().getString(R.string.str_ctrl_quit));
		findViewById(R.id.tv_right).setOnClickListener(this);

		mButtonStart = (Button) findViewById(R.id.btn_begin_config);
		mButtonStart.setOnClickListener(this);
		mEditSSID = (EditText) findViewById(R.id.SSIDEdit);
		mEditPassword = (EditText) findViewById(R.id.PasswordEdit);
		mCheckBox = (CheckSwitchButton) findViewById(R.id.sw_password_visible);
		// The click happens before the listener below is attached, so it only flips the switch's
		// checked state; the password field keeps its layout transformation until the user
		// toggles.
		mCheckBox.performClick();
		
		
		IoTManager = new IoTManagerNative();
		// Initialize Smart Connection module before any operation
		IoTManager.InitSmartConnection();
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager.isWifiEnabled())
		{
			
			WifiInfo WifiInfo = mWifiManager.getConnectionInfo();
			// getSSID wraps a UTF-8 name in double quotes, so "\"Home\"" is stripped to Home; a
			// name without both quotes is kept as is.
			mConnectedSsid = WifiInfo.getSSID();
			int iLen = mConnectedSsid.length();
			if (mConnectedSsid.startsWith("\"") && mConnectedSsid.endsWith("\""))
			{
				mConnectedSsid = mConnectedSsid.substring(1, iLen - 1);
			}
			mEditSSID.setText(mConnectedSsid);
			Log.d(TAG, "SSID = " + mConnectedSsid);
			
			// Prefills the password that an earlier successful pass saved under this SSID.
			mEditPassword.setText(MyApplication.getMyApp().mSsidManager.getSsidPassword(mConnectedSsid));
			
			// Only entries whose SSID equals the connected name are tested, in priority order:
			// WEP, then PSK, then EAP; the first match breaks out of the loop.
			List<ScanResult> ScanResultlist = mWifiManager.getScanResults();
			int len = ScanResultlist.size();
			for (int i = 0; i < len; i++) {
				ScanResult AccessPoint = ScanResultlist.get(i);
				if (AccessPoint.SSID.equals(mConnectedSsid))
				{
					boolean WpaPsk = AccessPoint.capabilities.contains("WPA-PSK");
					boolean Wpa2Psk = AccessPoint.capabilities.contains("WPA2-PSK");
					boolean Wpa = AccessPoint.capabilities.contains("WPA-EAP");
					boolean Wpa2 = AccessPoint.capabilities.contains("WPA2-EAP");
					if( AccessPoint.capabilities.contains("WEP")) {
						mAuthString = "OPEN-WEP";
						mAuthMode = AuthModeOpen;
						break;
					}
					// For example, "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" sets both PSK flags and
					// gives mode 9, and "[WPA2-PSK-CCMP][ESS]" gives 7; "WPA2-PSK" does not
					// contain "WPA-PSK", so the two flags are independent.
					if (WpaPsk && Wpa2Psk) {
						mAuthString = "WPA-PSK WPA2-PSK";
						mAuthMode = AuthModeWPA1PSKWPA2PSK;
						break;
					}
					if (Wpa2Psk) {
						mAuthString = "WPA2-PSK";
						mAuthMode = AuthModeWPA2PSK;
						break;
					}
					if (WpaPsk) {
						mAuthString = "WPA-PSK";
						mAuthMode = AuthModeWPAPSK;
						break;
					}
					if (Wpa && Wpa2) {
						mAuthString = "WPA-EAP WPA2-EAP";
						mAuthMode = AuthModeWPA1WPA2;
						break;
					}
					if (Wpa2) {
						mAuthString = "WPA2-EAP";
						mAuthMode = AuthModeWPA2;
						break;
					}
					if (Wpa) {
						mAuthString = "WPA-EAP";
						mAuthMode = AuthModeWPA;
						break;
					}
					// Fallback when no marker matches; there is no break here, so a later scan
					// entry with the same SSID can still overwrite it.
					mAuthString = "OPEN";
					mAuthMode = AuthModeOpen;
				}
			}
			Log.d(TAG, "Auth Mode = "+ mAuthString);
		}
		
		//密码可见性操作
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
				{      
					// Checked shows the password as plain text; unchecked masks it.
					mEditPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else
				{
					mEditPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}             
				mEditPassword.postInvalidate();   
				//切换后将EditText光标置于末尾   
				CharSequence charSequence = mEditPassword.getText();   
				if (charSequence instanceof Spannable)
				{    
					Spannable spanText = (Spannable)charSequence;    
					Selection.setSelection(spanText, charSequence.length());   
				}
			}
		});
		
	}

	/**
	 * An empty SSID only raises a dialog and starts nothing. Otherwise this starts the broadcast,
	 * registers the UDP handler, shows the dialog and starts the countdown. An empty password is
	 * passed through unchanged.
	 */
	private void beginSmartConfig()
	{
		String SSID = mEditSSID.getText().toString();
		String Password = mEditPassword.getText().toString();
		// The same fixed BSSID is sent on every pass; it is not taken from the scan results.
		String BSSID = "FF:FF:FF:FF:FF:FF";
		if (SSID.length() == 0)
		{
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.str_activity_hint))
			.setMessage(getResources().getString(R.string.str_activity_wifiname_empty))
			.setPositiveButton(getResources().getString(R.string.str_affirm), null)
			.create()
			.show();
		} else
		{
			IoTManager.StartSmartConnection(SSID, Password, BSSID, mAuthMode);
			DebugOut.Out("&&&mAuthMode:" + mAuthMode);
			
			// addDealIF returns the registered handler, which is kept in dealIf so it can later be
			// removed.
			dealIf=MyApplication.getMyApp().mUdpTxRxHandle.addDealIF(new UdpTxRxBase.UDP_DealRecvdata_if() {
			
			// Per-pass buffers that Report_SmartConfig_finish fills and the success intent
			// carries; their sizes come from FrameHandle.
			byte[] kettleId = new byte[FrameHandle.KETTLE_ID_LENGTH];
			byte[] kettleIpAddr = new byte[FrameHandle.IP_ADDRESS_LENGTH];
			@Override
			public void DealRecvData(byte[] buf, short length,String RemoteIP,int remote_port) {
				
					// Frames with any other command code are ignored, and the handler stays
					// registered until a finish frame arrives or the countdown ends.
					byte cmd = FrameHandle.getCmdCode(buf, length);
					if (FrameHandle.CMDCODE_REPORT_CONFIG_FINISH == cmd) //配网完成回调函数
					{
						MyApplication.getMyApp().mUdpTxRxHandle.removeDealIF(dealIf);
						
						FrameHandle.Report_SmartConfig_finish(buf, length, kettleId, kettleIpAddr);
						KettleObject activateKettle = KettleListManager.getInstance(MyKettleSmartConfigActivity.this).getActivateKettle();
						// The active kettle is matched by comparing its id with the hex string of
						// the reported id bytes. On a match, its TCP link is stopped, it is
						// removed from the list and the list is persisted with submit.
						if (activateKettle != null &&
								activateKettle.getId().contentEquals(TypeConverter.Bytes2HexString(kettleId, kettleId.length))) {
							//通知断开连接
							MyApplication.getMyApp().mTcpTransRecvOp.stop();
							KettleListManager.getInstance(MyKettleSmartConfigActivity.this).removeKettle(activateKettle);
							KettleListManager.getInstance(MyKettleSmartConfigActivity.this).submit();
						}
					
					runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
					// The interrupt makes the countdown's finally stop the broadcast, close the
					// dialog and remove the handler, and the early return skips the timeout toast.
					progressUpdateThread.interrupt();

					// The password is saved only on success, keyed by the SSID as currently typed;
					// onCreate reads it back on the next visit.
					MyApplication.getMyApp().mSsidManager.setSsidPassword(mEditSSID.getText().toString(),
							mEditPassword.getText().toString());
					
					Intent bindIntent = new Intent();
					bindIntent.putExtra("need_build_connect", true);//true:is need build and register connect
					bindIntent.putExtra("kettle_id", kettleId);
					bindIntent.putExtra("kettle_ip_address", kettleIpAddr);
					bindIntent.putExtra("kettle_name", getResources().getString(R.string.str_yiding));
					bindIntent.putExtra("app_user_name", getResources().getString(R.string.str_yiding));
					bindIntent.setClass(MyKettleSmartConfigActivity.this, MyKettleRegisterConnectionActivity.class);
					startActivity(bindIntent);
					finish();
					}
				});//runOnUiThread
				
				}//if 1
			}
			});//addDealIF
			
			String Title = getResources().getString(R.string.str_activity_progressdialog_title);
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(Title);
			progressDialog.setIndeterminate(false);
			// Touches outside the dialog do nothing; only the Cancel button and the back-key
			// listener end the pass.
			progressDialog.setCancelable(false);
			progressDialog.setButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					endSmartConfig();
				}
			});
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					   if (keyCode == KeyEvent.KEYCODE_BACK) {
						   endSmartConfig();
						   dialog.dismiss();	   
					   }
					   // Returning false still lets the dialog handle the key; the listener has
					   // already dismissed it.
					   return false;
					}
			});
			
			progressDialog.show();
			
			// Counts down from 60, updating the dialog once per second.
			progressUpdateThread = new Thread() 
			{
				private int iTime = 60;
				@Override
				public void run() {
					try 
					{
						while (iTime > 0) {
							try 
							{
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.setMessage(
												  getResources().getString(R.string.str_activity_progressdialog_msg1) 
										        + iTime 
										        + getResources().getString(R.string.str_activity_progressdialog_msg2)
										);
										// iTime is decremented inside the posted runnable on the
										// UI thread, so the message reads 60, 59 and so on, and
										// this loop ends after the runnable that turns iTime from
										// 1 to 0.
										progressDialog.setProgress(iTime --);
								}});
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								// An interrupt during sleep returns without the timeout toast. An
								// interrupt that lands between sleeps stays pending and makes the
								// next sleep throw at once.
								return;
							}
						}
						MyApplication.getMyApp().showInfoInBottom(
								MyKettleSmartConfigActivity.this, getResources().getString(R.string.str_activity_smartconfig_timeout), Toast.LENGTH_SHORT);
					} finally {
						// Runs on every exit, whether by timeout or interrupt.
						progressDialog.cancel();
						IoTManager.StopSmartConnection();
						MyApplication.getMyApp().mUdpTxRxHandle.removeDealIF(dealIf);
						
					}
				}
			};
			progressUpdateThread.start();
		}
	}

	/**
	 * Does nothing before the first pass; otherwise it interrupts the countdown, and the
	 * countdown's finally does the cleanup.
	 */
	private void endSmartConfig()
	{
		if (progressUpdateThread != null)
			progressUpdateThread.interrupt();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.btn_begin_config: 
			endSmartConfig();
			// Any pass still running is interrupted before the new one starts.
			beginSmartConfig();
			break;
		case R.id.tv_back:
			// Neither navigation button finishes this activity or interrupts a running pass.
			startActivity(new Intent(this, MyKettleConfigReadyActivity.class));
			break;
		case R.id.tv_right:
			startActivity(new Intent(this, MainActivity.class));
			break;
		}
	}
}
