// Stand-in for ShareSDK's stored sign-in of a platform: the local account's fields, kept in memory.
package cn.sharesdk.framework;

public class PlatformDb {
	String userId, userName, userIcon, token;
	long expiresTime;

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}
