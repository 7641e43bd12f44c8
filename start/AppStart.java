// The start: the app's launcher run in its host (Robolectric, Android SDK 35, native graphics) against the
// server stand-in on the sample data. It walks the intro into MainActivity, lets the lists load and leaves
// pictures of the trips and announcements pages in target/. Run by the README's start command, not by `mvn test`.
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lanvilix.uxinji.nobunaganoyabou.FirstRunActvitiy;
import com.lanvilix.uxinji.nobunaganoyabou.MainActivity;
import com.lanvilix.uxinji.nobunaganoyabou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.TravelNotesServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		TravelNotesServer server = TravelNotesServer.start(new File("stubs/sample/data.json"), 80);
		try {
			FirstRunActvitiy intro = Robolectric.buildActivity(FirstRunActvitiy.class).setup().get();
			for (int i = 0; i < 4; i++) {
				intro.onBackPressed();
			}
			Intent next = shadowOf(intro).getNextStartedActivity();
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
			settle(4000);
			shoot(main.get(), "target/start-trips.png");
			((ViewPager) main.get().findViewById(R.id.activity_main_pager)).setCurrentItem(0, false);
			settle(1000);
			shoot(main.get(), "target/start-announcements.png");
			main.pause().stop().destroy();
		} finally {
			server.stop();
		}
	}

	private static void settle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void shoot(MainActivity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(path))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: " + path);
	}
}
