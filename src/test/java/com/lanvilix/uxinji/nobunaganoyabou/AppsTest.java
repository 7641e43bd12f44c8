/*
 * Robolectric test of the recommended-apps page in MainActivity: it fakes one installed package
 * with a launcher activity and opens the page. It checks that the installed app's row offers 打开
 * and launches it, that another row offers 下载 and opens a download URL, that a cancelled touch
 * opens nothing, and that More shows a toast. Rows are the views the adapter's getItem returns.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class AppsTest extends ServerTest {
	@Test
	public void eightAppsOpenTheInstalledOneOrTheDownloadPageAndMoreOpensTheWall() throws Exception {
		// Package, launcher activity and a MAIN/LAUNCHER filter together let the package manager
		// resolve a launch intent for it.
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo lol = new PackageInfo();
		lol.packageName = "com.lanvilix.uxinjimini.lol";
		packages.installPackage(lol);
		ComponentName launcher = new ComponentName(lol.packageName, lol.packageName + ".Main");
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.activity_main_rlRecommend).performClick();
		// The list exists only after the page has been built following the click.
		waitFor("the apps page", () -> main.findViewById(R.id.view_admob_lvApps) != null);
		ListView apps = (ListView) main.findViewById(R.id.view_admob_lvApps);
		assertEquals(8, apps.getAdapter().getCount());

		// Row 3 is expected to be the faked package; row 0 is one not installed.
		View installed = (View) apps.getAdapter().getItem(3);
		assertEquals("打开", ((TextView) installed.findViewById(R.id.listitem_apps_tvDownload)).getText().toString());
		tap(installed.findViewById(R.id.listitem_apps_linearDownload));
		assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());

		View other = (View) apps.getAdapter().getItem(0);
		assertEquals("下载", ((TextView) other.findViewById(R.id.listitem_apps_tvDownload)).getText().toString());
		View button = other.findViewById(R.id.listitem_apps_linearDownload);
		// A finger that lands on the button and then scrolls the list opens nothing.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		// DOWN then CANCEL is no click, so nothing started.
		assertNull(shadowOf(main).getNextStartedActivity());
		tap(button);
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The not-installed app opens its download page with ACTION_VIEW.
		assertEquals("http://down.mumayi.com/589300", download.getDataString());

		main.findViewById(R.id.view_admob_tvMore).performClick();
		assertEquals("广告墙暂无内容", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}

	private static void tap(View view) {
		// DOWN then UP at the same point and time make one tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}
}
