/*
 * Supplies user identity: a fallback display name built from the device id, and the stored profile
 * from the uxinji.preference store that NetTool also uses.
 */
package com.lanvilix.uxinji.nobunaganoyabou.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

public class UserNameTool {
	
	public static String getUserName(Context context) {
		String uXinJiName = "骚年";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId() + "";
		try {
			// Keeps the characters from index 9 on; an id shorter than 9 characters, including the
			// text "null", makes substring throw, and the fixed fallback name is used.
			String suffix = deviceId.substring(9);
			uXinJiName += suffix;
		} catch (Exception e) {
			uXinJiName = "我不是骚年";
		}
		return uXinJiName;
	}
	
	public static Map<String, String> getUserInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				"uxinji.preference", Context.MODE_PRIVATE);
		Map<String, String> userInfoMap = new HashMap<String, String>();
		userInfoMap.put("avatar_url", prefs.getString("avatar_url", ""));
		userInfoMap.put("description", prefs.getString("description", ""));
		userInfoMap.put("email", prefs.getString("email", ""));
		userInfoMap.put("id", prefs.getString("id", ""));
		userInfoMap.put("is_admin", prefs.getString("is_admin", ""));
		userInfoMap.put("name", prefs.getString("name", ""));
		// A uid of -1, whether written by doLogout or never stored, returns null even when profile
		// strings remain in the store.
		if (prefs.getLong("uid", -1) == -1) {
			userInfoMap = null;
		}
		return userInfoMap;
	}
}
