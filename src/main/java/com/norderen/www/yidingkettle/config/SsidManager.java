/*
 * Saves one Wi-Fi password per SSID in the ssid_list preferences, using the SSID as the key; an
 * unknown SSID reads back as an empty string, and each save commits immediately.
 */
package com.norderen.www.yidingkettle.config;

import android.content.Context;
import android.content.SharedPreferences;

public class SsidManager
{
	private Context mContext;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	public SsidManager(Context context)
	{
		mContext = context;
		sp = mContext.getSharedPreferences("ssid_list", Context.MODE_PRIVATE);
		editor = sp.edit();
    }
    
    public String getSsidPassword(String strSsid)
    {
		return sp.getString(strSsid, "");
    }
    
    public void setSsidPassword(String strSsid, String strPasswd)
    {
    	editor.putString(strSsid, strPasswd);
    	editor.commit();
    }
}
