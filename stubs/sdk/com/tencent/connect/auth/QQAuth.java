// Stand-in for the Tencent QQ sign-in: authorizes at once as one local account, no network.
package com.tencent.connect.auth;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class QQAuth {
	private static final HashMap<String, QQAuth> instances = new HashMap<String, QQAuth>();
	private final QQToken token = new QQToken();

	public static synchronized QQAuth createInstance(String appId, Context context) {
		QQAuth auth = instances.get(appId);
		if (auth == null) {
			auth = new QQAuth();
			instances.put(appId, auth);
		}
		return auth;
	}

	/** Signs in the account named by stub.account.id; the answer is posted to the main thread. */
	public void login(Activity activity, String scope, final IUiListener listener) {
		token.openId = System.getProperty("stub.account.id", "1000001");
		token.accessToken = UUID.randomUUID().toString();
		token.expiresIn = 30L * 24 * 3600;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onComplete(token.toJson());
				} catch (JSONException e) {
					listener.onError(new UiError(-1, e.getMessage()));
				}
			}
		});
	}

	public QQToken getQQToken() {
		return token;
	}
}
