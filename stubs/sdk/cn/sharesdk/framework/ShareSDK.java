// Stand-in for the ShareSDK entry point: hands each caller a platform object of its own over one
// stored local sign-in per name, no network.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;

public class ShareSDK {
	private static final HashMap<String, PlatformDb> dbs = new HashMap<String, PlatformDb>();

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static synchronized Platform getPlatform(Context context, String name) {
		PlatformDb db = dbs.get(name);
		if (db == null) {
			db = new PlatformDb();
			dbs.put(name, db);
		}
		return new Platform(db);
	}
}
