// Stand-in for the Tencent QQ SDK's request errors (checked, not IOException).
package com.tencent.utils;

public class HttpUtils {
	public static class NetworkUnavailableException extends Exception {
		public NetworkUnavailableException(String message) {
			super(message);
		}
	}

	public static class HttpStatusException extends Exception {
		public HttpStatusException(String message) {
			super(message);
		}
	}
}
