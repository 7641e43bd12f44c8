// Stand-in for the Tencent QQ profile request: answers the local account's name and icon, no network.
package com.tencent.connect;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/** Answers {nickname, figureurl_qq_1, figureurl_qq_2} (stub.account.name/icon), posted to the main thread. */
	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token.getOpenId() == null) {
					listener.onError(new UiError(-1, "not signed in"));
					return;
				}
				String icon = System.getProperty("stub.account.icon", "http://www.travelnotes.example/images/account.png");
				JSONObject json = new JSONObject();
				try {
					json.put("nickname", System.getProperty("stub.account.name", "本地用户"));
					json.put("figureurl_qq_1", icon);
					json.put("figureurl_qq_2", icon);
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage()));
					return;
				}
				listener.onComplete(json);
			}
		});
	}
}
