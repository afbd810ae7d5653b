/*
 * Boots the app under Robolectric the way the home screen launcher would, then saves a picture of
 * the first real screen. The package manager is asked which activity answers a MAIN/LAUNCHER
 * intent for the app's package, and that activity is built and run through its start-up. The
 * activity it starts in turn is built the same way. After the main looper is drained, the window's
 * decor view is measured, laid out and drawn at a fixed 480 by 800 pixels into a bitmap, which is
 * written as a PNG whose path is printed.
 */
package com.mivedor.app;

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
 * Starts the app under Robolectric as the launcher does (not a test; run it with
 * mvn -q test -Dtest=AppStart) and writes a screenshot of the main screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * The class-level native graphics mode is what makes the draw call below produce real pixels
	 * in the bitmap.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.mivedor.app");
		// The first match is taken; get(0) throws if no launcher activity is declared for the
		// package.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), launcher).setup();

		// The launcher activity only forwards, so the screen to shoot is the one it asked to
		// start, read from the shadow application's queue of started intents.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity main = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup().get();
		// Drains posted work so the screen's content is in place before it is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		View root = main.getWindow().getDecorView();
		// EXACTLY specs force the root to 480 by 800 whatever its content wants, so the layout
		// matches the bitmap created below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// mkdirs returns false when the folder already exists, and the result is not checked; a
		// folder that truly cannot be made surfaces as an exception from the stream below.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + main.getClass().getName() + "; screenshot: " + new File(dir, "main.png").getAbsolutePath());
	}
}
