/*
 * Keeps the user's nickname, phone, QQ and email in memory, loaded from the user_info preferences
 * at construction, with empty strings for missing keys. The setters change only this in-memory
 * copy. commit writes all four fields back and sets the registered flag, which getIsRegisted reads
 * directly from the preferences.
 */
package com.norderen.www.yidingkettle.config;

import android.content.Context;
import android.content.SharedPreferences;

public class UserInfoManager
{
	public static class UserInfo
	{
		public String nickName;
	    public String phone;
	    public String qq;
	    public String email;
	}
	private final String KEYWORD_IS_REGISTED = "key_is_registed";
	private final String KEYWORD_NICKNAME = "key_nickname";
	private final String KEYWORD_PHONE = "key_phone";
	private final String KEYWORD_QQ = "key_qq";
	private final String KEYWORD_EMAIL = "key_email";
	private Context mContext;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private UserInfo mUserInfo;
	
	public UserInfoManager(Context context)
	{
		mContext = context;
		sp = mContext.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		editor = sp.edit();
		mUserInfo = new UserInfo();
		mUserInfo.nickName = sp.getString(KEYWORD_NICKNAME, "");
		mUserInfo.phone = sp.getString(KEYWORD_PHONE, "");
		mUserInfo.qq = sp.getString(KEYWORD_QQ, "");
		mUserInfo.email = sp.getString(KEYWORD_EMAIL, "");
	}
	
	/**
	 * Compares the argument with the in-memory values, so edits that have not been committed
	 * count. A null field on either side throws NullPointerException, because contentEquals is
	 * called on the argument's field and rejects a null argument.
	 */
	public boolean isContentEquel(UserInfo _userInfo)
	{
		return (_userInfo.nickName.contentEquals(mUserInfo.nickName)
				&& _userInfo.phone.contentEquals(mUserInfo.phone)
				&& _userInfo.qq.contentEquals(mUserInfo.qq)
				&& _userInfo.email.contentEquals(mUserInfo.email));
	}
	
	public void commit()
	{
		editor.putString(KEYWORD_NICKNAME, mUserInfo.nickName);
		editor.putString(KEYWORD_PHONE, mUserInfo.phone);
		editor.putString(KEYWORD_QQ, mUserInfo.qq);
		editor.putString(KEYWORD_EMAIL, mUserInfo.email);
		// Registration is marked only here, so the first commit makes the user count as registered
		// even if every field is empty.
		editor.putBoolean(KEYWORD_IS_REGISTED, true);
		editor.commit();
	}
	
	public boolean getIsRegisted()
	{
		return sp.getBoolean(KEYWORD_IS_REGISTED, false);
	}
    
	public String getNickName()
	{
		return mUserInfo.nickName;
	}
	
	public void setNickName(String nickName)
	{
		mUserInfo.nickName = nickName;
	}
	
	public String getPhone()
	{
		return mUserInfo.phone;
	}
	
	public void setPhone(String phone)
	{
		mUserInfo.phone = phone;
	}
	
	public String getQQ()
	{
		return mUserInfo.qq;
	}
	
	public void setQQ(String QQ)
	{
		mUserInfo.qq = QQ;
	}
	
	public String getEmail()
	{
		return mUserInfo.email;
	}
	
	public void setEmail(String email)
	{
		mUserInfo.email = email;
	}
    
}
