/*
 * Lets the user edit a nickname, phone, QQ number and email, upload them to the internet server,
 * and set a head portrait from the gallery or camera. onCreate fills the fields from the shared
 * UserInfoManager and shows the portrait saved in the private file "my_photo". The save button
 * checks the fields, opens a new TCP connection, sends a UserInfo text frame, and only when a
 * reply arrives copies the values into UserInfoManager and commits them. The portrait flow runs
 * through request codes 1 (pick) or 2 (camera), which both lead to 3 (crop); the cropped bitmap is
 * shown and written back to "my_photo". While the user is not registered, the back control is
 * hidden and the Back key triggers a save instead.
 */
package com.norderen.www.yidingkettle.sidebar_menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.www.yidingkettle.MyApplication;
import com.norderen.www.yidingkettle.R;
import com.norderen.www.yidingkettle.config.UserInfoManager;
import com.norderen.www.yidingkettle.global.GlobalConstants;
import com.norderen.www.yidingkettle.my_view.CircleImageView;
import com.norderen.www.yidingkettle.network.TcpTxRxBase;
import com.norderen.www.yidingkettle.protocol.FrameHandle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserInfoActivity extends Activity implements View.OnClickListener{
	private TextView iv_back;
	private TextView tv_right;
	private EditText et_user_nickname;
	private EditText et_user_phone;
	private EditText et_user_qq;
	private EditText et_user_email;
	private ProgressDialog progressDialog;
	/**
	 * Holds the entered values from the save click until the asynchronous reply, whose callback
	 * copies them into UserInfoManager.
	 */
	private UserInfoManager.UserInfo curUserInfo = new UserInfoManager.UserInfo();
	private TextView label_user_phone;
	private CircleImageView my_head_portrait;
	/**
	 * Set just before the camera intent starts and read again in onActivityResult for request 2,
	 * so both steps must use the same instance.
	 */
	private File tmpPhotoFile;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        TextView tv = (TextView)findViewById(R.id.tv_titlebar_text);
        tv.setText(R.string.str_activity_title_user_info);
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.str_activity_waitfor));
        progressDialog.setCancelable(false);
        
        iv_back = (TextView)findViewById(R.id.tv_back);
        tv_right = (TextView)findViewById(R.id.tv_right);
        tv_right.setText(getResources().getString(R.string.str_save));
        
        label_user_phone = (TextView)findViewById(R.id.label_user_phone);
        
        my_head_portrait=(CircleImageView)findViewById(R.id.my_head_portrait);
        
        // When no portrait was saved yet, openFileInput throws FileNotFoundException, which this
        // IOException catch handles, and the layout's default image stays.
        try {
			InputStream fis = openFileInput("my_photo");
			Bitmap mbitmap = BitmapFactory.decodeStream(fis);
			my_head_portrait.setImageBitmap(mbitmap);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        String htmlText = getResources().getString(R.string.str_ctrl_phonenumber_needed);
        Spanned char_str = Html.fromHtml(htmlText); // 可以利用这个方法，获取到带html的文字资源
        label_user_phone.setText(char_str);
        
        et_user_nickname = (EditText)findViewById(R.id.et_user_nickname);
        et_user_phone = (EditText)findViewById(R.id.et_user_phone);
    	et_user_qq = (EditText)findViewById(R.id.et_user_qq);
    	et_user_email = (EditText)findViewById(R.id.et_user_email);
    	
    	// Unregistered users get empty fields and no back control, so saving is their only way to
    	// leave.
    	if (MyApplication.getMyApp().mUserInfoManager.getIsRegisted())
    	{
    		et_user_nickname.setText(MyApplication.getMyApp().mUserInfoManager.getNickName());
    		et_user_phone.setText(MyApplication.getMyApp().mUserInfoManager.getPhone());
    		et_user_qq.setText(MyApplication.getMyApp().mUserInfoManager.getQQ());
    		et_user_email.setText(MyApplication.getMyApp().mUserInfoManager.getEmail());
    	}
    	else
    	{
    		iv_back.setVisibility(View.GONE);
    	}
    	
    	iv_back.setOnClickListener(this);
    	tv_right.setOnClickListener(this);
        my_head_portrait.setOnClickListener(this);
    }
    
    /**
     * Phone is the one required field: returns true only when the phone field is non-empty;
     * otherwise it shows the empty-item message and returns false.
     */
    protected boolean exitCheck(){
    	boolean _ret = false;
    	    	
    	if (et_user_phone.length() == 0)
    	{
             MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_msg_item_empty), Toast.LENGTH_SHORT);
             _ret = false;
    	}
    	else 
    	{
    		_ret = true;
    	}
    	  	
    	return _ret;
    }
    
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_right:
			if (exitCheck())
			{
				curUserInfo.nickName = et_user_nickname.getText().toString();
				curUserInfo.phone = et_user_phone.getText().toString();
				curUserInfo.qq = et_user_qq.getText().toString();
				curUserInfo.email = et_user_email.getText().toString();
				
				// 检查输入是否合法
				if (!curUserInfo.phone.isEmpty() && 
				   ((MyApplication.getMyApp().isZh()&&!isMobileNumber(curUserInfo.phone))? true:
				   ((!MyApplication.getMyApp().isZh())&&(curUserInfo.phone.length()<6)? true:false)))
				{
					// Reached when the phone fails the locale rule: in a Chinese locale it must
					// pass isMobileNumber, otherwise it needs at least 6 characters; e.g. "12345"
					// is rejected outside a Chinese locale.
					MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_msg_phonenumber_invaild), Toast.LENGTH_SHORT);
					break;
				}
				// Only the length is checked, not the characters: "1234" is rejected and "12345"
				// is accepted.
				if (!curUserInfo.qq.isEmpty() && (curUserInfo.qq.length() < 5 || curUserInfo.qq.length() > 11))
				{
					MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_msg_QQ_invaild), Toast.LENGTH_SHORT);
					break;
				}
				if (!curUserInfo.email.isEmpty() && !isEmail(curUserInfo.email))
				{
					MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_msg_email_invaild), Toast.LENGTH_SHORT);
					break;
				}
				
				// If nothing differs from the stored info, the screen closes without any network
				// traffic.
				if (MyApplication.getMyApp().mUserInfoManager.isContentEquel(curUserInfo))
				{
					finish();
					break;
				}
				
				// Stops the current connection before opening the upload one. If the start fails,
				// nothing is sent, the normal connection is restarted off the UI thread and the
				// user stays here.
				MyApplication.getMyApp().mTcpTransRecvOp.stop();
				boolean ret = MyApplication.getMyApp().mTcpTransRecvOp.start(GlobalConstants.INTERNET_SERVER_IP, GlobalConstants.INTERNET_SERVER_PORT, 4, null);
				if (!ret)
				{
				new Thread() {
					@Override
					public void run() {
						MyApplication.getMyApp().startTcpRecvByNettype(true);
					}
				}.start();
				progressDialog.cancel();
				MyApplication.getMyApp().showInfoInMiddle(this, getResources().getString(R.string.str_activity_no_network), Toast.LENGTH_SHORT);
				break;
				}	
				
				// The request is CRLF-separated Key=Value text ending in a blank line; User
				// carries the phone and Password is sent empty.
				progressDialog.show();
				// 发送命令
				final String strData = String.format("Command=UserInfo\r\n" + "Nick=%s\r\n" + "User=%s\r\n" + "Password=%s\r\n" + "QQ=%s\r\n" + "Email=%s\r\n\r\n",
						curUserInfo.nickName, curUserInfo.phone, "", curUserInfo.qq, curUserInfo.email);
				
				// Frame layout: byte 0 is 1, byte 1 is the command code, then the text bytes in
				// the platform default charset; e.g. a 60-byte text gives a 62-byte buffer.
				byte[] sendBuf = new byte[strData.getBytes().length+2];
				sendBuf[0] = 1;
				sendBuf[1] = FrameHandle.CMDCODE_REGISTER_USERINFO;
				System.arraycopy(strData.getBytes(), 0, sendBuf, 2, strData.getBytes().length);
				
				// Waits up to 4000 ms for a reply to command 0x20, with the wait dialog up. On
				// timeout, or when the frame is not sent, the dialog closes and nothing is stored;
				// a timeout also restarts the normal receive.
				if (!MyApplication.getMyApp().mTcpTransRecvOp.send(sendBuf, FrameHandle.CMDCODE_REGISTER_USERINFO, new TcpTxRxBase.TCP_ResponseData_Deal_IF(){
					@Override
					public void responseTimeout(byte cmdCode) {
						progressDialog.cancel();
						MyApplication.getMyApp().mTcpTransRecvOp.stop();
						MyApplication.getMyApp().startTcpRecvByNettype(true);
				    	MyApplication.getMyApp().showInfoInMiddle(UserInfoActivity.this, UserInfoActivity.this.getResources().getString(R.string.str_activity_upload_timeout), Toast.LENGTH_SHORT);
					}
					@Override
					public void responsePrepare(byte cmdCode) {
					}
					@Override
					public void dealResponseData(byte protocolId, byte cmdCode, byte[] recvBuf, short recvLen) {
						// Any reply counts as success: its contents are not inspected before the
						// entered values are stored and committed.
						MyApplication.getMyApp().mUserInfoManager.setNickName(curUserInfo.nickName);
						MyApplication.getMyApp().mUserInfoManager.setPhone(curUserInfo.phone);
						MyApplication.getMyApp().mUserInfoManager.setQQ(curUserInfo.qq);
						MyApplication.getMyApp().mUserInfoManager.setEmail(curUserInfo.email);
						MyApplication.getMyApp().mUserInfoManager.commit();
						MyApplication.getMyApp().mTcpTransRecvOp.stop();

						// Posted to the UI thread with runOnUiThread instead of calling show
						// directly.
						UserInfoActivity.this.runOnUiThread(new Runnable() {
							 @Override
							 public void run() {
								progressDialog.show();
							 }
						});

						try {
							// Leaves a 50 ms gap between stopping the upload connection and
							// restarting the normal receive.
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
												
						MyApplication.getMyApp().startTcpRecvByNettype(true);
						progressDialog.cancel();
						finish();
					}	
				}, 4000))
				{
				progressDialog.cancel();
				}
			}			
			break;
		case R.id.my_head_portrait:
			ShowPickDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Whole-string match: 11 digits, starting with 1 and then 3 to 9.
	 */
	public boolean isMobileNumber(String mobiles){
		Pattern p = Pattern.compile("1[3-9][0-9]{9}");
		Matcher m = p.matcher(mobiles);

		return m.matches();
	}
	
	public boolean isEmail(String email){
		Pattern p = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+");
		Matcher m = p.matcher(email);

		return m.matches();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Consumes Back while unregistered and runs the save path instead, so the screen closes
		// only if saving finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !MyApplication.getMyApp().mUserInfoManager.getIsRegisted()){
			boolean ret = true;
			findViewById(R.id.tv_right).performClick();
			
			return ret;
		}
		else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * The negative button opens the gallery picker (request 1); the positive one starts the camera
	 * writing to temp_image/temp.jpg on external storage (request 2), or shows a message when that
	 * storage is not mounted.
	 */
	private void ShowPickDialog() {   
	    new AlertDialog.Builder(this)   
	        .setCancelable(true)   
	        .setTitle(getResources().getString(R.string.str_portrait_dialog_title_set))   
	        .setNegativeButton(getResources().getString(R.string.str_portrait_dialog_button1),   
	            new DialogInterface.OnClickListener() {   
	                public void onClick(DialogInterface dialog, int which) {   
	                    dialog.dismiss();   
	                    Intent intent = new Intent(Intent.ACTION_PICK, null);   
	                    intent.setDataAndType(   
	                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,   
	                        "image/*");   
	                    startActivityForResult(intent, 1);   
	                }   
	            })   
	        .setPositiveButton(getResources().getString(R.string.str_portrait_dialog_button2),   
	            new DialogInterface.OnClickListener() {   
	                public void onClick(DialogInterface dialog, int whichButton) {   
	                    dialog.dismiss();   
	  
	                    // create directory   
	                    String status = Environment.getExternalStorageState();   
	                    if (status.equals(Environment.MEDIA_MOUNTED)) {   
	                        String savePath = Environment.getExternalStorageDirectory().getPath()+"/temp_image";   
	                        File savedir = new File(savePath);   
	                        if (!savedir.exists())   
	                        savedir.mkdirs();   	
	  
	                        tmpPhotoFile = new File(savedir, "temp.jpg"); 
	                        
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
							intent.putExtra(MediaStore.EXTRA_OUTPUT,  
									Uri.fromFile(tmpPhotoFile));  
							startActivityForResult(intent,2);  
	                    }   
	                    else
	                    {
							MyApplication.getMyApp().showInfoInMiddle(UserInfoActivity.this, getResources().getString(R.string.str_activity_card_disinsert), Toast.LENGTH_SHORT);
	                    }
	                }   
	            }).show();  
	} 
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request 1 crops the picked URI whenever data is present, request 2 crops the camera file
	    // only on RESULT_OK, and request 3 shows and saves the cropped image.
	    switch (requestCode) {   
	        case 1:  
	            if (data != null)   
	            startPhotoZoom(data.getData());   
	        break;   
	        case 2:  
                if (resultCode == Activity.RESULT_OK)   
                startPhotoZoom(Uri.fromFile(tmpPhotoFile));   
                break;   
	        case 3:  
                if (data != null)   
                setPicToView(data);   
	        break;   
	        default:  
	            break;   
	    }   
	    
	    super.onActivityResult(requestCode, resultCode, data);   
	} 

	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square 150x150 crop returned inline in the result extras,
		// delivered back as request 3.
		Intent intent = new Intent("com.android.camera.action.CROP");  
		intent.setDataAndType(uri, "image/*");  
		intent.putExtra("crop", "true");  
		intent.putExtra("aspectX", 1);  
		intent.putExtra("aspectY", 1);  
		intent.putExtra("outputX", 150);  
		intent.putExtra("outputY", 150);  
		intent.putExtra("return-data", true);  
		startActivityForResult(intent, 3);  
	}  

	private void setPicToView(Intent picdata) {
		// The cropped bitmap arrives under the "data" extra; without extras the portrait is left
		// unchanged.
		Bundle extras = picdata.getExtras();  
		if (extras != null) {  
			Bitmap photo = extras.getParcelable("data");  		
			my_head_portrait.setImageBitmap(photo);
			
			saveMyBitmap(photo);			
		}  
	} 
	
	/**
	 * Overwrites the app-private "my_photo" with the bitmap as PNG, the same file onCreate reads;
	 * PNG is lossless, so the quality argument has no effect. If the file cannot be opened,
	 * nothing is written, though the new image is still shown.
	 */
	public void saveMyBitmap(Bitmap photo) {
		FileOutputStream fOut; 
		try {   
			fOut = openFileOutput("my_photo", Context.MODE_PRIVATE);   	
		} 	catch (FileNotFoundException e) {
	    	e.printStackTrace();
			return;
		}  	

		photo.compress(Bitmap.CompressFormat.PNG, 100, fOut);  

		try {   
			fOut.flush();   
			fOut.close();   
		} 	catch (IOException e) {   
			e.printStackTrace();   
		} 	
	}
}
