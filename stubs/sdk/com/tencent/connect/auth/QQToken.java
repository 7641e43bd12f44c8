// Stand-in for the Tencent QQ SDK's token: the signed-in local account's session.
package com.tencent.connect.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class QQToken {
	String openId, accessToken;
	long expiresIn;

	public String getOpenId() {
		return openId;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("openid", openId);
		json.put("access_token", accessToken);
		json.put("expires_in", expiresIn);
		return json;
	}
}
