package nz.co.meldavia.android.sherlock.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import nz.co.meldavia.android.app.JSAApplication;

/**
 * Base of the app's activities: reports each creation to the {@link JSAApplication}.
 */
public abstract class JSASherlockFragmentActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSAApplication.Trojan.registerActivityCreation((JSAApplication) getApplication(), this, getIntent());
	}
}
