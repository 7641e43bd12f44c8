/*
 * Robolectric tests of CollectActivity, which lists the signed-in user's followed trips. The first
 * test posts eleven follows straight to the stub server, checks the first page's rows and covers,
 * and opens a trip by tapping a row. It then scrolls to the end twice: with the server stopped to
 * see the failure toast, and after restarting it to load the next page. The second test checks
 * that a failed first load closes the loading dialog.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.TravelNotesServer;

public class CollectActivityTest extends ServerTest {
	@Test
	public void listsTheFollowedTripsPageByPageAndATapOpensOne() throws Exception {
		signIn();
		followElevenTrips();
		ActivityController<CollectActivity> controller = Robolectric.buildActivity(CollectActivity.class).setup();
		CollectActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.activity_collect_lvCollect);
		// Eleven follows fill the first page with 11 rows.
		waitFor("the first page", () -> list.getAdapter().getCount() == 11);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("京都", text(first, R.id.listitem_collect_tvTitle));
		assertEquals("甲", text(first, R.id.listitem_collect_tvUserName));
		assertEquals("2张图", text(first, R.id.listitem_collect_tvPhotoNum));
		UrlImageView cover = (UrlImageView) first.findViewById(R.id.listitem_collect_imgGame);
		UrlImageView noPhotos = (UrlImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.listitem_collect_imgGame);
		// Row 0's trip has photos, so its cover loads; row 1's has none, so its image ends in
		// error.
		waitFor("both covers", () -> cover.getStatus() == UrlImageView.STATUS_FINISH && noPhotos.getStatus() == UrlImageView.STATUS_ERROR);
		list.performItemClick(first, 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReadXinjiActivity.class.getName(), next.getComponent().getClassName());
		// xID carries the tapped trip's id, 1 for row 0.
		assertEquals(1, next.getIntExtra("xID", -1));

		// The jump to the end binds the rows below the screen from the bottom up.
		server.stop();
		scrollToTheEnd(list);
		waitFor("the failed page", () -> "网络不给力呀, 再来一次".equals(ShadowToast.getTextOfLatestToast()));
		// The restarted server is built from the same data file, and the follows are posted again
		// before the retry.
		server = TravelNotesServer.start(new File("src/test/resources/server/data.json"), 80);
		followElevenTrips();
		scrollToTheEnd(list);
		waitFor("the second page", () -> list.getAdapter().getCount() == 12);
		// After the second page, row 10 is 行记3 and row 9 opens trip 4.
		assertEquals("行记3", text(list.getAdapter().getView(10, null, list), R.id.listitem_collect_tvTitle));
		list.performItemClick(list.getAdapter().getView(9, null, list), 9, 0);
		assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("xID", -1));
		controller.pause().stop().destroy();
	}

	private static void scrollToTheEnd(ListView list) {
		// Idles the main looper after the jump, then reports SCROLL_STATE_IDLE straight to the
		// list's scroll listener, which is what asks for the next page.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void followElevenTrips() throws Exception {
		for (int trip = 1; trip <= 11; trip++) {
			follow(trip, 1);
		}
	}

	@Test
	public void aFailedDownloadClosesTheLoadingDialogAndSaysSo() throws Exception {
		signIn();
		server.stop();
		ActivityController<CollectActivity> controller = Robolectric.buildActivity(CollectActivity.class).setup();
		waitFor("the failure", () -> "网络不给力呀, 再来一次".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog, the loading one, must be closed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		controller.pause().stop().destroy();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void follow(int trip, int user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.travelnotes.example/trips/" + trip + "/app_follow.json").openConnection();
		c.setDoOutput(true);
		// Form fields user_id and from; any status but 200 fails the test.
		c.getOutputStream().write(("user_id=" + user + "&from=test").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
