/*
 * Runs a full-screen PIN step in one of the JSAPinEntryWidget.PinEntryMode modes and reports the
 * outcome to the caller as an activity result. Callers launch it through startActivityForResult,
 * which stores the mode name and the request code as extras; onCreate reads both back, adds the
 * PIN fragment and presets a cancelled result. The fragment then calls back with success, failure
 * or a request for one of two help dialogs, and these finish the screen with OK, the failure code
 * or the preset cancel. Back is refused only for the confirm-on-entry case.
 */
package com.mivedor.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.mivedor.app.R;
import com.mivedor.app.core.DRUApplication;
import com.mivedor.app.ui.pin.DRUPinFragment;
import com.mivedor.app.util.DRUActionBarUtil;
import com.mivedor.app.widget.DRUTextDialog;

import java.io.Serializable;

import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.widget.JSAPinEntryWidget;
import nz.co.meldavia.android.widget.dialog.JSADialog;

public class DRUPinFragmentActivity extends JSASherlockFragmentActivity implements DRUPinFragment.FragmentListener, JSADialog.DialogFragmentEventListener {

    // Dialogs
    private static final int FORGOTTEN_PIN_DIALOG        = 1235;
    private static final int WHAT_IF_PIN_FORGOTTEN_DIALOG = 1234;

    // Constants
    public static final String EXTRA_REQUEST_CODE = "extra_request_code";
    public static final String EXTRA_PIN_MODE = "extra_pin_mode";
    public static final int REQUEST_CODE_CREATE_PIN = 666;
    public static final int REQUEST_CODE_CHANGE_PIN = 668;
    public static final int REQUEST_CODE_CHANGE_PIN_TIME_OUT = 670;
    public static final int REQUEST_CODE_CONFIRM_PIN = 669;
    public static final int REQUEST_CODE_REMOVE_PIN = 667;
    /**
     * Groups all five PIN request codes in one array.
     */
    public static final int[] PIN_REQUEST_CODES = { REQUEST_CODE_CREATE_PIN,
                                                    REQUEST_CODE_REMOVE_PIN,
                                                    REQUEST_CODE_CHANGE_PIN,
                                                    REQUEST_CODE_CONFIRM_PIN,
                                                    REQUEST_CODE_CHANGE_PIN_TIME_OUT };
    /**
     * Value 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell a failed
     * confirmation apart from a cancel.
     */
    public static final int RESULT_CODE_FAILED = 2;

    // State
    private JSAPinEntryWidget.PinEntryMode  mMode;
    private   DRUPinFragment               mPinFragment;
    private   int                          mRequestCode;

    // Lifecycle

    public static Intent startActivityForResult(Activity activity, int requestCode,
                                                JSAPinEntryWidget.PinEntryMode mode) {
        return startActivityForResult(activity, requestCode, mode, true);
    }

    public static Intent startActivityForResult(Activity activity, int requestCode,
                                                JSAPinEntryWidget.PinEntryMode mode, boolean animate) {

        final Intent intent = new Intent(activity, DRUPinFragmentActivity.class);
        // The mode travels in string form and onCreate rebuilds it with valueOf, so the string
        // must match a constant name or creation throws.
        intent.putExtra(EXTRA_PIN_MODE, mode.toString());
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        activity.startActivityForResult(intent, requestCode);

        // With animate false, passing 0 and 0 turns the transition animation off.
        if(animate) activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        else        activity.overridePendingTransition(0, 0);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mMode = (getIntent() != null && getIntent().hasExtra(EXTRA_PIN_MODE)) ?
                JSAPinEntryWidget.PinEntryMode.valueOf(getIntent().getStringExtra(EXTRA_PIN_MODE)) : null;

        // A missing mode extra leaves mMode null and stops creation here, while a missing request
        // code only falls back to -1.
        if (mMode == null) throw new IllegalArgumentException("pin entry mode required");

        mRequestCode = (getIntent() != null && getIntent().hasExtra(EXTRA_REQUEST_CODE)) ?
                getIntent().getIntExtra(EXTRA_REQUEST_CODE, -1) : -1;

        // The fragment is added only on first creation; after a restore the fragment manager has
        // already re-added it, so it is looked up by its container instead of being added twice.
        if (savedInstanceState == null) {
            mPinFragment = DRUPinFragment.newInstance(mMode);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mPinFragment).commit();
        }
        else {
            mPinFragment = (DRUPinFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        DRUActionBarUtil.initialiseActionBar(this, getSupportActionBar(), false, false, true, false, 0);
        // Presets a cancelled result, so any finish that does not go through onPinActionSuccess,
        // or through onPinActionFailed in confirm mode, reports RESULT_CANCELED with the launching
        // intent.
        setResult(Activity.RESULT_CANCELED, getIntent());
        DRUApplication.stopTicking();  // stop ticking
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Navigation

    @Override
    public void onBackPressed () {

        // Back is ignored while confirming the pin on entry
        if(mMode != JSAPinEntryWidget.PinEntryMode.ENTRY || mRequestCode != REQUEST_CODE_CONFIRM_PIN) {

            // Any other mode or request code can back out: the user is told the action was
            // cancelled, the preset RESULT_CANCELED stands, and the slide reverses the launch
            // animation.
            Toast.makeText(getApplicationContext(), R.string.action_cancelled, Toast.LENGTH_LONG).show();

            finish();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            DRUApplication.notifyAlive();

        }

    }

    // Fragment

    @Override
    public void onPinActionSuccess(String pin) {

        setResult(Activity.RESULT_OK, getIntent());
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        DRUApplication.notifyAlive();

    }

    @Override
    public void onPinActionFailed() {

        // Only confirm mode reports the failure code; in other modes the screen finishes with the
        // preset RESULT_CANCELED and shows no toast.
        if(mMode == JSAPinEntryWidget.PinEntryMode.CONFIRM) {
            Toast.makeText(getApplicationContext(), R.string.pin_confirmation_failed, Toast.LENGTH_LONG).show();
            setResult(RESULT_CODE_FAILED, getIntent());
        }

        finish();
        DRUApplication.notifyAlive();

    }

    @Override
    public void onShowWhatIfPinForgotten() {

        DRUTextDialog.DialogFragment df = DRUTextDialog.DialogFragment.create(getApplicationContext(), R.string.info, R.string.if_you_forget_your_pin,
                new JSADialog.DefaultDialogConfigurator(getString(android.R.string.ok)));
        df.setId(WHAT_IF_PIN_FORGOTTEN_DIALOG);
        df.show(this);

    }

    @Override
    public void onShowPinForgotten() {

        DRUTextDialog.DialogFragment df = DRUTextDialog.DialogFragment.create(getApplicationContext(), R.string.info, R.string.help_i_forgot_my_pin,
                new JSADialog.DecisionDialogConfigurator(getString(R.string.reset_app), getString(R.string.dismiss)));
        df.setId(FORGOTTEN_PIN_DIALOG);

        df.show(this);

    }

    // JSADialog.DialogFragmentEventListener

    @Override
    public void onDialogEvent(int id, Serializable extra, JSADialog.DialogEvent event) {

        switch (id) {

            case FORGOTTEN_PIN_DIALOG :
                // An OK event from the forgotten-PIN decision dialog resets the application model
                // and closes the screen with the preset cancelled result; any other event, and
                // every event from the what-if dialog, does nothing here.
                if(event.getType().equals(JSADialog.DialogEvent.EVENT_OK)) {
                    DRUApplication.getApplicationModel().resetApp();
                    DRUApplication.stopTicking(); // stop ticking
                    finish();

                }
                break;

            default :
                break;

        }

    }
}
