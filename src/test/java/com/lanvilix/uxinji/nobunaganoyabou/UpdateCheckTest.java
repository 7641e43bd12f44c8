/*
 * MainActivity checks for a newer apk at startup and shows a dialog with three buttons. Choosing
 * update counts a download on the server and opens the apk URL with ACTION_VIEW. Later closes the
 * dialog, starts nothing, and the dialog comes back on the next launch. Ignore stores the offered
 * version under ignoreCode, and a later launch shows no new dialog for it. awaitDialog polls the
 * latest alert dialog until it is showing.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


public class UpdateCheckTest extends ServerTest {
	@Test
	public void aNewerApkOffersAnUpdateThatCountsADownloadAndOpensIt() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = awaitDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1版来了!!\n新版"));
		assertEquals("去更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("暂时不去", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals("忽略此版", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The data starts at 0 downloads, so one click makes 1.
		waitFor("the download counted", () -> downloads() == 1);
		Intent open = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.travelnotes.example/apks/2.apk", open.getDataString());
		assertFalse(dialog.isShowing());
		controller.pause().stop().destroy();
	}

	@Test
	public void laterAsksAgainButTheIgnoredVersionIsNotOfferedAgain() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog later = awaitDialog();
		later.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor("the dialog closed", () -> !later.isShowing());
		// Later starts nothing.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause().stop().destroy();

		controller = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog ignore = awaitDialog();
		ignore.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the dialog closed", () -> !ignore.isShowing());
		// 2 matches the offered apk's path apks/2.apk.
		assertEquals(2, prefs().getInt("ignoreCode", -1));
		controller.pause().stop().destroy();

		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idleFor(2000, () -> false); // the update check
		// The latest dialog is still the ignored one, so this launch built no new dialog.
		assertSame(ignore, ShadowAlertDialog.getLatestAlertDialog());
		controller.pause().stop().destroy();
	}

	private static AlertDialog awaitDialog() throws InterruptedException {
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static int downloads() {
		try {
			// Checked exceptions are wrapped so the method can be called inside a BooleanSupplier,
			// which cannot throw them.
			return new JSONObject(get("/apks.json?name=com.lanvilix.uxinji.nobunaganoyabou")).getInt("downloads");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
