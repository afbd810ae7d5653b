/*
 * Hosts the main screen and sends page requests, from the main fragment or from incoming view
 * intents, either to a separate web screen or to a no-network dialog. On a fresh start for a user
 * who has a PIN, it sets the inherited mBypassPin flag and opens the PIN screen in entry mode. It
 * sets the same flag again while the no-network dialog is up and clears it when that dialog
 * reports any event.
 */
package com.mivedor.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.mivedor.app.R;
import com.mivedor.app.core.DRUApplication;
import com.mivedor.app.ui.main.DRUMainFragment;
import com.mivedor.app.ui.web.DRUWebPage;
import com.mivedor.app.util.DRUActionBarUtil;
import com.mivedor.app.widget.DRUTextDialog;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;
import nz.co.meldavia.android.widget.JSAPinEntryWidget;
import nz.co.meldavia.android.widget.dialog.JSADialog;

public class DRUMainFragmentActivity extends DRULockableFragmentActivity implements DRUMainFragment.FragmentListener {

    // Dialogs
    private static final int NO_NETWORK_DIALOG = 2;

    // Lifecycle

    public static Intent startActivity(Activity activity) {
        final Intent intent = new Intent(activity, DRUMainFragmentActivity.class);
        activity.startActivity(intent);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        DRUActionBarUtil.initialiseActionBar(this, getSupportActionBar(), true, true, true, false, R.drawable.fake_out_icon);
        boolean hasPin = DRUApplication.getApplicationModel().userHasPin();

        // The PIN check runs only on a fresh creation; when savedInstanceState is non-null, as
        // after a rotation, the screen is recreated without asking again.
        if(hasPin && savedInstanceState == null) {

            mBypassPin = true;
            DRUPinFragmentActivity.startActivityForResult(this, DRUPinFragmentActivity.REQUEST_CODE_CONFIRM_PIN, JSAPinEntryWidget.PinEntryMode.ENTRY);

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DRUApplication.isDebugging()) JSALogUtil.currentMethod();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // DRUMainFragment.FragmentListener

    @Override
    public void goWeb(DRUWebPage webPage) {

        // Mednotes pages can be opened without a network connection
        final boolean isMednotes          = (webPage.iconResId == R.drawable.mednotes);
        final boolean isNetworkConnected  = JSANetworkUtil.isNetworkConnected(getApplicationContext());

        // Only a non-mednotes page with no connection lands here; the dialog uses id
        // NO_NETWORK_DIALOG so onDialogEvent can clear the flag again.
        if(!isMednotes && !isNetworkConnected) {

            if(!isNetworkConnected) {

                DRUTextDialog.DialogFragment df = DRUTextDialog.DialogFragment.create(getApplicationContext(),
                        R.string.network_not_detected,
                        R.string.please_check_your_network_connection_,
                        new JSADialog.DefaultDialogConfigurator(getString(android.R.string.ok)));

                df.setId(NO_NETWORK_DIALOG);
                df.show(this);
                mBypassPin = true;

            }

        }
        else {

            // Every other case, including a mednotes page while offline, opens a new web screen
            // for the page.
            DRUWebFragmentActivity.startActivity(this, webPage);

        }

    }

    @Override
    protected void onNewIntent (Intent intent) {

        super.onNewIntent(intent);

        // A view intent delivered to the running screen becomes a page whose two constructor
        // arguments are both the intent's data string, then goes through goWeb, so the same
        // network rule applies.
        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            String drugName = intent.getDataString();
            if (DRUApplication.isDebugging()) Log.i("DRU", intent.getDataString());
            DRUWebPage webPage = new DRUWebPage(drugName, drugName);
            goWeb(webPage);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // JSADialog.DialogFragmentEventListener

    @Override
    public void onDialogEvent(int dialogId, Serializable dialogData, JSADialog.DialogEvent dialogEvent) {

        // Allow super to handle the event
        super.onDialogEvent(dialogId, dialogData, dialogEvent);

        // Handle own dialogs
        switch (dialogId) {

            // Any event from the no-network dialog, whichever button was used, clears the flag
            // that was set when it was shown.
            case NO_NETWORK_DIALOG :
                mBypassPin = false;
                break;

            default :
                break;

        }

    }

}
