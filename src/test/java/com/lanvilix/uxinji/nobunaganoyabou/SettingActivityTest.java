/*
 * Tests SettingActivity, SettingMenu and the avatar flow against the local server. The first two
 * tests come in from MainActivity's me tab and check that signing out writes uid -1 and brings the
 * home screen back to sign-in. The avatar tests pick a source from the avatar dialog. A gallery
 * pick is followed to an uploaded image that becomes the new avatar, and a camera shot is passed
 * on to a crop under request code 111. openSettings sets mounted storage and a signed-in user
 * before building the activity.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;
import com.lanvilix.uxinji.nobunaganoyabou.view.SettingMenu;
import com.lanvilix.uxinji.nobunaganoyabou.view.UrlImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends ServerTest {
	@Test
	public void showsTheProfileOpensCollectedTripsAndSignsOut() throws Exception {
		signIn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = main.get();
		home.findViewById(R.id.activity_main_rlMe).performClick();
		home.findViewById(R.id.activity_main_btnRightButton).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
		// Building from the intent MainActivity started carries over any extras it added.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, open).setup();
		SettingActivity settings = controller.get();
		// The name, signature and avatar come from the preferences written by signIn.
		assertEquals("甲", ((TextView) settings.findViewById(R.id.activity_setting_etName)).getText().toString());
		assertEquals("签名甲", ((TextView) settings.findViewById(R.id.activity_setting_etSign)).getText().toString());
		assertEquals("http://www.travelnotes.example/images/avatar-nobu.png",
				((UrlImageView) settings.findViewById(R.id.activity_setting_imgHead)).getUrl());
		settings.findViewById(R.id.activity_setting_rlSettingCollect).performClick();
		assertEquals(CollectActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.activity_setting_btnExit).performClick();
		// The activity finishes at once, but uid -1 is written later, so the wait at 370 is
		// needed.
		assertTrue(settings.isFinishing());
		waitFor("the sign-out", () -> prefs().getLong("uid", 0) == -1);
		assertTrue(home.findViewById(R.id.activity_login_linearSina).isShown());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.activity_main_btnRightButton).getVisibility());
		controller.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	@Test
	public void settingMenuOpensCollectedTripsAndSignsOut() throws Exception {
		signIn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = main.get();
		home.findViewById(R.id.activity_main_rlMe).performClick();
		// The menu is built directly on the home activity and anchored to the right button, as the
		// home screen would show it.
		SettingMenu menu = new SettingMenu(home);
		menu.showAsDropDown(home.findViewById(R.id.activity_main_btnRightButton));
		menu.getContentView().findViewById(R.id.menu_setting_btnCollect).performClick();
		assertEquals(CollectActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The menu closes itself after each choice, so it is shown again before the exit button is
		// clicked.
		assertFalse(menu.isShowing());
		menu.showAsDropDown(home.findViewById(R.id.activity_main_btnRightButton));
		menu.getContentView().findViewById(R.id.menu_setting_btnExit).performClick();
		assertFalse(menu.isShowing());
		waitFor("the sign-out", () -> prefs().getLong("uid", 0) == -1);
		assertTrue(home.findViewById(R.id.activity_login_linearSina).isShown());
		main.pause().stop().destroy();
	}

	@Test
	public void galleryAvatarIsCroppedUploadedAndBecomesTheAvatar() throws Exception {
		ActivityController<SettingActivity> controller = openSettings();
		SettingActivity settings = controller.get();
		// Item 1 of the avatar dialog is the gallery; its pick is started under request code 111.
		IntentForResult pick = chooseAvatarSource(settings, 1);
		assertEquals(111, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		byte[] image = Files.readAllBytes(new File("src/test/resources/server/images/avatar-nobu.png").toPath());
		// The image is written to the file named by EXTRA_OUTPUT before the result arrives,
		// because the activity reads the picked image from that file.
		Files.write(new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), image);
		// The result intent is empty, so nothing the activity uses can come from the result data.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		waitFor("the upload", () -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
		String url = prefs().getString("avatar_url", null);
		// The server names the upload avatar-1-1.jpg, and its URL is stored under avatar_url.
		assertEquals("http://www.travelnotes.example/images/avatar-1-1.jpg", url);
		assertTrue(get("/users/1/about.json").contains(url));
		// The bytes fetched back equal the file that was written, so the upload sends the file
		// unchanged.
		assertArrayEquals(image, read(new URL(url)));
		controller.pause().stop().destroy();
	}

	@Test
	public void cameraShotUnderRequestCode2IsSentToTheCropUnder111ButACancelledOneIsNot() throws Exception {
		// The provider is registered before the activity is built, so media-store calls made after
		// the shot reach MediaScanStandIn.
		Robolectric.setupContentProvider(MediaScanStandIn.class, MediaStore.AUTHORITY);
		ActivityController<SettingActivity> controller = openSettings();
		SettingActivity settings = controller.get();
		// A cancelled shot starts nothing, so the queue of activities started for a result stays
		// empty.
		shadowOf(settings).receiveResult(chooseAvatarSource(settings, 0).intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
		IntentForResult shot = chooseAvatarSource(settings, 0);
		// Item 0 is the camera, started under request code 2; only its result is passed to the
		// crop under 111.
		assertEquals(2, shot.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		shadowOf(settings).receiveResult(shot.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(111, crop.requestCode);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop's data is the Uri the shot was told to write to, so the photo taken is the one
		// cropped.
		assertEquals(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
		controller.pause().stop().destroy();
	}

	/** Stand-in for Android's media provider: a scan answers the scanned file's Uri. */
	public static class MediaScanStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The method and extras are ignored; arg is treated as a file path and answered as a
			// file Uri under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static ActivityController<SettingActivity> openSettings() {
		// Storage is set before the activity is built, so it sees mounted storage from its first
		// lifecycle call.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signIn();
		Application app = RuntimeEnvironment.getApplication();
		((MyApplication) app).setNickName(app);
		return Robolectric.buildActivity(SettingActivity.class).setup();
	}

	private static IntentForResult chooseAvatarSource(SettingActivity settings, int item) {
		settings.findViewById(R.id.activity_setting_imgHead).performClick();
		// The item index picks the source: 0 starts the camera and 1 starts the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(settings).getNextStartedActivityForResult();
	}

	private static byte[] read(URL url) throws Exception {
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}
}
