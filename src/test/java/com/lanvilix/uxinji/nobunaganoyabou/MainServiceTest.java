/*
 * Tests the background announcement poller. Destroying the main screen starts MainService. When
 * that service is created from the same intent, with last_login_time set to LAST_VISIT, it posts
 * one notification, and the notification's content intent opens the main screen on the
 * announcements page. The second test replaces the stub server with one that counts requests and
 * answers each with status 500, then checks that only one poll happens in a second.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.sun.net.httpserver.HttpServer;

import com.lanvilix.uxinji.nobunaganoyabou.service.MainService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class MainServiceTest extends ServerTest {
	@Test
	public void closingTheMainScreenStartsTheNoticeThatOpensTheAnnouncements() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		prefs().edit().putLong("last_login_time", LAST_VISIT).commit(); // the notice came after this visit

		ServiceController<MainService> service = Robolectric.buildService(MainService.class, started).create();
		ShadowNotificationManager notices = shadowOf((NotificationManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor("the notice", () -> notices.size() == 1);
		Notification notice = notices.getNotification(0);
		// Title and text both come from the new announcement, and number shows one new item.
		assertEquals("新公告:公告", shadowOf(notice).getContentTitle().toString());
		assertEquals("新公告", shadowOf(notice).getContentText().toString());
		assertEquals(1, notice.number);

		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
		// Opening from the notice selects pager index 0, the announcements, rather than the usual
		// index 1.
		assertEquals(0, ((ViewPager) main.get().findViewById(R.id.activity_main_pager)).getCurrentItem());
		main.pause().stop().destroy();
		service.destroy();
	}

	@Test
	public void aFailedPollWaitsTheIntervalAsAGoodOneDoes() throws Exception {
		server.stop();
		AtomicInteger polls = new AtomicInteger();
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		failing.createContext("/", x -> {
			polls.incrementAndGet();
			// Length -1 sends a 500 with no body; the handler closes the exchange itself.
			x.sendResponseHeaders(500, -1);
			x.close();
		});
		failing.start();
		ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
		// One second of real time lets the first poll run; a second poll within it would mean a
		// failure skipped the wait, so exactly 1 is expected.
		Thread.sleep(1000);
		service.destroy();
		failing.stop(0);
		assertEquals(1, polls.get());
	}
}
