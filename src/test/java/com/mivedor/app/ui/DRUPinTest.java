/*
 * Drives the PIN lock flows end to end between the main screen and the PIN screen. Because
 * Robolectric only records started activities, the helpers play both sides. pinScreen reads the
 * main screen's next start-for-result, checks its request code and mode extra, and builds that PIN
 * screen from the same intent. type appends digits to the focused field, and returnFrom hands the
 * finished screen's result code and intent back to the main screen. Each flow is checked by the
 * request code it must use, and virtual time on the main looper is advanced to reach time-outs
 * without waiting.
 */
package com.mivedor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.mivedor.app.AppTestBase;
import com.mivedor.app.R;
import com.mivedor.app.core.DRUApplication;
import com.mivedor.app.core.DRUApplicationModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import nz.co.meldavia.android.widget.JSAPinEntryWidget;

public class DRUPinTest extends AppTestBase {

	/**
	 * Read when each test instance is made; the base class drops the singletons after every test,
	 * so this model is specific to the current test.
	 */
	private final DRUApplicationModel mModel = DRUApplication.getApplicationModel();
	private ActivityController<DRUMainFragmentActivity> mController;
	private DRUMainFragmentActivity mActivity;
	/**
	 * Set by pinScreen and used by returnFrom, so a returnFrom must follow the pinScreen call for
	 * the same screen.
	 */
	private Intent mRequest;

	private void startMainScreen() {
		mController = Robolectric.buildActivity(DRUMainFragmentActivity.class).setup();
		mActivity = mController.get();
	}

	/** The PIN screen that the main screen asked for, checked to be in the given mode. */
	private DRUPinFragmentActivity pinScreen(JSAPinEntryWidget.PinEntryMode mode, int requestCode) {
		// Drains first so that a PIN request the main screen posted has actually been made.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
		assertNotNull("no PIN screen", request);
		assertEquals(requestCode, request.requestCode);
		// The mode travels as the enum constant's name string, so it is compared with name().
		assertEquals(mode.name(), request.intent.getStringExtra(DRUPinFragmentActivity.EXTRA_PIN_MODE));
		mRequest = request.intent;
		return Robolectric.buildActivity(DRUPinFragmentActivity.class, request.intent).setup().get();
	}

	/** Types the digits into the focused field, as the keyboard does. */
	private static void type(Activity pinScreen, String digits) {
		for (char digit : digits.toCharArray()) {
			((EditText) pinScreen.getWindow().getDecorView().findFocus()).append(String.valueOf(digit));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The PIN screen has finished: its result goes back to the main screen. */
	private void returnFrom(Activity pinScreen) {
		assertTrue(pinScreen.isFinishing());
		// Delivers the result against the stored request intent, so the main screen gets the
		// request code it started with.
		shadowOf(mActivity).receiveResult(mRequest, shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void enter(JSAPinEntryWidget.PinEntryMode mode, int requestCode, String pin) {
		DRUPinFragmentActivity screen = pinScreen(mode, requestCode);
		type(screen, pin);
		returnFrom(screen);
	}

	private void unlockStartedMainScreen() {
		// A PIN set before the main screen starts makes it ask for the PIN at once; entering it
		// under REQUEST_CODE_CONFIRM_PIN unlocks the screen.
		mModel.setUserPin("1234");
		startMainScreen();
		enter(JSAPinEntryWidget.PinEntryMode.ENTRY, DRUPinFragmentActivity.REQUEST_CODE_CONFIRM_PIN, "1234");
	}

	private Menu preparedMenu() {
		Menu menu = new RoboMenu(mActivity);
		// Creating then preparing the panel applies the visibility and titles that depend on
		// whether a PIN is set.
		mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		mActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	@Test
	public void enablePinCreatesThenConfirmsItAndTheMenuThenOffersChangeAndTimeOut() {
		startMainScreen();
		// Without a PIN, the time-out item is hidden.
		assertFalse(preparedMenu().findItem(R.id.pin_timeout_menu).isVisible());

		shadowOf(mActivity).clickMenuItem(R.id.pin_menu);
		enter(JSAPinEntryWidget.PinEntryMode.CREATION, 666, "1234");
		// Creation alone stores nothing; the PIN is saved only after the matching confirmation,
		// which uses the same request code 666.
		assertNull(mModel.getUserPin());
		enter(JSAPinEntryWidget.PinEntryMode.CONFIRM, 666, "1234");

		assertEquals("1234", mModel.getUserPin());
		Menu menu = preparedMenu();
		assertEquals(mActivity.getString(R.string.change_pin), menu.findItem(R.id.pin_menu).getTitle().toString());
		assertTrue(menu.findItem(R.id.pin_timeout_menu).isVisible());
	}

	@Test
	public void aWrongConfirmationStartsTheCreationAgain() {
		startMainScreen();
		shadowOf(mActivity).clickMenuItem(R.id.pin_menu);
		enter(JSAPinEntryWidget.PinEntryMode.CREATION, 666, "1234");

		DRUPinFragmentActivity confirm = pinScreen(JSAPinEntryWidget.PinEntryMode.CONFIRM, 666);
		type(confirm, "4321");
		// A mismatched fourth digit already sets RESULT_CODE_FAILED on the confirm screen, before
		// its result is returned.
		assertEquals(DRUPinFragmentActivity.RESULT_CODE_FAILED, shadowOf(confirm).getResultCode());
		returnFrom(confirm);

		assertNull(mModel.getUserPin());
		// The failure makes the main screen ask for creation again under the same request code,
		// with no PIN stored.
		pinScreen(JSAPinEntryWidget.PinEntryMode.CREATION, 666);
	}

	@Test
	public void changePinAsksForTheCurrentOneThenCreatesAndConfirmsTheNewOne() {
		unlockStartedMainScreen();
		shadowOf(mActivity).clickMenuItem(R.id.pin_menu);
		// With a PIN set, the PIN item opens a choice dialog; its positive button leads to the
		// change flow.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The current PIN is asked first under request code 668; the new PIN then goes through
		// creation and confirmation under 666.
		enter(JSAPinEntryWidget.PinEntryMode.ENTRY, 668, "1234");
		enter(JSAPinEntryWidget.PinEntryMode.CREATION, 666, "5678");
		enter(JSAPinEntryWidget.PinEntryMode.CONFIRM, 666, "5678");
		assertEquals("5678", mModel.getUserPin());
	}

	@Test
	public void removePinAsksForItThenClearsItAndStopsTheTimer() {
		mModel.setUserPinTimeOut(60000L);
		unlockStartedMainScreen();
		shadowOf(mActivity).clickMenuItem(R.id.pin_menu);
		// The neutral button of the same choice dialog leads to removal, which asks for the PIN
		// under request code 667.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		enter(JSAPinEntryWidget.PinEntryMode.ENTRY, 667, "1234");
		assertNull(mModel.getUserPin());
		touch();
		// Two idle minutes after a touch, well past the 60000 ms set above, start no PIN screen,
		// so removal also stopped the timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
	}

	private AlertDialog timeOutChoice(String pin) {
		shadowOf(mActivity).clickMenuItem(R.id.pin_timeout_menu);
		// The time-out item asks for the PIN first, under request code 670; the choice list
		// appears only after the PIN is entered.
		enter(JSAPinEntryWidget.PinEntryMode.ENTRY, 670, pin);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void timeOutIsChosenAfterThePinAndTheTimerRunsWithIt() {
		unlockStartedMainScreen();
		AlertDialog choice = timeOutChoice("1234");
		// With no time-out set, item 0 is checked; as the assertions in these tests show, item 1
		// sets 60000 ms and item 2 sets 300000 ms.
		assertEquals(0, choice.getListView().getCheckedItemPosition());
		shadowOf(choice).clickOnItem(1);
		assertEquals(60000L, mModel.getUserPinTimeOut());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// Sixty idle seconds with no touch make the main screen ask for the PIN again, here under
		// request code 669.
		pinScreen(JSAPinEntryWidget.PinEntryMode.ENTRY, 669);

		// the list opens on the value that is set; choosing it again changes nothing
		choice = timeOutChoice("1234");
		assertEquals(1, choice.getListView().getCheckedItemPosition());
		shadowOf(choice).clickOnItem(1);
		// Clicking the already checked item leaves the dialog open, while clicking a different
		// item closes it, as item 2 does in the next test.
		assertTrue(choice.isShowing());
		shadowOf(choice).clickOnItem(0);
		assertEquals(0L, mModel.getUserPinTimeOut());
	}

	@Test
	public void theTimeOutListIsBuiltOnTheCurrentValueEachTimeAndClosesOnAChoice() {
		unlockStartedMainScreen();
		AlertDialog choice = timeOutChoice("1234");
		shadowOf(choice).clickOnItem(2);
		assertFalse(choice.isShowing());
		// The negative button closes the list without a choice, before the PIN is removed.
		timeOutChoice("1234").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// removing the PIN sets the time-out to 0; then a new PIN is enabled
		shadowOf(mActivity).clickMenuItem(R.id.pin_menu);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		enter(JSAPinEntryWidget.PinEntryMode.ENTRY, 667, "1234");
		shadowOf(mActivity).clickMenuItem(R.id.pin_menu);
		enter(JSAPinEntryWidget.PinEntryMode.CREATION, 666, "5678");
		enter(JSAPinEntryWidget.PinEntryMode.CONFIRM, 666, "5678");

		choice = timeOutChoice("5678");
		// The list is built fresh from the current value, so it opens on item 0 again rather than
		// on the item 2 chosen earlier.
		assertEquals(0, choice.getListView().getCheckedItemPosition());
		shadowOf(choice).clickOnItem(2);
		assertEquals(300000L, mModel.getUserPinTimeOut());
	}

	@Test
	public void pinIsAskedOnStartAndOnReturnFromTheBackground() {
		mModel.setUserPin("1234");
		startMainScreen();
		DRUPinFragmentActivity startUp = pinScreen(JSAPinEntryWidget.PinEntryMode.ENTRY, DRUPinFragmentActivity.REQUEST_CODE_CONFIRM_PIN);
		startUp.onBackPressed();
		assertFalse("back does not pass the start-up PIN", startUp.isFinishing());

		type(startUp, "9999");
		assertFalse(startUp.isFinishing());
		// A wrong PIN keeps the screen open, shows the invalid-PIN message, clears the field and
		// runs one animation on the digit view.
		assertEquals(startUp.getString(R.string.sorry_invalid_pin), ((TextView) startUp.findViewById(R.id.message_textview)).getText().toString());
		assertEquals("", ((EditText) startUp.getWindow().getDecorView().findFocus()).getText().toString());
		assertEquals(1, shadowOf(startUp.findViewById(R.id.enterPinDigitView)).getAnimations().size());
		type(startUp, "1234");
		returnFrom(startUp);

		// Sending the main screen to the background and bringing it back asks for the PIN again
		// under the unlock request code.
		mController.pause().stop().restart().start().resume();
		DRUPinFragmentActivity again = pinScreen(JSAPinEntryWidget.PinEntryMode.ENTRY, DRUPinFragmentActivity.REQUEST_CODE_CONFIRM_PIN);
		type(again, "1234");
		returnFrom(again);

		// back cancels any other PIN screen
		shadowOf(mActivity).clickMenuItem(R.id.pin_timeout_menu);
		DRUPinFragmentActivity timeOut = pinScreen(JSAPinEntryWidget.PinEntryMode.ENTRY, 670);
		timeOut.onBackPressed();
		// Back on a PIN screen opened from the menu cancels it instead of being ignored.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(timeOut).getResultCode());
		returnFrom(timeOut);
		// A cancelled time-out request leads to no further PIN screen and no choice list.
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
	}

	@Test
	public void aRotationKeepsTheUnlockedScreenButARestoreFromRecentsOrAReturnToADialogAsksForThePin() {
		unlockStartedMainScreen();
		Configuration landscape = new Configuration(mActivity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change recreates the activity inside the controller, so the new
		// instance must be fetched before it is checked.
		mController.configurationChange(landscape);
		mActivity = mController.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The rotated screen stays unlocked: no PIN request follows.
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

		// the PIN action list is open when the user leaves and comes back
		shadowOf(mActivity).clickMenuItem(R.id.pin_menu);
		mController.pause().stop().restart().start().resume();
		// On return, the unlock request code is expected, not the one for change or removal
		// started from the dialog.
		enter(JSAPinEntryWidget.PinEntryMode.ENTRY, DRUPinFragmentActivity.REQUEST_CODE_CONFIRM_PIN, "1234");

		// the process is ended in the background, then the screen is restored from recents
		Bundle saved = new Bundle();
		// The state is saved before destroy so the rebuilt screen can be set up from it; the
		// launched-from-history flag marks the restore as coming from recents.
		mController.pause().stop().saveInstanceState(saved).destroy();
		Intent fromRecents = new Intent(mActivity, DRUMainFragmentActivity.class).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		mController = Robolectric.buildActivity(DRUMainFragmentActivity.class, fromRecents).setup(saved);
		mActivity = mController.get();
		// Even though the saved state came from an unlocked screen, the restored screen asks for
		// the PIN.
		pinScreen(JSAPinEntryWidget.PinEntryMode.ENTRY, DRUPinFragmentActivity.REQUEST_CODE_CONFIRM_PIN);
	}

	private static AlertDialog dialogOf(DRUPinFragmentActivity pinScreen) {
		// The help and reset dialogs on the PIN screen are support DialogFragments tagged
		// "dialog".
		return (AlertDialog) ((DialogFragment) pinScreen.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	private static void tapLink(Activity pinScreen) {
		TextView link = (TextView) pinScreen.findViewById(R.id.forget_pin_textview);
		Spanned text = (Spanned) link.getText();
		// The forget-PIN text holds a clickable span; calling its onClick directly avoids
		// hit-testing a touch on the text, and index 0 throws if there is no span.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void forgottenPinHelpAndReset() {
		startMainScreen();
		shadowOf(mActivity).clickMenuItem(R.id.pin_menu);
		DRUPinFragmentActivity creation = pinScreen(JSAPinEntryWidget.PinEntryMode.CREATION, 666);
		tapLink(creation);
		// On the creation screen, the link only shows the forget-PIN help text.
		assertEquals(creation.getString(R.string.if_you_forget_your_pin),
				((TextView) dialogOf(creation).findViewById(R.id.textview)).getText().toString());

		mModel.setCookie("bb_userid=42");
		mModel.setUserPin("1234");
		mModel.setUserPinTimeOut(60000L);
		// This ENTRY-mode screen is built directly instead of being requested by the main screen,
		// so no returnFrom follows.
		DRUPinFragmentActivity entry = Robolectric.buildActivity(DRUPinFragmentActivity.class,
				new Intent(mActivity, DRUPinFragmentActivity.class).putExtra(DRUPinFragmentActivity.EXTRA_PIN_MODE, "ENTRY")).setup().get();
		tapLink(entry);
		// Confirming the reset finishes the screen, clears the PIN, time-out and history, and
		// shows the reset toast.
		dialogOf(entry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(entry.isFinishing());
		assertNull(mModel.getUserPin());
		assertEquals(0L, mModel.getUserPinTimeOut());
		assertEquals(entry.getString(R.string.app_has_been_reset), ShadowToast.getTextOfLatestToast());
		assertTrue(mModel.getHistory().isEmpty());
	}

	private void touch() {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN inside the window counts as user activity for the countdown.
		mActivity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
	}

	@Test
	public void aTouchRestartsTheCountdownAndItsEndOrTheScreenGoingOffAsksForThePin() {
		mModel.setUserPinTimeOut(60000L);
		unlockStartedMainScreen();

		// Forty seconds, a touch, then forty more make 80 seconds with no PIN screen, so the touch
		// restarted the 60-second countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		touch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

		// Twenty more seconds reach 60 seconds after the touch, so the PIN is asked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		enter(JSAPinEntryWidget.PinEntryMode.ENTRY, DRUPinFragmentActivity.REQUEST_CODE_CONFIRM_PIN, "1234");

		// Right after unlocking, the screen going off asks for the PIN at once, with no time-out
		// needed.
		mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		pinScreen(JSAPinEntryWidget.PinEntryMode.ENTRY, DRUPinFragmentActivity.REQUEST_CODE_CONFIRM_PIN);
	}

	@Test
	public void pinResultsAreHandledByRequestCodeAndModeOnly() {
		unlockStartedMainScreen();
		Intent creation = new Intent().putExtra(DRUPinFragmentActivity.EXTRA_PIN_MODE, "CREATION");

		// a failure outside creation starts nothing
		shadowOf(mActivity).callOnActivityResult(668, DRUPinFragmentActivity.RESULT_CODE_FAILED, creation);
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

		// an entered PIN must say its mode, and removal needs the entry mode
		assertRejected(666, new Intent());
		assertRejected(667, creation);
		assertEquals("1234", mModel.getUserPin());
	}

	private void assertRejected(int requestCode, Intent result) {
		try {
			// Only IllegalArgumentException counts as rejection; a normal return fails with
			// "accepted", and any other exception propagates and fails the test.
			shadowOf(mActivity).callOnActivityResult(requestCode, Activity.RESULT_OK, result);
			throw new AssertionError("accepted");
		} catch (IllegalArgumentException e) {
			// rejected
		}
	}
}
