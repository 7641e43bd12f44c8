/*
 * Exercises the main screen's four-page pager against the stub server. The tests cover tab clicks
 * with their titles and right button, back handling, the new-count badges, the paged trips list
 * with its ad and loading rows, tag filtering from a popup, a failed pull-to-refresh, the periodic
 * last-visit update, offline and reconnect handling, and swapping the Me page after sign-in. Each
 * test builds its own activity with start and reaches private fields by reflection where no view
 * id is used.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import stubserver.TravelNotesServer;

public class MainActivityTest extends ServerTest {
	/**
	 * Adapter counts include the header, so adapter item 11 is the row right after the ten trips,
	 * and row() positions must add the header count.
	 */
	private static final int FIRST_PAGE_ROWS = 1 + 10 + 2; // header, 10 trips, ad row, loading row
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	/**
	 * setup runs the activity to resumed and visible; controller and main are shared with the
	 * helpers below and must be set before they are called.
	 */
	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	/**
	 * The trips list is read from the activity's private lv_Boutique field, so renaming that field
	 * breaks these tests.
	 */
	private ListView trips() {
		return ReflectionHelpers.getField(main, "lv_Boutique");
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * position counts trips only; the header views are skipped by adding their count, and a fresh
	 * row is built, not the one on screen.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	private static String rowTitle(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.list_item_boutique_tvTitle)).getText().toString();
	}

	@Test
	public void tabsSwitchPagesWithTitleAndRightButtonAndBackReturnsToTripsThenLeaves() throws Exception {
		start();
		ViewPager pager = (ViewPager) main.findViewById(R.id.activity_main_pager);
		View right = main.findViewById(R.id.activity_main_btnRightButton);
		assertEquals("游记", text(R.id.activity_main_tvHeadTitle));
		assertEquals(View.VISIBLE, right.getVisibility());
		main.findViewById(R.id.activity_main_rlAnnouncement).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals("公告", text(R.id.activity_main_tvHeadTitle));
		assertEquals(View.INVISIBLE, right.getVisibility());
		main.findViewById(R.id.activity_main_rlMe).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("我", text(R.id.activity_main_tvHeadTitle));
		main.findViewById(R.id.activity_main_rlRecommend).performClick();
		assertEquals(3, pager.getCurrentItem());
		assertEquals("推荐", text(R.id.activity_main_tvHeadTitle));
		// Back from index 3 returns to index 1 and the trips title rather than finishing; only the
		// second press, on index 1, finishes the activity.
		main.onBackPressed();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("游记", text(R.id.activity_main_tvHeadTitle));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void badgesShowTheServersNewCountsClearWhenViewedAndCapAt99() throws Exception {
		signIn();
		start();
		View annoBadge = main.findViewById(R.id.activity_main_tvAnnouncementCount);
		View tripsBadge = main.findViewById(R.id.activity_main_tvUxinjiCount);
		waitFor("badges", () -> annoBadge.getVisibility() == View.VISIBLE && tripsBadge.getVisibility() == View.VISIBLE);
		assertEquals("1", text(R.id.activity_main_tvAnnouncementCount));
		assertEquals("2", text(R.id.activity_main_tvUxinjiCount));
		main.findViewById(R.id.activity_main_rlAnnouncement).performClick();
		assertEquals(View.GONE, annoBadge.getVisibility());
		// what codes 2 and 3 feed count JSON straight to the handler, bypassing the network; 120
		// is above 99, so both badges read 99+.
		main.handleMessage(Message.obtain(null, 2, "{\"count\":120}"));
		main.handleMessage(Message.obtain(null, 3, "{\"count\":120}"));
		assertEquals("99+", text(R.id.activity_main_tvAnnouncementCount));
		assertEquals("99+", text(R.id.activity_main_tvUxinjiCount));
		controller.pause().stop().destroy();
	}

	/**
	 * Selects the last row, waits until it is laid out, then calls the list's private
	 * mOnScrollListener with IDLE twice in place of a finger scroll ending at the bottom.
	 */
	private static void scrollToTheEnd(ListView list) throws Exception {
		list.setSelection(list.getCount() - 1);
		waitFor("end of list", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void tripsListShowsPagesWithAdRowsLoadsMoreAtTheEndAndOpensATrip() throws Exception {
		start();
		ListView list = trips();
		waitFor("first page", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == FIRST_PAGE_ROWS);
		// Adapter item 11 must hold the ad container, placing the ad row right after header and
		// ten trips.
		assertNotNull(((View) list.getAdapter().getItem(11)).findViewById(R.id.ads_widget_container));
		assertEquals("京都之旅", rowTitle(list, 0));
		assertEquals("海边", rowTitle(list, 1));
		// Trip position 1 is adapter position 2 with the header; the started reader must carry
		// that trip's xID, 2.
		list.performItemClick(row(list, 1), 1 + list.getHeaderViewsCount(), 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadXinjiActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("xID", -1));

		// The ad row must be laid out before touching it, since getChildAt counts only visible
		// children from getFirstVisiblePosition.
		int ad = 10 + list.getHeaderViewsCount();
		list.setSelection(ad);
		waitFor("the ad row", () -> list.getFirstVisiblePosition() <= ad && list.getLastVisiblePosition() >= ad);
		View adRow = list.getChildAt(ad - list.getFirstVisiblePosition());
		float y = adRow.getTop() + adRow.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at x 100, mid-row, tap through the real touch path, unlike
		// performItemClick; the ad row must start nothing and only show a toast.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
		// Idling a second lets any delayed click handling run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("广告暂无内容", ShadowToast.getTextOfLatestToast());

		scrollToTheEnd(list);
		// The first scroll to the end loads the next page: the count grows by 3 trips plus one
		// row, and trip 13 lands at adapter position 14.
		waitFor("second page", () -> list.getAdapter().getCount() == FIRST_PAGE_ROWS + 3 + 1);
		assertEquals("行记3", rowTitle(list, 13));
		// A second scroll to the end finds no further page; the footer is the adapter's last item,
		// and its text changes to the last-page text.
		scrollToTheEnd(list);
		TextView footer = (TextView) ((View) list.getAdapter().getItem(list.getCount() - 1)).findViewById(R.id.view_loading_tvLoading);
		waitFor("the last page", () -> footer.getText().toString().equals("真的没有了"));
		View page = ReflectionHelpers.getField(main, "boutiqueRootView");
		assertEquals(View.GONE, page.findViewById(R.id.list_view_boutique_linearNothing).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		controller.pause().stop().destroy();
	}

	/**
	 * A classCode of none in preferences gives a tag with no trips, so the empty panel shows and
	 * the list is hidden.
	 */
	@Test
	public void tripsPageSaysNothingForATagWithoutTrips() throws Exception {
		prefs().edit().putString("classCode", "none").commit();
		start();
		View page = ReflectionHelpers.getField(main, "boutiqueRootView");
		waitFor("nothing", () -> page.findViewById(R.id.list_view_boutique_linearNothing).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, trips().getVisibility());
		// The loading row of the empty page, bound as the list binds it once shown.
		trips().getAdapter().getView(trips().getCount() - 1, null, trips());
		controller.pause().stop().destroy();
	}

	@Test
	public void aFailedPullOnTheTripsEndsTheRefreshAndFailedTagsStillOfferAll() throws Exception {
		start();
		ListView list = trips();
		waitFor("first page", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == FIRST_PAGE_ROWS);
		// Stopping the server after the first page makes the pull below fail.
		server.stop();
		long t = SystemClock.uptimeMillis();
		// Down, moves at 0 and 300 px, then up, all at x 100 from y 10 with one timestamp: a 300
		// px downward drag that the list takes as a pull.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, 10 + e[1], 0));
		}
		View retry = ((View) ReflectionHelpers.getField(main, "boutiqueRootView")).findViewById(R.id.list_view_boutique_linearRetry);
		waitFor("retry", () -> retry.getVisibility() == View.VISIBLE);
		// The list's private state field back at 0 shows the refresh ended after the failure.
		assertEquals(0, (int) ReflectionHelpers.getField(list, "state"));

		// With the server down the tags cannot load, yet the popup still offers a single plain
		// TextView row, the all entry.
		main.findViewById(R.id.activity_main_btnRightButton).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		waitFor("the all row", () -> menu.getAdapter().getCount() == 1 && menu.getAdapter().getView(0, null, menu) instanceof TextView);
		assertEquals("全部", ((TextView) menu.getAdapter().getView(0, null, menu)).getText().toString());
		controller.pause().stop().destroy();
	}

	@Test
	public void rightButtonOnTripsPageShowsTagsAndPickingOneReloadsTheList() throws Exception {
		start();
		ListView list = trips();
		waitFor("first page", () -> list.getAdapter().getCount() == FIRST_PAGE_ROWS);
		main.findViewById(R.id.activity_main_btnRightButton).performClick();
		// The popup's content view is the tag list; its rows are the two tags and then the all
		// entry last.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		waitFor("tags", () -> menu.getAdapter().getCount() == 3);
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++) {
			shown[i] = ((TextView) menu.getAdapter().getView(i, null, menu)).getText().toString();
		}
		assertEquals("攻略,心得,全部", String.join(",", shown));
		// Picking tag row 1 reloads the list to 1 + 3 adapter rows, the header included; the all
		// row at index 2 brings back the 13-row first page.
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 0);
		waitFor("tag notes", () -> trips().getAdapter().getCount() == 1 + 3);
		assertEquals("海边", rowTitle(trips(), 0));
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 0);
		waitFor("all again", () -> trips().getAdapter().getCount() == FIRST_PAGE_ROWS);
		controller.pause().stop().destroy();
	}

	@Test
	public void heartbeatMovesLastVisitOnWhileOpenAndStopsAfterDestroy() throws Exception {
		start();
		// The first beat moves last_login_time past LAST_VISIT; after a reset, up to 12 s of
		// idling must see a second beat.
		waitFor("first beat", () -> prefs().getLong("last_login_time", 0) > LAST_VISIT);
		prefs().edit().putLong("last_login_time", LAST_VISIT).commit();
		idleFor(12000, () -> prefs().getLong("last_login_time", 0) > LAST_VISIT);
		assertTrue("no second beat", prefs().getLong("last_login_time", 0) > LAST_VISIT);
		controller.pause().stop().destroy();
		// After destroy, the value is reset again, and 11 s of idling with a never-true condition
		// must leave it unchanged.
		prefs().edit().putLong("last_login_time", LAST_VISIT).commit();
		idleFor(11000, () -> false);
		assertEquals(LAST_VISIT, prefs().getLong("last_login_time", 0));
	}

	@Test
	public void noNetworkOffersSettingsAndNetworkBackReloadsBothLists() throws Exception {
		// Mobile is marked disconnected and the server stopped before start, so both pages show
		// the no-network panel, not retry; the first NetworkInfo is kept for restoring.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		server.stop();
		start();
		View page = ReflectionHelpers.getField(main, "boutiqueRootView");
		View noNet = page.findViewById(R.id.list_view_boutique_linearNoInternet);
		View notices = ReflectionHelpers.getField(main, "noticeRootView");
		View noticesNoNet = notices.findViewById(R.id.list_view_boutique_linearNoInternet);
		assertEquals(View.VISIBLE, noNet.getVisibility());
		noNet.performClick();
		// Tapping the no-network panel starts the system settings screen through ACTION_SETTINGS.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		waitFor("no network on the announcements", () -> noticesNoNet.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, notices.findViewById(R.id.list_view_boutique_linearRetry).getVisibility());
		noticesNoNet.performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// With the server started again on port 80 and the network restored, a CONNECTIVITY_ACTION
		// broadcast must reload both lists: trips back to 13 rows and announcements to header plus
		// three.
		server = TravelNotesServer.start(new File("src/test/resources/server/data.json"), 80);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ListView noticeList = ReflectionHelpers.getField(main, "lv_Notice");
		waitFor("both lists", () -> trips().getVisibility() == View.VISIBLE && trips().getAdapter().getCount() == FIRST_PAGE_ROWS
				&& noticeList.getVisibility() == View.VISIBLE && noticeList.getCount() == 1 + 3);
		assertEquals(View.GONE, noNet.getVisibility());
		assertEquals(View.GONE, noticesNoNet.getVisibility());
		controller.pause().stop().destroy();
	}

	@Test
	public void mePageIsSwappedForTheProfileWhenTheScreenComesBackSignedIn() throws Exception {
		start();
		View pager = main.findViewById(R.id.activity_main_pager);
		// The Me page shows the login layout until the activity is stopped, signed in, restarted
		// and resumed; idling the main looper lets the swap to the profile list finish.
		assertNotNull(pager.findViewById(R.id.activity_login_linearSina));
		controller.pause().stop();
		signIn();
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(pager.findViewById(R.id.view_me_list));
		assertNull(pager.findViewById(R.id.activity_login_linearSina));
		controller.pause().stop().destroy();
	}
}
