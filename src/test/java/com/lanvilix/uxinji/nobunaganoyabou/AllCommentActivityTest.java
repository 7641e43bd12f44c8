/*
 * Robolectric tests of AllCommentActivity against the stub server from ServerTest: each test opens
 * the activity for trip 1's comments or one item's, and waits for the expected number of rows. It
 * then drives the input, the send button, row taps and the load-more footer, and checks both the
 * rows shown and the comments the server returns afterwards. Rows are read by building a view for
 * a position through the list's adapter.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

public class AllCommentActivityTest extends ServerTest {
	private ActivityController<AllCommentActivity> controller;
	private AllCommentActivity page;

	/** Opens trip 1's comments as ReadXinjiActivity does, or item I's as ReadXinjiAdapter does. */
	private void open(Integer itemId, int rows) throws Exception {
		// tripId is always 1; itemId is added only when given.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllCommentActivity.class).putExtra("tripId", 1);
		if (itemId != null) {
			intent.putExtra("itemId", itemId.intValue());
		}
		controller = Robolectric.buildActivity(AllCommentActivity.class, intent).setup();
		page = controller.get();
		// Waits for the adapter and the count together, e.g. open(null, 15) waits until 15 comment
		// rows are shown.
		waitFor(rows + " comments", () -> list().getAdapter() != null && comments() == rows);
	}

	/** The app gives a sent comment 200-300 ms to land; a cold HTTP client here takes longer than on a device. */
	@Before
	public void loadHttpClient() throws Exception {
		new DefaultHttpClient().execute(new HttpGet("http://www.travelnotes.example/trips/tags.json"));
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	private ListView list() {
		return (ListView) page.findViewById(R.id.activity_all_comment_lvComment);
	}

	private int comments() {
		// getCount includes the footer row, which is subtracted.
		return list().getCount() - list().getFooterViewsCount();
	}

	private String row(int p) {
		return ((TextView) list().getAdapter().getView(p, null, list()).findViewById(R.id.view_comment_view_tvContent)).getText().toString();
	}

	private EditText input() {
		return (EditText) page.findViewById(R.id.activity_all_comment_etInput);
	}

	private void send(String text) {
		// append keeps a reply prefix such as 回复 乙: already in the field in front of the text.
		input().append(text);
		page.findViewById(R.id.activity_all_comment_btnSend).performClick();
	}

	private void clickFooter() {
		// The footer follows the last comment, so its position equals the comment count, e.g. 15.
		list().performItemClick(list().getAdapter().getView(comments(), null, list()), comments(), 0);
	}

	private static JSONObject newestOfItem11() throws Exception {
		// Index 0 is taken as item 11's newest comment.
		return new JSONArray(get("/trips/1/comments.json?commentable_type=item&commentable_id=11")).getJSONObject(0);
	}

	@Test
	public void itemCommentsReplyAndSendSignedOutAndIn() throws Exception {
		open(11, 1);
		// Item comments load without the load-more footer.
		assertEquals(0, list().getFooterViewsCount());
		assertEquals("乙:城门好", row(0));
		list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
		// Tapping a row prefills the input with a reply to that row's author.
		assertEquals("回复 乙:", input().getText().toString());
		send("你好");
		waitFor("reply shown", () -> comments() == 2);
		// Signed out, the name before the colon is empty, and the server stores the comment as a
		// reply to 18.
		assertEquals(":回复 乙:你好", row(0));
		assertEquals(18, newestOfItem11().getInt("parent_id"));

		signIn();
		send("再来");
		waitFor("comment shown", () -> comments() == 3);
		assertEquals(":再来", row(0));
		assertEquals("再来", newestOfItem11().getString("body"));
		assertEquals(1, newestOfItem11().getInt("user_id"));
		// After sign-in the plain send stores user 1 and parent 0, so the earlier reply target did
		// not carry over.
		assertEquals(0, newestOfItem11().getInt("parent_id"));
	}

	@Test
	public void tripCommentsSendNoEmptyTextAndReplyToTheTappedOne() throws Exception {
		open(null, 15);
		// An empty send posts nothing: the server ends with 19, the 18 loaded plus the reply.
		page.findViewById(R.id.activity_all_comment_btnSend).performClick();
		list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
		send("你好");
		waitFor("reply shown", () -> row(0).equals(":回复 乙:你好"));
		JSONArray all = new JSONArray(get("/trips/1/comments.json"));
		assertEquals(19, all.length());
		assertEquals(18, all.getJSONObject(0).getInt("parent_id"));
	}

	@Test
	public void anItemsCommentsThatAreNotAListShowNone() throws Exception {
		// An HTML body in place of the JSON list must leave zero rows.
		serveInstead(x -> answer(x, "<html>502 Bad Gateway</html>"));
		open(11, 0);
	}

	@Test
	public void tripCommentsThatFailToLoadShowNone() throws Exception {
		server.stop();
		open(null, 0);
	}

	@Test
	public void tripCommentsLoadFifteenAtATimeThroughTheFooter() throws Exception {
		open(null, 15);
		// Fifteen per page: 15 rows plus a footer, the second click brings the last 3, and a click
		// with none left removes the footer.
		assertEquals(1, list().getFooterViewsCount());
		assertEquals("乙:城门好", row(0));
		clickFooter();
		waitFor("the rest", () -> comments() == 18);
		assertEquals("乙:评论1", row(17));
		assertEquals("松开查看更多", ((TextView) page.findViewById(R.id.foot_more)).getText().toString());
		clickFooter();
		waitFor("footer gone", () -> list().getFooterViewsCount() == 0);
		assertEquals(18, comments());
	}

	@Test
	public void sentCommentComesFirstInTheRebuiltListWithoutDuplicates() throws Exception {
		open(null, 15);
		send("新评论");
		// Sending rebuilds the list as the new comment followed by the first 15 older ones; the
		// footer then adds the last 3, and 19 distinct texts show that none repeat.
		waitFor("rebuilt list", () -> comments() == 16);
		assertEquals(":新评论", row(0));
		assertEquals("乙:城门好", row(1));
		clickFooter();
		waitFor("the rest", () -> comments() == 19);
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < 19; i++) {
			shown.add(row(i));
		}
		assertEquals(19, shown.size());
	}

	@Test
	public void inputIsCappedAtFiftyCharactersWithACounter() throws Exception {
		open(11, 1);
		TextView counter = (TextView) page.findViewById(R.id.activity_all_comment_tvWordNum);
		input().setText("abc");
		assertEquals("3/50", counter.getText().toString());
		String fifty = "一二三四五六七八九十".repeat(5);
		input().setText(fifty);
		assertEquals("50/50", counter.getText().toString());
		input().setSelection(50);
		// Text inserted into a full field is refused entirely.
		input().getText().insert(50, "多");
		assertEquals(fifty, input().getText().toString());
		assertEquals("50/50", counter.getText().toString());
		// 60 characters set at once are cut to the first 50.
		input().setText(fifty + "0123456789");
		assertEquals(fifty, input().getText().toString());
		input().setText(fifty.substring(0, 30));
		input().setSelection(10);
		input().getText().insert(10, "abcdefghijklmnopqrstuvwxyz0123");
		// Inserting 30 into 30 keeps the first 20 that fit, and the cursor lands after them at 30.
		assertEquals(fifty.substring(0, 10) + "abcdefghijklmnopqrst" + fifty.substring(10, 30), input().getText().toString());
		assertEquals(30, input().getSelectionStart());
	}
}
