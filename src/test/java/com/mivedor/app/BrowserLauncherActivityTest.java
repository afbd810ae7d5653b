/*
 * Checks that the launcher activity forwards to the main screen only when no main screen is alive,
 * and finishes itself in each case. One test launches it three times: with no main screen, with
 * one set up, and after that one is destroyed. Each time it reads the shadow application's queue
 * of started activities.
 */
package com.mivedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mivedor.app.ui.DRUMainFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class BrowserLauncherActivityTest extends AppTestBase {

	/**
	 * Builds the launcher with the intent the home screen would send and runs it through create,
	 * start and resume.
	 */
	private static BrowserLauncherActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(BrowserLauncherActivity.class, launcher).setup().get();
	}

	@Test
	public void startsTheMainScreenUnlessOneIsRunning() {
		Application app = RuntimeEnvironment.getApplication();

		BrowserLauncherActivity launcher = launch();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DRUMainFragmentActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		ActivityController<DRUMainFragmentActivity> main = Robolectric.buildActivity(DRUMainFragmentActivity.class, started).setup();
		// Empties the queue so the following null check sees only what the second launch started.
		shadowOf(app).clearNextStartedActivities();
		assertTrue(launch().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Tearing the main screen down must make the next launch forward to it again.
		main.pause().stop().destroy();
		launch();
		assertEquals(DRUMainFragmentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
