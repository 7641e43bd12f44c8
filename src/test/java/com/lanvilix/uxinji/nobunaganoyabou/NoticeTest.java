/*
 * Checks the announcement list on the main screen and its adapter. Rows carry a section header on
 * the first new notice and on the first old one, plus new or top badges. Tapping a row clears its
 * new badge and opens the notice reader, whose text links its URL. Other tests drive the adapter
 * alone to clear a new badge far down the list, recover from a server error through both retry
 * panels, and reload by pulling down.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.lanvilix.uxinji.nobunaganoyabou.adapter.NoticeListAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.entity.Notice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.TravelNotesServer;

public class NoticeTest extends ServerTest {

	private static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		// Only visible text counts; a hidden field becomes "-" whatever it holds, as a reused row
		// may keep older text.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-";
	}

	/** Header, title, new badge and top badge of a notice row ("-" when hidden). */
	private static String row(View v) {
		return text(v, R.id.listitem_announcement_tvStick) + " " + text(v, R.id.listitem_announcement_tvTitle) + " "
				+ text(v, R.id.listitem_announcement_tvNew) + " " + text(v, R.id.listitem_announcement_tvTop);
	}

	@Test
	public void announcementsAreGroupedNewThenOldAndATapOpensTheNoticeWithItsLink() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ListView list = ReflectionHelpers.getField(main, "lv_Notice");
		waitFor("announcements", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		// The count has one header view before three notices, so notices sit at adapter positions
		// 1 to 3.
		assertEquals(1 + 3, list.getCount());
		String[] rows = new String[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = row(list.getAdapter().getView(i + 1, null, list));
		}
		assertEquals("最新公告 新公告 新 -", rows[0]);
		assertEquals("历史公告 置顶规则 - 热", rows[1]);
		assertEquals("- 旧维护 - -", rows[2]);
		// The laid-out child for position 1 is clicked and read again, so the badge change is seen
		// on the row on screen, not a fresh one.
		View first = list.getChildAt(1 - list.getFirstVisiblePosition());
		assertEquals(rows[0], row(first));
		list.performItemClick(first, 1, 0);
		// Idling the main looper lets the click's posted work run before the row is read again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("最新公告 新公告 - -", row(list.getChildAt(1 - list.getFirstVisiblePosition())));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadNoticeActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<ReadNoticeActivity> reader = Robolectric.buildActivity(ReadNoticeActivity.class, open).setup();
		View v = reader.get().getWindow().getDecorView();
		assertEquals("[公告]", text(v, R.id.listitem_announcement_tvTag));
		assertEquals("新公告", text(v, R.id.listitem_announcement_tvTitle));
		assertEquals("管理员", text(v, R.id.listitem_anouncement_tvAuthor));
		// The reader shows the time as month-day hour:minute.
		assertEquals("06-01 10:00", text(v, R.id.listitem_anouncement_tvTime));
		Spanned note = (Spanned) ((TextView) v.findViewById(R.id.listitem_anouncement_tvPreview)).getText();
		assertEquals("详见 http://www.travelnotes.example/news 谢谢", note.toString());
		URLSpan[] links = note.getSpans(0, note.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("http://www.travelnotes.example/news", links[0].getURL());
		// The span must cover exactly the URL inside the sentence, not the whole note.
		assertEquals(links[0].getURL(), note.subSequence(note.getSpanStart(links[0]), note.getSpanEnd(links[0])).toString());
		assertEquals(1, ((ViewGroup) v.findViewById(R.id.listitem_anouncement_linearImgs)).getChildCount());
		reader.pause().stop().destroy();
		controller.pause().stop().destroy();
	}

	@Test
	public void dismissingTheNewBadgeLowInALongListClearsThatNoticeOnly() throws Exception {
		// Fourteen notices, the first six new, with is_newest on 0 and 13; position 13 is old but
		// flagged newest, so dismissing it must clear only its own row.
		List<Notice> notices = new ArrayList<>();
		for (int i = 0; i < 14; i++) {
			Notice notice = new Notice();
			notice.title = "公告" + i;
			notice.is_new = i < 6;
			notice.is_newest = i == 0 || i == 13;
			notices.add(notice);
		}
		NoticeListAdapter adapter = new NoticeListAdapter(RuntimeEnvironment.getApplication(), notices);
		// This view is built before the dismissal and later passed back as convertView, so row 0
		// is checked on a reused view.
		View shown = adapter.getView(0, null, null);
		adapter.dismissNewAt(13);
		assertEquals("- 公告13 - -", row(adapter.getView(13, null, null)));
		// Row 0 keeps its header and new badge, showing that dismissNewAt(13) left other notices
		// untouched.
		assertEquals("最新公告 公告0 新 -", row(adapter.getView(0, shown, null)));
	}

	@Test
	public void aServerErrorOffersRetryAndRetryLoadsBothLists() throws Exception {
		server.stop();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		View notices = ReflectionHelpers.getField(main, "noticeRootView");
		View trips = ReflectionHelpers.getField(main, "boutiqueRootView");
		View noticeRetry = notices.findViewById(R.id.list_view_boutique_linearRetry);
		View tripsRetry = trips.findViewById(R.id.list_view_boutique_linearRetry);
		// With the server down from the start, both pages show retry; the server is started again
		// before either retry is clicked.
		waitFor("retry", () -> noticeRetry.getVisibility() == View.VISIBLE && tripsRetry.getVisibility() == View.VISIBLE);
		server = TravelNotesServer.start(new File("src/test/resources/server/data.json"), 80);
		noticeRetry.performClick();
		tripsRetry.performClick();
		ListView noticeList = (ListView) notices.findViewById(R.id.list_view_boutique_lv);
		ListView tripList = (ListView) trips.findViewById(R.id.list_view_boutique_lv);
		// 1 + 12 is the 13-row trips first page, header included; the notices are header plus
		// three.
		waitFor("lists", () -> noticeList.getVisibility() == View.VISIBLE && noticeList.getCount() == 1 + 3
				&& tripList.getVisibility() == View.VISIBLE && tripList.getCount() == 1 + 12);
		assertEquals(View.GONE, noticeRetry.getVisibility());
		controller.pause().stop().destroy();
	}

	@Test
	public void pullingTheAnnouncementsDownReloadsThem() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = ReflectionHelpers.getField(controller.get(), "lv_Notice");
		controller.get().findViewById(R.id.activity_main_rlAnnouncement).performClick();
		long settled = System.currentTimeMillis() + 500; // the heartbeat reloads the announcements only off their page
		waitFor("announcements", () -> list.getVisibility() == View.VISIBLE && System.currentTimeMillis() > settled);
		// The adapter object is kept so the reload is detected by the list getting a new adapter,
		// not by a count change.
		ListAdapter shown = list.getAdapter();
		long t = SystemClock.uptimeMillis();
		// A 300 px drag down from y 10 at x 100, every event with one timestamp, as in the failed
		// trips pull.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, 10 + e[1], 0));
		}
		waitFor("reloaded", () -> list.getAdapter() != shown);
		controller.pause().stop().destroy();
	}
}
