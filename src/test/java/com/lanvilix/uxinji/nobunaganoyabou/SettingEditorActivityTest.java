/*
 * Tests SettingEditorActivity, opened from SettingActivity's name and signature rows. For each
 * edit the field is cleared, typed into and confirmed, and the new value must show up both on the
 * settings screen and on the server. openEditor follows the intent that settings started and
 * pauses and stops settings first. save finishes the editor, then restarts and resumes settings so
 * it shows the saved values. The name field accepts at most 16 characters.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingEditorActivityTest extends ServerTest {
	@Test
	public void nameAndSignatureAreSavedOnTheServerAndShownBack() throws Exception {
		ActivityController<SettingActivity> settings = openSettings();
		// One editor class serves both rows; the row clicked decides the title and the starting
		// text.
		ActivityController<SettingEditorActivity> editor = openEditor(settings, R.id.activity_setting_rlSettingName);
		assertEquals("修改昵称", text(editor, R.id.activity_setting_editor_tvHeadTitle));
		assertEquals("甲", text(editor, R.id.activity_setting_editor_etName));
		save(settings, editor, "织田");
		assertEquals("织田", ((TextView) settings.get().findViewById(R.id.activity_setting_etName)).getText().toString());

		editor = openEditor(settings, R.id.activity_setting_rlSettingSign);
		assertEquals("修改签名", text(editor, R.id.activity_setting_editor_tvHeadTitle));
		assertEquals("签名甲", text(editor, R.id.activity_setting_editor_etName));
		save(settings, editor, "天下布武");
		assertEquals("天下布武", ((TextView) settings.get().findViewById(R.id.activity_setting_etSign)).getText().toString());
		// The saved name is still in the preferences after the signature is saved, so saving one
		// field leaves the other alone.
		assertEquals("织田", prefs().getString("name", null));

		String about = get("/users/1/about.json");
		// The server's profile holds both edits.
		assertTrue(about.contains("\"name\":\"织田\"") && about.contains("\"description\":\"天下布武\""));
		settings.pause().stop().destroy();
	}

	@Test
	public void nameIsCappedAt16Characters() throws Exception {
		ActivityController<SettingActivity> settings = openSettings();
		ActivityController<SettingEditorActivity> editor = openEditor(settings, R.id.activity_setting_rlSettingName);
		EditText field = (EditText) editor.get().findViewById(R.id.activity_setting_editor_etName);
		editor.get().findViewById(R.id.activity_setting_editor_btnClear).performClick();
		// These are 17 characters added one by one: 10 plus 6 make 16, and the 17th is refused.
		for (char c : "一二三四五六七八九十甲乙丙丁戊己庚".toCharArray()) {
			field.append(String.valueOf(c));
		}
		assertEquals("一二三四五六七八九十甲乙丙丁戊己", field.getText().toString());
		editor.pause().stop().destroy();
		settings.pause().stop().destroy();
	}

	private static ActivityController<SettingActivity> openSettings() {
		signIn();
		Application app = RuntimeEnvironment.getApplication();
		((MyApplication) app).setNickName(app);
		return Robolectric.buildActivity(SettingActivity.class).setup();
	}

	private static ActivityController<SettingEditorActivity> openEditor(ActivityController<SettingActivity> settings, int row) {
		settings.get().findViewById(row).performClick();
		// Settings is paused and stopped before the editor is built, as when one screen covers
		// another; this makes the later restart a valid step.
		settings.pause().stop();
		return Robolectric.buildActivity(SettingEditorActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup();
	}

	private static void save(ActivityController<SettingActivity> settings, ActivityController<SettingEditorActivity> editor, String text)
			throws Exception {
		SettingEditorActivity activity = editor.get();
		EditText field = (EditText) activity.findViewById(R.id.activity_setting_editor_etName);
		View confirm = activity.findViewById(R.id.activity_setting_editor_btnRightButton);
		activity.findViewById(R.id.activity_setting_editor_btnClear).performClick();
		assertEquals("", field.getText().toString());
		// Clearing disables confirm, and any text enables it again (571).
		assertFalse(confirm.isEnabled());
		field.append(text);
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		// The save finishes the editor only after the server round trip, so the test waits for
		// isFinishing.
		waitFor("the save", activity::isFinishing);
		editor.pause().stop().destroy();
		// Restarting and resuming settings is what brings the edited value onto its screen.
		settings.restart().resume();
	}

	private static String text(ActivityController<SettingEditorActivity> editor, int id) {
		return ((TextView) editor.get().findViewById(id)).getText().toString();
	}
}
