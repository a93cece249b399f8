/*
 * Starts the feed server first, then finds this package's launcher entry and moves from activity
 * to activity. Each activity is set up and the main looper idled before its started intents are
 * read, so an activity started by posted work is still followed. The last activity's decor view is
 * drawn into an ARGB bitmap.
 */
package com.novell.inhand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, as the device's launcher does it: the launcher activity of the
 * manifest is started and followed to the screen it shows, which is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		feedserver.FeedServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first match; if the manifest has no launcher activity for this package, get(0)
		// throws IndexOutOfBoundsException.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Activity showing = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		// getNextStartedActivity consumes the intent it returns, so the loop ends at the first
		// activity that starts nothing; one that always starts another would keep it going.
		while ((next = shadowOf(showing).getNextStartedActivity()) != null) {
			showing = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = showing.getWindow().getDecorView();
		// The decor view has a size only after setup() laid it out, and createBitmap throws on a
		// width or height of zero.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Showing: " + showing.getClass().getName() + " (picture: " + png.getPath() + ")");
	}
}
