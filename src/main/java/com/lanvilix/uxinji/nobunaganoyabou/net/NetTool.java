/*
 * Holds the stored login state and performs a plain HTTP GET. The constructor reads uid once from
 * the uxinji.preference store, so a later doLogout does not change getUid on the same instance,
 * while getLastTime reads the store on every call.
 */
package com.lanvilix.uxinji.nobunaganoyabou.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvilix.uxinji.nobunaganoyabou.LoginActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {

	public static final String SUB_URL_ANNO = "/announcements.json?last_login_time=";
	public static final String SUB_URL_ANNO_COUNT = "/announcements/new_announcements_count.json?last_login_time=";

	private Long uid;
	private SharedPreferences preferences;
	private Context context;

	public NetTool(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences("uxinji.preference",
				Context.MODE_PRIVATE);
		// A value of -1 means no logged-in user, the same rule UserNameTool.getUserInfo applies.
		this.uid = preferences.getLong("uid", -1);
	}

	public Long getUid() {
		return uid;
	}

	public long getLastTime() {
		return preferences.getLong("last_login_time", -1);
	}

	public void doLogin() {
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	/**
	 * commit writes synchronously, so once this returns, UserNameTool.getUserInfo already returns
	 * null.
	 */
	public void doLogout() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("userInfoString");
		editor.putLong("uid", -1);
		editor.commit();
	}

	public String download(String strUrl) throws Exception {
		String jString = "";
		URL url = new URL(strUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.connect();
		BufferedReader br = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		try {
			// Only the first line of the body is read; an empty body makes readLine return null,
			// which the concatenation turns into the text "null".
			jString += br.readLine();
		} finally {
			br.close();
		}
		return jString;
	}
}
