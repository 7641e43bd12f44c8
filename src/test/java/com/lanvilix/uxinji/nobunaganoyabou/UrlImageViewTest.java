/*
 * Tests UrlImageView against a handler that controls each response by file name: cut.png sends
 * half the image and then drops the connection, late.png waits 500 ms and answers 404, and every
 * other name gets the full image. The test checks that a broken download sets the error status and
 * leaves no cached file. It also checks that when the URL changes while a request is still
 * running, only the latest URL's result is shown.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UrlImageViewTest extends ServerTest {
	private static final String IMAGES = "http://www.travelnotes.example/images/";

	@Test
	public void aDownloadCutMidwayIsNotCachedAndOnlyTheLatestUrlShows() throws Exception {
		CountDownLatch lateAsked = new CountDownLatch(1);
		byte[] png = Files.readAllBytes(new File("src/test/resources/server/images/trip1-gate.png").toPath());
		serveInstead(x -> {
			String name = x.getRequestURI().getPath();
			if (name.endsWith("late.png")) {
				// Counted down when the late request arrives, so the test changes URL only once
				// that request is under way.
				lateAsked.countDown();
				sleep(500);
				x.sendResponseHeaders(404, -1);
				x.close();
				return;
			}
			// A length of 0 means a chunked body, so stopping part way leaves an incomplete
			// download instead of a length error up front.
			x.sendResponseHeaders(200, 0);
			OutputStream body = x.getResponseBody();
			body.write(png, 0, name.endsWith("cut.png") ? png.length / 2 : png.length);
			body.flush();
			if (name.endsWith("cut.png")) {
				// Throwing from the handler drops the connection after half the bytes.
				throw new IOException("connection lost");
			}
			x.close();
		});
		UrlImageView view = new UrlImageView(RuntimeEnvironment.getApplication(), (android.util.AttributeSet) null);
		view.setUrl(IMAGES + "view-cut.png");
		waitFor("the failure", () -> view.getStatus() == UrlImageView.STATUS_ERROR);
		assertFalse(new File(view.CACHE_FOLDER, "view-cut.png").exists());

		// A row recycled for another URL before its download ended: the late failure is not shown.
		view.setUrl(IMAGES + "view-late.png");
		assertTrue(lateAsked.await(5, TimeUnit.SECONDS));
		view.setUrl(IMAGES + "view-fast.png");
		waitFor("the latest", () -> view.getStatus() == UrlImageView.STATUS_FINISH);
		idleFor(1000, () -> false); // the replaced one's answer comes meanwhile
		// The late 404 arrives during the idle, yet the status stays FINISH.
		assertEquals(UrlImageView.STATUS_FINISH, view.getStatus());
		assertTrue(new File(view.CACHE_FOLDER, "view-fast.png").exists());
	}

	private static void sleep(long ms) {
		// Lets the handler lambda pause without declaring InterruptedException.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
