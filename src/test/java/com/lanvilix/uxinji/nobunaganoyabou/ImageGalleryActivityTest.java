/*
 * Checks the photo gallery reached from a trip reader. Tapping the image in list row 3 of trip 1
 * starts the gallery, which is expected to open at the second of two photos with a position title
 * and that photo's description. Successive photo taps then hide and restore the head bar and the
 * description pane. The helpers read title text, the first child of the description container and
 * a view's visibility from the gallery field that the test sets.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ImageGalleryActivityTest extends ServerTest {
	private ImageGalleryActivity gallery;

	private String shown(int id) {
		return ((TextView) gallery.findViewById(id)).getText().toString();
	}

	private String description() {
		// The description is taken as child 0 of the scroll area's linear layout, so the call
		// fails if that layout has no children.
		return ((TextView) ((ViewGroup) gallery.findViewById(R.id.activity_web_sv_linear)).getChildAt(0)).getText().toString();
	}

	private int visibility(int id) {
		return gallery.findViewById(id).getVisibility();
	}

	@Test
	public void galleryOpensAtTheTappedPhotoWithItsDescriptionAndTapsToggleTheBars() throws Exception {
		Intent trip = new Intent(RuntimeEnvironment.getApplication(), ReadXinjiActivity.class).putExtra("xID", 1);
		ActivityController<ReadXinjiActivity> reader = Robolectric.buildActivity(ReadXinjiActivity.class, trip).setup();
		ListView list = (ListView) reader.get().findViewById(R.id.view_readxinji_list);
		waitFor("trip items", () -> list.getAdapter() != null);
		// getView builds a fresh row whose image click starts the gallery; the shadow records the
		// started intent instead of launching it.
		list.getAdapter().getView(3, null, list).findViewById(R.id.listitem_readxinji_imgContent).performClick();
		Intent open = shadowOf(reader.get()).getNextStartedActivity();
		assertEquals(ImageGalleryActivity.class.getName(), open.getComponent().getClassName());

		ActivityController<ImageGalleryActivity> controller = Robolectric.buildActivity(ImageGalleryActivity.class, open).setup();
		gallery = controller.get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.activity_web_pager);
		// Opening at index 1 means the intent selected the tapped photo rather than the first one.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/2", shown(R.id.activity_web_view_tvHeadTitle));
		assertEquals("庭园", description());
		pager.setCurrentItem(0);
		assertEquals("1/2", shown(R.id.activity_web_view_tvHeadTitle));
		assertEquals("城门", description());

		// The same call at the same point toggles rather than sets: the first tap gives GONE for
		// both views, the second gives VISIBLE again.
		gallery.onPhotoTap(pager, 0.5f, 0.5f);
		assertEquals(View.GONE, visibility(R.id.activity_web_view_rlHead));
		assertEquals(View.GONE, visibility(R.id.activity_web_sv));
		gallery.onPhotoTap(pager, 0.5f, 0.5f);
		assertEquals(View.VISIBLE, visibility(R.id.activity_web_view_rlHead));
		assertEquals(View.VISIBLE, visibility(R.id.activity_web_sv));
		controller.pause().stop().destroy();
		reader.pause().stop().destroy();
	}
}
