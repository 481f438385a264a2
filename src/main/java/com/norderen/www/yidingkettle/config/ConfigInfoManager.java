/*
 * Supplies a six-byte app id, worked out once per instance and cached in mAppUid. On first use it
 * parses the id from the config preferences if one is stored. Otherwise it takes the bytes from
 * NetGeneralOperate.getLocalMacAddressFromIp and saves them, falling back to six random bytes when
 * that returns null. Every call logs the id in hex through DebugOut.
 */
package com.norderen.www.yidingkettle.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.norderen.www.yidingkettle.debug.DebugOut;
import com.norderen.www.yidingkettle.network.NetGeneralOperate;

import java.util.Random;
import java.util.Scanner;

public class ConfigInfoManager
{
	private final String KEYWORD_MAC_ADDRESS = "PHONE_MAC_ADDRESS";
	private Context mContext;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private byte[] mAppUid = null;
	
	public ConfigInfoManager(Context context)
	{
		mContext = context;
		sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		editor = sp.edit();
	}
	
	public byte[] getAppUid()
	{
		if (null == mAppUid)
		{
			String strMacFromConfig = sp.getString(KEYWORD_MAC_ADDRESS, "");
			// An empty stored string means no id has been saved yet.
			if (0 == strMacFromConfig.length())
			{
				mAppUid = NetGeneralOperate.getLocalMacAddressFromIp(mContext);
				if(null != mAppUid)
				{
					// Stored as unsigned decimal values joined by colons, for example
					// 10:255:0:1:2:3, which is the form the Scanner branch below parses back.
					editor.putString(KEYWORD_MAC_ADDRESS, String.format("%d:%d:%d:%d:%d:%d",
                                                                        mAppUid[0] & 0xFF, mAppUid[1] & 0xFF, mAppUid[2] & 0xFF,
                                                                        mAppUid[3] & 0xFF, mAppUid[4] & 0xFF, mAppUid[5] & 0xFF));
				    editor.commit();
				}
                else
                {
                    // Seeded with the current time; nextInt(0xFF) yields 0 to 254, so no byte here
                    // is ever 0xFF.
                    Random tmpRandom = new Random(System.currentTimeMillis());
                    byte[] mac_bytes = new byte[]{(byte)tmpRandom.nextInt(0xFF), (byte)tmpRandom.nextInt(0xFF),
                                                  (byte)tmpRandom.nextInt(0xFF), (byte)tmpRandom.nextInt(0xFF),
                                                  (byte)tmpRandom.nextInt(0xFF), (byte)tmpRandom.nextInt(0xFF)};
			        mAppUid = mac_bytes;
                }
			}
            else
            {
                // Parsing stops after six values or at the first non-integer token, and any byte
                // it does not reach stays 0. Stored values above 127 wrap when cast, so 255
                // becomes -1; the & 0xFF in the log turns it back to ff.
                byte[] mac_bytes = new byte[6];
                Scanner sc = new Scanner(strMacFromConfig);
                //分隔字符
                sc.useDelimiter(":");
                for(int i = 0; sc.hasNextInt() && (i < 6); i++)
                    mac_bytes[i] = (byte)sc.nextInt();
			    mAppUid = mac_bytes;
            }
		}
        //输出账号信息
		DebugOut.Out("AppUid:" + String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                                               mAppUid[0] & 0xFF, mAppUid[1] & 0xFF, mAppUid[2] & 0xFF,
                                               mAppUid[3] & 0xFF, mAppUid[4] & 0xFF, mAppUid[5] & 0xFF));
		return mAppUid;
	}
}
