/*
 * Runs the app once as a command rather than as a check. It opens the main screen with a plain
 * launch, or with a VIEW intent carrying the url property, then follows started activities until
 * none is pending. Last, it prints that screen's texts and any toast, and draws its window into a
 * PNG.
 */
package moscow.business.school;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the replacement API server, launches ActivityMainNew,
 * optionally with a link (-Durl=mbs://...) as its intent data, follows the screens it opens, and
 * prints the texts of the screen on top and writes its screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Screens.server();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// An unset property and -Durl= both give the empty default, which keeps the ACTION_MAIN
		// launch.
		String url = System.getProperty("url", "");
		if (!url.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		Activity top = Screens.open(ActivityMainNew.class, intent);
		Intent started;
		// peekNextStartedActivity leaves the intent queued, so the outside-app branch must pop it
		// with getNextStartedActivity or the loop would peek it forever.
		while ((started = shadowOf(top).peekNextStartedActivity()) != null) {
			if (started.getComponent() == null) {
				System.out.println("Opened outside the app: " + started.getAction() + " " + started.getData());
				shadowOf(top).getNextStartedActivity();
				continue;
			}
			top = Screens.next(top);
		}
		// A condition that never holds turns this into a fixed pause before the screen is read.
		Screens.waitFor(() -> false, 1500);
		System.out.println("===== " + top.getClass().getSimpleName() + " =====");
		System.out.print(Screens.text(top));
		System.out.println("==========");
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		View root = top.getWindow().getDecorView();
		// Math.max(1, ...) keeps the bitmap at least 1x1, because createBitmap rejects a zero
		// width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
