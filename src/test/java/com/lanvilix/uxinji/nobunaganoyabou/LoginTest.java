/*
 * Covers sign-in from two entry points. From the main screen's Me tab, with the stub.account.id
 * system property naming an account, sign-in saves uid and name to preferences and replaces the Me
 * page with a profile list of a header and two trips. From the login screen alone, the other
 * button makes the server create a user. That user is saved to preferences, set on the application
 * object and can be read back from the server.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;
import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends ServerTest {
	/**
	 * A system property is JVM-wide, so clearing it after every test keeps it from reaching later
	 * tests.
	 */
	@After
	public void forgetAccount() {
		System.clearProperty("stub.account.id");
	}

	@Test
	public void weiboSignInOnTheMePageStoresTheUserAndShowsTheProfileWithOwnTrips() throws Exception {
		System.setProperty("stub.account.id", "1001");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		activity.findViewById(R.id.activity_main_rlMe).performClick();
		// LoginActivity, as following a trip signed out opens it, left with back.
		Robolectric.buildActivity(LoginActivity.class).setup().pause().stop().destroy();
		activity.findViewById(R.id.activity_login_linearSina).performClick();
		// A count of 3 is the profile header plus two trip rows; isShown also requires the list to
		// be on screen, not just inflated.
		waitFor("the profile", () -> {
			ListView l = (ListView) activity.findViewById(R.id.view_me_list);
			return l != null && l.isShown() && l.getAdapter() != null && l.getAdapter().getCount() == 3;
		});
		ListView list = (ListView) activity.findViewById(R.id.view_me_list);
		assertEquals(1, prefs().getLong("uid", -1));
		assertEquals("甲", prefs().getString("name", null));
		ListAdapter adapter = list.getAdapter();
		View head = adapter.getView(0, null, list);
		assertEquals("甲", ((TextView) head.findViewById(R.id.listhead_me_tvName)).getText().toString());
		assertEquals("签名甲", ((TextView) head.findViewById(R.id.listhead_me_tvSignature)).getText().toString());
		// The avatar view keeps its URL, so the check reads the URL itself and not a loaded image.
		assertEquals("http://www.travelnotes.example/images/avatar-nobu.png", ((UrlImageView) head.findViewById(R.id.listhead_me_imgHead)).getUrl());
		assertEquals("京都", ((TextView) adapter.getView(1, null, list).findViewById(R.id.listitem_me_tvTitle)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_btnRightButton).getVisibility());
		main.pause().stop().destroy();
	}

	@Test
	public void qqSignInFromLoginActivityCreatesTheServersUserAndStoresIt() throws Exception {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.get().findViewById(R.id.activity_login_linearTencent).performClick();
		// Finishing the login screen is the only signal awaited before preferences and the
		// application's nickName are read.
		waitFor("the sign-in", () -> login.get().isFinishing());
		assertEquals(3, prefs().getLong("uid", -1));
		assertEquals("本地用户", prefs().getString("name", null));
		assertEquals("本地用户", ((MyApplication) RuntimeEnvironment.getApplication()).nickName);
		// Reading the new user back from the server shows the account was created there, not only
		// stored locally.
		assertTrue(get("/users/3/about.json").contains("\"name\":\"本地用户\""));
		login.pause().stop().destroy();
	}
}
