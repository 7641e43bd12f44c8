/*
 * Drives the trip reader's list adapter directly, with one photo item, to show that image loading
 * follows the busy flag. While the flag is set, a row gets the loading drawable and no file
 * appears in the cache. Once it is cleared, rebinding the same row replaces the drawable with a
 * decoded bitmap and the cached file exists.
 */
package com.lanvilix.uxinji.nobunaganoyabou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanvilix.uxinji.nobunaganoyabou.adapter.ReadXinjiAdapter;
import com.lanvilix.uxinji.nobunaganoyabou.entity.TripItem;
import com.lanvilix.uxinji.nobunaganoyabou.util.MyApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

public class ImageLoaderTest extends ServerTest {
	@Test
	public void aBusyListShowsLoadingWithoutDownloadingAndAnIdleOneLoadsThePhoto() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TripItem photo = new TripItem();
		photo.type = "Photo";
		photo.content = "http://www.travelnotes.example/images/trip1-gate.png";
		photo.description = "城门";
		// The cached file is expected under cacheDir/images, named by the decimal hashCode of the
		// photo URL string.
		File cached = new File(new File(context.getCacheDir(), "images"), String.valueOf(photo.content.hashCode()));
		ReadXinjiAdapter adapter = new ReadXinjiAdapter(context, Collections.singletonList(photo), 1,
				(MyApplication) RuntimeEnvironment.getApplication());
		FrameLayout parent = new FrameLayout(context);

		adapter.setFlagBusy(true);
		View row = adapter.getView(0, null, parent);
		ImageView image = (ImageView) row.findViewById(R.id.listitem_readxinji_imgContent);
		// The condition never holds, so this idles the full 1000 ms, giving any download time to
		// write the file before the check.
		idleFor(1000, () -> false);
		assertEquals(R.drawable.loading, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertFalse(cached.exists());

		adapter.setFlagBusy(false);
		// Passing the existing row as convertView rebinds it, so the same ImageView is watched for
		// the bitmap.
		adapter.getView(0, row, parent);
		waitFor("the photo", () -> image.getDrawable() instanceof BitmapDrawable
				&& shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.loading);
		assertTrue(cached.exists());
	}
}
