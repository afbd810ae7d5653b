/*
 * Shows one web page inside a DRUWebFragment declared in the layout, taking the page from the
 * serializable extra that startActivity attaches. Later page requests through goWeb reload that
 * same fragment rather than opening another screen, and the fragment gets the first chance to
 * handle back. When the fragment asks for the offline dialog, a no-network dialog is added and the
 * inherited mBypassPin flag is set; the dialog's event then clears the flag and closes the screen.
 */
package com.mivedor.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.mivedor.app.R;
import com.mivedor.app.core.DRUApplication;
import com.mivedor.app.core.DRUConstants;
import com.mivedor.app.ui.web.DRUWebFragment;
import com.mivedor.app.ui.web.DRUWebPage;
import com.mivedor.app.util.DRUActionBarUtil;
import com.mivedor.app.widget.DRUTextDialog;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog;

public class DRUWebFragmentActivity extends DRULockableFragmentActivity implements DRUWebFragment.FragmentListener, JSADialog.DialogFragmentEventListener {

    // Constants
    private static final String WEB_PAGE                    = "WEB_PAGE";
    private static final int    NO_NETWORK_DIALOG           = 2;
    private static final String NO_NETWORK_DIALOG_TAG       = "NO_NETWORK_DIALOG_TAG";
    // State
    private DRUWebFragment fragment;

    // Lifecycle

    public static Intent startActivity(Activity activity, DRUWebPage webPage) {

        final Intent intent = new Intent(activity, DRUWebFragmentActivity.class);
        intent.putExtra(WEB_PAGE, webPage);
        activity.startActivity(intent);
        return intent;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_layout);
        // The fragment comes from the inflated layout, so this lookup needs setContentView to have
        // run first; the fragment is never created here.
        fragment = (DRUWebFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.setWebPage((DRUWebPage) getIntent().getSerializableExtra(WEB_PAGE));
        DRUActionBarUtil.initialiseActionBar(this, getSupportActionBar(), true, true, true, false, R.drawable.out_icon);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean isPrivacyPolicy = false;

        if(fragment != null && fragment.getWebPage() != null && fragment.getWebPage().url != null) {
            // The privacy menu item is hidden only while the current page is the privacy policy
            // URL; a missing fragment, page or URL leaves it visible.
            isPrivacyPolicy = fragment.getWebPage().url.equals(DRUConstants.URL_PRIVACY_POLICY);
        }

        if(menu.findItem(R.id.privacy_menu) != null) {
            menu.findItem(R.id.privacy_menu).setVisible(!isPrivacyPolicy);
        }

        return super.onPrepareOptionsMenu(menu);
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

    @Override
    public void onBackPressed() {
        // The fragment sees back first, and only when it reports the press as unconsumed does the
        // screen close, with the slide reversed.
        boolean consumed = fragment.onActivityBackPressed();
        if(!consumed) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void goWeb(DRUWebPage page) {
        // Replaces the page in the existing fragment, with no network check in this method.
        fragment.setWebPage(page);
    }

    @Override
    public void onDialogEvent(int dialogId, Serializable dialogData, JSADialog.DialogEvent dialogEvent) {

        super.onDialogEvent(dialogId, dialogData, dialogEvent);

        // An ok from the sign-out dialog, or any event from the no-network dialog, clears the flag
        // and closes this screen.
        if(dialogId == LOGOUT_DIALOG && dialogEvent.getType().equals(JSADialog.DialogEvent.EVENT_OK)) {
            mBypassPin = false;
            finish();
        }
        else if (dialogId == NO_NETWORK_DIALOG) {
            mBypassPin = false;
            finish();
        }

    }

    @Override
    public void showOfflineDialog() {
        DRUTextDialog.DialogFragment df = DRUTextDialog.DialogFragment.create(getApplicationContext(),
                R.string.network_not_detected,
                R.string.please_check_your_network_connection_,
                new JSADialog.DefaultDialogConfigurator(getString(android.R.string.ok)));

        df.setId(NO_NETWORK_DIALOG);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Adding the dialog through a transaction committed with commitAllowingStateLoss lets it
        // be shown even after the activity state has been saved, at the cost that the add can be
        // lost if the activity is then recreated.
        ft.add(df, NO_NETWORK_DIALOG_TAG);
        ft.commitAllowingStateLoss();
        mBypassPin = true;
    }
}
