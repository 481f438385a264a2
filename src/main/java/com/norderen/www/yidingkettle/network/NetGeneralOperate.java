/*
 * Finds the phone's own network addresses. getLocalIpAddress reads the Wi‑Fi address from
 * WifiManager when Wi‑Fi is on, and otherwise scans the network interfaces.
 * getLocalMacAddressFromIp feeds its IPv4 result back through NetworkInterface to read the
 * matching hardware address.
 */
package com.norderen.www.yidingkettle.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class NetGeneralOperate {
	@SuppressLint("NewApi")
	public static byte[] getLocalMacAddressFromIp(Context context) {
		byte[] mac_s = null;
		try {
			String ipaddr = getLocalIpAddress(context, true);// 获取本机ip
			java.net.NetworkInterface ne = java.net.NetworkInterface
					.getByInetAddress(java.net.InetAddress
							.getByName(ipaddr));
			// getByInetAddress yields null when no interface holds the address; the exception that
			// follows is caught and null is returned.
			mac_s = ne.getHardwareAddress();
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return mac_s;
	}

	/**
	 * Returns the empty string when Wi‑Fi is off and no non-loopback address of the requested
	 * family exists, or when the interface scan throws.
	 */
	public static String getLocalIpAddress(Context context,boolean useIPv4) {
		String hostIp="";
		WifiManager wifimanage = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE));// 获取WifiManager  
        // 检查wifi是否开启  
        if (!wifimanage.isWifiEnabled()){
        	try {
                // With Wi‑Fi off, the first non-loopback address of the requested family in
                // enumeration order wins; useIPv4 false returns only IPv6 addresses.
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            // Uppercased before the family check, so IPv6 results come back with
                            // uppercase hex digits.
                            String sAddr = addr.getHostAddress().toUpperCase();
                            boolean isIPv4 =InetAddressUtils.isIPv4Address(sAddr);
                            if (useIPv4) {
                                if (isIPv4){
                                	Log.i("MyTag", isIPv4+"--ipv4------------"+sAddr);
                                    return sAddr;
                                }
                            } else {
                                if (!isIPv4) {
                                    int delim = sAddr.indexOf('%'); // drop IPv6 scope suffix
                                    if (delim >= 0) {
                                        sAddr = sAddr.substring(0, delim);
                                    }
                                    Log.i("MyTag", isIPv4+"-no-ipv4------------"+sAddr);
                                    return sAddr;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("WifiPreference IpAddress", ex.toString());
            }

        }  
        else{  
             // 如果wifi开启获取WifiInfo对象  
    		WifiInfo wifiinfo = wifimanage.getConnectionInfo();  
             // 把wifi的ip地址转化为String  
             hostIp = intToIp(wifiinfo.getIpAddress());  
             Log.i("MyTag", "-------wifiip----"+hostIp);
        }  
		return hostIp;
	}
	public static String intToIp(int i) {    
	      return  (i & 0xFF)+"."+ ((i >> 8 ) & 0xFF)+"."+((i >> 16 ) & 0xFF)+"."+(i >> 24 & 0xFF);    
	  } 
}
