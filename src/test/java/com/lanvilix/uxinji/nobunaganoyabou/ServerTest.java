package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubserver.TravelNotesServer;

/** Starts the server stand-in on src/test/resources/server/data.json for each test (fresh state). */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	/** Between the test data's old (2020) and new (2026) times: what came after it counts as new. */
	protected static final long LAST_VISIT = 1609459200000L; // 2021-01-01
	protected TravelNotesServer server;
	private HttpServer substitute;

	@Before
	public void startServer() throws Exception {
		server = TravelNotesServer.start(new File("src/test/resources/server/data.json"), 80);
		prefs().edit().putLong("last_login_time", LAST_VISIT).commit();
	}

	@After
	public void stopServer() {
		server.stop();
		if (substitute != null) {
			substitute.stop(0);
		}
	}

	/** Stops the stand-in and lets handler answer every request instead, as a failing server or proxy would. */
	protected void serveInstead(HttpHandler handler) throws IOException {
		server.stop();
		substitute = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		substitute.createContext("/", handler);
		substitute.setExecutor(Executors.newCachedThreadPool());
		substitute.start();
	}

	/** Answers x with status 200 and body, such as a proxy's HTML error page. */
	protected static void answer(HttpExchange x, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(200, bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("uxinji.preference", Context.MODE_PRIVATE);
	}

	/** Signs in user 1 of the test data, stored as LoginActivity stores the server's user. */
	protected static void signIn() {
		prefs().edit().putLong("uid", 1).putString("id", "1").putString("name", "甲")
				.putString("description", "签名甲").putString("avatar_url", "http://www.travelnotes.example/images/avatar-nobu.png").commit();
	}

	/** The server's answer to a GET of path, to read its state back. */
	protected static String get(String path) throws Exception {
		try (InputStream in = new URL("http://www.travelnotes.example" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Idles the main looper while the app's threads talk to the server, until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}

	/** Idles the main looper for ms, or until done holds, whichever comes first. */
	protected static void idleFor(long ms, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
