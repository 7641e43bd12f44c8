/*
 * Opens UserInfoActivity for uid 1 and waits until its list shows the profile header and 2
 * entries: a trip and a first-login entry. Tapping the trip must start ReadXinjiActivity with that
 * trip's id under "xID". The header's name, signature and avatar URL come from the server's data
 * for user 1.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class UserInfoActivityTest extends ServerTest {
	@Test
	public void showsTheUsersProfileAndTripsAndATapOpensATrip() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("uid", 1L);
		ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
		UserInfoActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.view_me_list);
		// The header is taken before loading ends, and the wait reads this same view, so the
		// profile must be filled into the existing header.
		View head = list.getAdapter().getView(0, null, list);
		TextView name = (TextView) head.findViewById(R.id.listhead_me_tvName);
		// A count of 3 means the header plus the trip and the first-login entry.
		waitFor("the profile and trips", () -> name.getText().toString().equals("甲") && list.getAdapter().getCount() == 3);
		assertEquals("签名甲", ((TextView) head.findViewById(R.id.listhead_me_tvSignature)).getText().toString());
		assertEquals("http://www.travelnotes.example/images/avatar-nobu.png", ((UrlImageView) head.findViewById(R.id.listhead_me_imgHead)).getUrl());
		ListAdapter adapter = list.getAdapter();
		View trip = adapter.getView(1, null, list);
		assertEquals("京都", ((TextView) trip.findViewById(R.id.listitem_me_tvTitle)).getText().toString());
		assertEquals("甲第一次登录了游心迹",
				((TextView) adapter.getView(2, null, list).findViewById(R.id.listitem_me_regtime_tvText)).getText().toString());
		// Position 1 is the trip; the click passes id 0, so the trip id in the intent does not
		// come from the id argument.
		list.performItemClick(trip, 1, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReadXinjiActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("xID", -1));
		controller.pause().stop().destroy();
	}
}
