// Stand-in for the Tencent QQ SDK's callback: answers come as a JSONObject.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
