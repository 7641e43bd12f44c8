package com.lanvilix.uxinji.nobunaganoyabou.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态判断
 * 
 */
public class NetStatusTool {

	/**
	 * 
	 * Mobile Network连接 1 Wifi连接 2 未知网络 0 未连接网络 -1
	 */
	public static final int NO_CONNECTION = -1;
	public static final int CELLULAR = 1;
	public static final int WIFI = 2;
	public static final int UNKNOWN = 0;

	/**
	 * Wi-Fi is checked last, so it wins when both are connected. Any exception gives UNKNOWN.
	 */
	public static int getNetStatus(Context context) {
		int netType = NO_CONNECTION;
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// mobile
		try {
			// A type the device lacks yields null, which lands in the catch.
			NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			if (mobile.toString().equals(NetworkInfo.State.CONNECTED.toString()))
				netType = CELLULAR;
			// wifi
			NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			if (wifi.name().equals(NetworkInfo.State.CONNECTED.toString())) {
				netType = WIFI;
			}
		} catch (Exception e) {
			netType = UNKNOWN;
		}
		return netType;
	}
}
