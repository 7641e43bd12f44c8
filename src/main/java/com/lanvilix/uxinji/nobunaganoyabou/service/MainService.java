/*
 * Background service that polls the server every ten minutes for the count of announcements newer
 * than the stored last login time, and posts a status-bar notification when that count changes.
 * onCreate builds the notification and its pending intent, then starts a worker thread that runs
 * run. The worker downloads on its own thread and passes the JSON to handleMessage through a
 * Handler created in onCreate, so lastCheckCount and the notification are touched only on that
 * creating thread. onDestroy clears isRunning, which ends the loop after its current sleep, and
 * cancels notification id 0.
 */
package com.lanvilix.uxinji.nobunaganoyabou.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.IBinder;
import android.os.Message;

import com.lanvilix.uxinji.nobunaganoyabou.MainActivity;
import com.lanvilix.uxinji.nobunaganoyabou.R;
import com.lanvilix.uxinji.nobunaganoyabou.net.NetTool;

import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service implements Runnable, Callback {

	private long timeInterval;
	/**
	 * Count from the last reply that posted; it starts at 0, so a first reply of 0 posts nothing.
	 */
	private int lastCheckCount;

	private Notification notification;
	private NotificationManager notificationManager;
	private PendingIntent contentIntent;

	private Handler handler;

	private NetTool netTool;
	
	/**
	 * volatile, so the worker sees onDestroy's write without locking.
	 */
	private volatile boolean isRunning;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// 10 * 60 * 1000 = 600000 ms, ten minutes between polls, failed or not.
		this.timeInterval = 10 * 60 * 1000;
		this.lastCheckCount = 0;

		this.netTool = new NetTool(this);

		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("from_notification", true);
		// FLAG_UPDATE_CURRENT makes an existing pending intent with the same request code take
		// this intent's extras.
		contentIntent = PendingIntent.getActivity(this, R.string.app_name, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		this.notification = new Notification();
		notification.icon = R.drawable.notification_bar;
		notification.defaults = Notification.DEFAULT_ALL;
		// Alerts only on the first post of id 0 and removes the notification when it is tapped.
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE
				| Notification.FLAG_AUTO_CANCEL;

		handler = new Handler(this);
		

		// Set before the thread starts, so an early onDestroy is not undone by run.
		isRunning = true;
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		notificationManager.cancel(0);
		super.onDestroy();
	}

	@Override
	public void run() {
		while (isRunning) {
			try {
				// The stored time is in milliseconds and is sent in seconds: 90500 becomes 90, and
				// a missing value of -1 becomes -1 / 1000 = 0.
				String strUrl = getString(R.string.root_url) + NetTool.SUB_URL_ANNO_COUNT
						+ netTool.getLastTime() / 1000 + "&game_id=" + getResources().getInteger(R.integer.gameId);
				String strJson = netTool.download(strUrl);
				Message message = new Message();
				message.what = 1;
				message.obj = strJson;
				handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				// handleMessage has no case for 11, so a failed poll leaves any current
				// notification unchanged.
				handler.sendEmptyMessage(11);
			}
			try {
				// Sleeps after a failure as well; an interrupt only ends the sleep early, and the
				// loop then checks isRunning again.
				Thread.sleep(timeInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			try {
				makeNotification((String) msg.obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		// Returning false passes the message on to the Handler's own handleMessage, which does
		// nothing here.
		return false;
	}

	private void makeNotification(String obj) throws JSONException {
		JSONObject jsonObject = new JSONObject(obj);
		// A missing count throws JSONException, which handleMessage logs, and nothing is shown.
		int count = jsonObject.getInt("count");
		// Only a change posts: replies of 3, 3, 5 post at 3 and at 5. lastCheckCount is updated
		// before the announcement is read, so if that read throws, the same count does not post
		// again.
		if (count != lastCheckCount) {
			lastCheckCount = count;
			JSONObject annoJson = jsonObject.getJSONObject("announcement");
			String tag = annoJson.getString("tag");
			String title = annoJson.getString("title");

			notification.number = count;
			notification.setLatestEventInfo(this, "新公告:" + tag, title,
					contentIntent);
			// Reusing id 0 replaces the earlier notification instead of adding another one.
			notificationManager.notify(0, notification);
		}
	}

}
