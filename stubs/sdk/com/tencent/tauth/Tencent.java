// Stand-in for the Tencent QQ SDK entry point: signs in the local account through QQAuth, no network.
package com.tencent.tauth;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQAuth;
import com.tencent.utils.HttpUtils;

public class Tencent {
	private final QQAuth auth;

	private Tencent(QQAuth auth) {
		this.auth = auth;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(QQAuth.createInstance(appId, context));
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		auth.login(activity, scope, listener);
	}

	/** No network here: answers the signed-in session of the local account. */
	public JSONObject request(String graphPath, Bundle params, String httpMethod) throws IOException,
			JSONException, HttpUtils.NetworkUnavailableException, HttpUtils.HttpStatusException {
		if (auth.getQQToken().getOpenId() == null) {
			throw new HttpUtils.HttpStatusException("401 not signed in");
		}
		return auth.getQQToken().toJson();
	}
}
