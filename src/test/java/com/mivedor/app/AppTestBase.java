package com.mivedor.app;

import com.mivedor.app.core.DRUApplication;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps static fields from one test to the next, so each test drops the
 * DRUApplication singletons that its application created, as a new process would not have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@After
	public void dropApplicationSingletons() {
		for (String field : new String[] {"sDbHelper", "sApplicationModel", "sPublicSharedPrefs", "sPrivateSharedPrefs"}) {
			ReflectionHelpers.setStaticField(DRUApplication.class, field, null);
		}
	}
}
