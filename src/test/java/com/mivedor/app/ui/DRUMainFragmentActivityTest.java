/*
 * Tests the main screen's grid of 13 shortcuts and its handling of view intents. Each test
 * instance builds and sets up a fresh main activity in its field initializers. tap() clicks a grid
 * cell, drains the main looper and returns the DRUWebPage from the started intent, or null when
 * nothing starts. Offline, set through the base class's goOffline, the second shortcut shows the
 * no-network dialog instead of opening, while the first still opens.
 */
package com.mivedor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.mivedor.app.AppTestBase;
import com.mivedor.app.R;
import com.mivedor.app.ui.web.DRUWebPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DRUMainFragmentActivityTest extends AppTestBase {

	private final ActivityController<DRUMainFragmentActivity> mController = Robolectric.buildActivity(DRUMainFragmentActivity.class).setup();
	private final DRUMainFragmentActivity mActivity = mController.get();

	private DRUWebPage tap(int position) {
		GridView grid = (GridView) mActivity.findViewById(R.id.buttons_gridview);
		// performItemClick needs the cell's view, so a fresh one is taken from the adapter; the
		// position doubles as the item id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		// Returning null when nothing starts lets the offline case check for the dialog instead.
		return started == null ? null : (DRUWebPage) started.getSerializableExtra("WEB_PAGE");
	}

	@Test
	public void tappingAShortcutOpensItsPageOrTheNoNetworkDialogOffline() {
		assertEquals(13, ((GridView) mActivity.findViewById(R.id.buttons_gridview)).getAdapter().getCount());
		assertEquals(mActivity.getString(R.string.drugs_a_z_url), tap(1).url);

		goOffline();
		assertNull(tap(1));
		assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("dialog"));
		// the medication records work offline
		assertEquals(mActivity.getString(R.string.medication_records_url), tap(0).url);
	}

	@Test
	public void viewIntentOpensTheSearchPageForItsData() {
		// newIntent delivers the intent to the running activity; the data string becomes the page
		// name, and the page carries no url.
		mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("aspirin")));

		DRUWebPage page = (DRUWebPage) shadowOf(mActivity).getNextStartedActivity().getSerializableExtra("WEB_PAGE");
		assertEquals("aspirin", page.name);
		assertNull(page.url);
	}
}
