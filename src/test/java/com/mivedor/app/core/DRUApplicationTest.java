/*
 * Replays a cold start of the application object by hand and checks three things: the saved model
 * is reloaded, the PIN time-out read from shared preferences is armed, and the screen going off is
 * reported as a PIN time-out event. State from an earlier run is written first. The test
 * application is then terminated and its singletons dropped, and a fresh DRUApplication is
 * attached to the same base context and created. The model's background looper and the main looper
 * are drained before the saved property is read back. Virtual time on the main looper is then
 * advanced to hit the one-minute time-out exactly.
 */
package com.mivedor.app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mivedor.app.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.model.JSAModel;

public class DRUApplicationTest extends AppTestBase {

	@Test
	public void startUpLoadsTheModelArmsTheSavedTimeOutAndWatchesTheScreen() {
		Context base = RuntimeEnvironment.getApplication().getBaseContext();
		// what an earlier run saved: a model property, a PIN and a one minute time-out
		DRUApplicationModel saved = new DRUApplicationModel(base);
		// setPersistentProperty is not public, so it is reached by reflection with its exact
		// parameter types, including the primitive boolean.
		ReflectionHelpers.callInstanceMethod(saved, "setPersistentProperty",
				ClassParameter.from(String.class, "saved"), ClassParameter.from(Serializable.class, "value"), ClassParameter.from(boolean.class, false));
		JSAModel.Trojan.saveModel(saved, null);
		base.getSharedPreferences("DRUApplication", 0).edit().putString("pref_key_user_pin", "1234").putLong("pref_key_user_pin_timeout", 60000L).commit();
		// the first process goes (its screen receiver with it); a new one starts
		RuntimeEnvironment.getApplication().onTerminate();
		dropApplicationSingletons();

		DRUApplication app = new DRUApplication();
		// attachBaseContext is protected; calling it before onCreate ties the new application to
		// the existing context, so it sees the preferences and model saved above.
		ReflectionHelpers.callInstanceMethod(app, "attachBaseContext", ClassParameter.from(Context.class, base));
		app.onCreate();

		JSAModel model = ReflectionHelpers.callInstanceMethod(app, "getModel");
		// The model has its own background handler, so its looper is drained first and the main
		// looper after it, before the loaded property is read.
		shadowOf(((Handler) ReflectionHelpers.getField(model, "mBackgroundThreadHandler")).getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("value", ReflectionHelpers.callInstanceMethod(model, "getPersistentProperty", ClassParameter.from(String.class, "saved")));

		final List<String> events = new ArrayList<String>();
		DRUApplication.getApplicationModel().registerListener(new JSAOnEventListener<JSAPropertyChangeEvent>() {
			@Override
			public void onEvent(JSAPropertyChangeEvent event) {
				events.add(event.getPropertyName());
			}
		});
		// Fifty-nine seconds yield no event; the sixtieth second, matching the saved 60000 ms,
		// yields exactly one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(0, events.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, events.size());

		// The second event must be the PIN time-out, showing the new application's screen receiver
		// is registered.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, events.size());
		assertEquals(DRUApplicationModel.EVENT_USER_PIN_TIME_OUT, events.get(1));

		// low memory leaves the screen watched
		app.onLowMemory();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, events.size());
	}
}
