/*
 * Tests the options menu shared by the lockable screens. Each link item starts a web screen whose
 * DRUWebPage carries the expected address. The privacy item is hidden only on the privacy page.
 * Sign-out, after a confirm dialog, clears the login, the cached files and the history, and the
 * clear item empties the history. Started activities are read from the shadow activity, and menus
 * are built by calling the panel callbacks directly on a RoboMenu.
 */
package com.mivedor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.Window;

import com.mivedor.app.AppTestBase;
import com.mivedor.app.R;
import com.mivedor.app.core.DRUApplication;
import com.mivedor.app.core.DRUApplicationModel;
import com.mivedor.app.core.DRUConstants;
import com.mivedor.app.ui.web.DRUWebPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;

public class DRULockableFragmentActivityMenuTest extends AppTestBase {

	/**
	 * Taken from the application singleton when each test instance is made; the base class drops
	 * the singletons after every test, so each test gets a model built for it.
	 */
	private final DRUApplicationModel mModel = DRUApplication.getApplicationModel();

	private static DRUWebPage pageOpenedBy(DRULockableFragmentActivity activity, int menuItemId) {
		// Clicks the item, drains the main looper so any posted start has run, then reads the page
		// from the next started intent; if nothing was started the null intent throws.
		shadowOf(activity).clickMenuItem(menuItemId);
		shadowOf(Looper.getMainLooper()).idle();
		return (DRUWebPage) shadowOf(activity).getNextStartedActivity().getSerializableExtra("WEB_PAGE");
	}

	@Test
	public void menuItemsOpenTheirPages() {
		DRUMainFragmentActivity activity = Robolectric.buildActivity(DRUMainFragmentActivity.class).setup().get();

		// Login, register and feedback addresses come from string resources, while the privacy
		// address is a constant.
		assertEquals(activity.getString(R.string.login_url), pageOpenedBy(activity, R.id.login_menu).url);
		assertEquals(activity.getString(R.string.registration_url), pageOpenedBy(activity, R.id.register_menu).url);
		assertEquals(activity.getString(R.string.feedback_url), pageOpenedBy(activity, R.id.feedback_menu).url);
		assertEquals(DRUConstants.URL_PRIVACY_POLICY, pageOpenedBy(activity, R.id.privacy_menu).url);
	}

	@Test
	public void privacyItemIsHiddenOnlyWhileThePrivacyPageIsShown() {
		assertFalse(privacyItemVisibleOn(new DRUWebPage(DRUConstants.URL_PRIVACY_POLICY)));
		assertTrue(privacyItemVisibleOn(new DRUWebPage(R.string.dosage, R.string.dosage_url, R.drawable.dosage)));
	}

	private static boolean privacyItemVisibleOn(DRUWebPage page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DRUWebFragmentActivity.class).putExtra("WEB_PAGE", page);
		DRUWebFragmentActivity activity = Robolectric.buildActivity(DRUWebFragmentActivity.class, intent).setup().get();
		// the options panel as the window builds and prepares it
		Menu menu = new RoboMenu(activity);
		// onCreatePanelMenu adds the items and onPreparePanel then applies the visibility that
		// depends on the shown page; the test needs both, in that order.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(R.id.privacy_menu).isVisible();
	}

	@Test
	public void signOutAsksThenClearsCookieCacheAndHistory() throws Exception {
		// A stored cookie makes the model count as logged in, which makes the login item lead to
		// the sign-out confirmation instead of a login page.
		mModel.setCookie("bb_userid=42");
		mModel.addSearchWord("Ibuprofen");
		final File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page");
		assertTrue(cached.createNewFile());
		DRUMainFragmentActivity activity = Robolectric.buildActivity(DRUMainFragmentActivity.class).setup().get();

		shadowOf(activity).clickMenuItem(R.id.login_menu);
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmation is a support DialogFragment tagged "dialog"; its positive button
		// confirms the sign-out.
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The clearing finishes off the main thread, so the test polls while draining the main
		// looper, up to the base class's five-second limit.
		idleUntil(() -> !mModel.isLoggedIn() && !cached.exists());
		assertTrue(mModel.getHistory().isEmpty());
	}

	@Test
	public void clearHistoryEmptiesTheHistory() {
		mModel.addSearchWord("Ibuprofen");
		DRUMainFragmentActivity activity = Robolectric.buildActivity(DRUMainFragmentActivity.class).setup().get();

		// No looper drain is needed: the history is already empty when the click returns.
		shadowOf(activity).clickMenuItem(R.id.clear_menu);
		assertTrue(mModel.getHistory().isEmpty());
	}
}
