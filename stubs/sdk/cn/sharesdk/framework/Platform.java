// Stand-in for the ShareSDK platform (sign-in through Weibo): a local account, no network.
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.UUID;

import android.os.Handler;
import android.os.Looper;

public class Platform {
	private final PlatformDb db;
	private PlatformActionListener listener;

	Platform(PlatformDb db) {
		this.db = db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return db.token != null;
	}

	public void removeAccount() {
		db.userId = null;
		db.userName = null;
		db.userIcon = null;
		db.token = null;
		db.expiresTime = 0;
	}

	/** Authorizes at once as the local account named by stub.account.id/name/icon. */
	public void showUser(String account) {
		// The account argument is ignored here, unlike ShareSDK, where it names whose profile to
		// fetch.
		db.userId = System.getProperty("stub.account.id", "1000001");
		db.userName = System.getProperty("stub.account.name", "本地用户");
		db.userIcon = System.getProperty("stub.account.icon", "http://www.travelnotes.example/images/account.png");
		db.token = UUID.randomUUID().toString();
		db.expiresTime = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
		final HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", db.userId);
		res.put("name", db.userName);
		res.put("icon", db.userIcon);
		final PlatformActionListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onComplete(Platform.this, 0, res);
			}
		});
	}
}
