/*
 * Runs ReadXinjiActivity under Robolectric against the local travel-notes server that ServerTest
 * starts fresh for each test. The tests check how a trip, its items and its comments are shown,
 * and what taps on comment, like, follow, author and share do. Each test opens the reader with the
 * trip id under "xID", then polls with waitFor, because loading happens off the main thread and
 * results arrive through the main looper. After an action, the test reads the server's state back
 * with get(), so UI checks are paired with server checks. Each test ends by taking its controller
 * through pause, stop and destroy.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.TravelNotesServer;


public class ReadXinjiActivityTest extends ServerTest {
	/**
	 * Set by open and read by every view helper, so open must run before list, footerComments, row
	 * or next; the controller is kept so each test can end the activity's lifecycle.
	 */
	private ActivityController<ReadXinjiActivity> controller;
	private ReadXinjiActivity reader;

	/** The app gives a sent comment 200-300 ms to land; a cold HTTP client here takes longer than on a device. */
	@Before
	public void loadHttpClient() throws Exception {
		// JUnit runs the superclass @Before (startServer) before this one, so this request reaches
		// a server that is already running.
		new DefaultHttpClient().execute(new HttpGet("http://www.travelnotes.example/trips/tags.json"));
	}

	private void openTrip1() throws Exception {
		open(1);
		// Both parts are needed: the adapter is set once the trip arrives, and the footer fills
		// from a separate comments request that can fail on its own (see
		// aTripWhoseCommentsFailToLoadOpensWithoutThem).
		waitFor("trip and comments", () -> list().getAdapter() != null && footerComments().getChildCount() == 11);
	}

	private void open(int trip) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadXinjiActivity.class).putExtra("xID", trip);
		// setup() takes the activity through create, start and resume, so loading has begun when
		// this returns.
		controller = Robolectric.buildActivity(ReadXinjiActivity.class, intent).setup();
		reader = controller.get();
	}

	private ListView list() {
		return (ListView) reader.findViewById(R.id.view_readxinji_list);
	}

	private LinearLayout footerComments() {
		return (LinearLayout) reader.findViewById(R.id.listfooter_readxinji_lin);
	}

	/** The row of list position p (0 is the header) as the list's adapter builds it. */
	private View row(int p) {
		// A null convertView makes the adapter build a fresh row on each call, so a test keeps the
		// row it clicks and then reads that same instance.
		return list().getAdapter().getView(p, null, list());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static JSONObject trip1ForUser1() throws Exception {
		// The user_id=1 query makes the answer carry the per-user flags is_voted and is_followed
		// that the toggle tests read.
		return new JSONObject(get("/trips/1.json?user_id=1"));
	}

	private Intent next() {
		// Each call takes the oldest started intent off the queue, so next() calls must come in
		// the same order as the clicks that start activities.
		return shadowOf(reader).getNextStartedActivity();
	}

	@Test
	public void readerShowsTheTripItsCommentsAndSendsAComment() throws Exception {
		openTrip1();
		View header = row(0);
		assertEquals("战国", text(header, R.id.listitem_readxinji_tvGameName));
		assertEquals("京都", text(header, R.id.listitem_readxinji_tvTitle));
		assertEquals("甲", text(header, R.id.listhead_readxinji_tvAuthor));
		assertEquals("2026-05-30 14:00", text(header, R.id.listhead_readxinji_tvTime));
		// The adapter reports 7 entries for trip 1's 3 items; the 4 other entries are not items,
		// and position 1 is the first item.
		assertEquals(3, list().getAdapter().getCount() - 4);
		View photo = row(1), note = row(2);
		assertEquals("城门", text(photo, R.id.listitem_readxinji_tvContent));
		// The photo item shows its image view, while the text-only note at 95 has it GONE.
		assertEquals(View.VISIBLE, photo.findViewById(R.id.listitem_readxinji_imgContent).getVisibility());
		LinearLayout itemComments = (LinearLayout) photo.findViewById(R.id.listitem_readxinji_linerComment);
		assertEquals(1, itemComments.getChildCount());
		assertEquals("乙:城门好", text(itemComments, R.id.view_comment_view_tvContent));
		assertEquals("清晨出发", text(note, R.id.listitem_readxinji_tvContent));
		assertEquals(View.GONE, note.findViewById(R.id.listitem_readxinji_imgContent).getVisibility());
		// Child 1 is checked because child 0 is where a newly sent comment appears (see 103).
		assertEquals("乙:评论17", text(footerComments().getChildAt(1), R.id.view_comment_view_tvContent));

		EditText input = (EditText) reader.findViewById(R.id.view_readxinji_etComment);
		// With the input empty, the click only shows a toast and sends nothing.
		reader.findViewById(R.id.view_readxinji_btnComment).performClick();
		assertEquals("别闹了, 你什么都没说", ShadowToast.getTextOfLatestToast());
		input.setText("好文");
		reader.findViewById(R.id.view_readxinji_btnComment).performClick();
		// The sent comment is placed at footer position 0, ahead of the comments already loaded.
		waitFor("sent comment shown", () -> text(footerComments().getChildAt(0), R.id.view_comment_view_tvContent).endsWith(":好文"));
		// The trip had 18 comments before this test, so one send gives 19.
		assertEquals(19, trip1ForUser1().getInt("comments_total"));

		photo.findViewById(R.id.listitem_readxinji_rlOperations_linearComment).performClick();
		Intent comments = next();
		assertEquals(AllCommentActivity.class.getName(), comments.getComponent().getClassName());
		// 11 is the photo item's id on the server, passed on so AllCommentActivity loads that
		// item's comments.
		assertEquals(11, comments.getIntExtra("itemId", 0));
		reader.findViewById(R.id.listhead_readxinji_imgHead).performClick();
		Intent author = next();
		assertEquals(UserInfoActivity.class.getName(), author.getComponent().getClassName());
		// The author's id is a long extra; the -1 default would show up if it were missing.
		assertEquals(1L, author.getLongExtra("uid", -1));
		reader.findViewById(R.id.view_readxinji_btnShare).performClick();
		Intent share = next();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// Sharing opens a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT.
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		controller.pause().stop().destroy();
	}

	@Test
	public void likeAndFollowAskForSignInWhenSignedOut() throws Exception {
		// No signIn here, so the preferences hold no uid and both actions send the user to
		// LoginActivity.
		openTrip1();
		row(1).findViewById(R.id.listitem_readxinji_rlOperations_linearPraise).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		reader.findViewById(R.id.view_readxinji_btnCollect).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		controller.pause().stop().destroy();
	}

	@Test
	public void likeAndFollowToggleOnTheServerWhenSignedIn() throws Exception {
		// Signing in before the activity is built lets it see uid 1 from its first lifecycle call.
		signIn();
		openTrip1();
		View photo = row(1);
		photo.findViewById(R.id.listitem_readxinji_rlOperations_linearPraise).performClick();
		// The like count goes from 1 to 2 and back to 1 on the same held row, so the click handler
		// updates its own row's views.
		waitFor("liked", () -> text(photo, R.id.listitem_readxinji_tvPraise).equals("2"));
		// Row 1 is the first item, which is index 0 of the server's items array.
		assertTrue(trip1ForUser1().getJSONArray("items").getJSONObject(0).getBoolean("is_voted"));
		photo.findViewById(R.id.listitem_readxinji_rlOperations_linearPraise).performClick();
		waitFor("unliked", () -> text(photo, R.id.listitem_readxinji_tvPraise).equals("1"));
		assertFalse(trip1ForUser1().getJSONArray("items").getJSONObject(0).getBoolean("is_voted"));

		reader.findViewById(R.id.view_readxinji_btnCollect).performClick();
		// Follow shows its result only as a toast, so the wait polls the latest toast.
		waitFor("followed", () -> "收藏成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(trip1ForUser1().getBoolean("is_followed"));
		reader.findViewById(R.id.view_readxinji_btnCollect).performClick();
		waitFor("unfollowed", () -> "取消收藏!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(trip1ForUser1().getBoolean("is_followed"));
		controller.pause().stop().destroy();
	}

	@Test
	public void aTripWithoutItemsOpens() throws Exception {
		open(3);
		// Trip 3 has no items, so only the adapter is awaited; the footer condition of openTrip1
		// would not apply.
		waitFor("the reader", () -> list().getAdapter() != null);
		assertEquals("行记3", text(row(0), R.id.listitem_readxinji_tvTitle));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		controller.pause().stop().destroy();
	}

	@Test
	public void aTripWhoseCommentsFailToLoadOpensWithoutThem() throws Exception {
		// The trip's JSON is read before serveInstead stops the server, so the handler can still
		// answer this one path.
		String trip = get("/trips/1.json");
		serveInstead(x -> {
			if (x.getRequestURI().getPath().equals("/trips/1.json")) {
				answer(x, trip);
			} else {
				// 500 with length -1 sends no body; every other path fails this way, including the
				// trip's comments request.
				x.sendResponseHeaders(500, -1);
				x.close();
			}
		});
		open(1);
		waitFor("the reader", () -> list().getAdapter() != null);
		// The condition never holds, so this just idles for the full 500 ms.
		idleFor(500, () -> false); // the trip's comments fail meanwhile
		assertEquals("城门", text(row(1), R.id.listitem_readxinji_tvContent));
		assertEquals(0, footerComments().getChildCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		controller.pause().stop().destroy();
	}

	@Test
	public void aFailedFirstLoadIsMadeGoodWhenTheReaderComesBack() throws Exception {
		// With the server stopped, the first load fails and the reader shows its failure toast.
		server.stop();
		open(1);
		waitFor("the failure", () -> "访问异常，敢不敢返回再来试试".equals(ShadowToast.getTextOfLatestToast()));
		// A touch-scroll event is delivered while the first load has failed, so the reader must
		// cope with scrolling before any data is loaded.
		shadowOf(list()).getOnScrollListener().onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// The new server is assigned to the field so that stopServer still stops it after the
		// test.
		server = TravelNotesServer.start(new File("src/test/resources/server/data.json"), 80);
		// Going through restart and resume stands for the user coming back; the reload that
		// follows fills the list.
		controller.pause().stop().restart().start().resume();
		waitFor("the reader", () -> list().getAdapter() != null);
		assertEquals("京都", text(row(0), R.id.listitem_readxinji_tvTitle));
		controller.pause().stop().destroy();
	}

	@Test
	public void aLikeAnsweredWithoutJsonSaysItFailed() throws Exception {
		signIn();
		openTrip1();
		// Every request now gets status 200 with an HTML body, so the like's answer cannot be
		// parsed as JSON.
		serveInstead(x -> answer(x, "<html>502 Bad Gateway</html>"));
		row(1).findViewById(R.id.listitem_readxinji_rlOperations_linearPraise).performClick();
		waitFor("the failure", () -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
		controller.pause().stop().destroy();
	}
}
