/*
 * Sets up an ActionBarSherlock action bar in one static call. It sets the home, home-up, logo and
 * title display flags, installs an optional logo, then inflates R.layout.custom_actionbar as the
 * custom view. Before installing that view it computes an overflow flag from the platform level
 * and, when the flag is true, pads the logo's right side.
 */
package com.mivedor.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewConfiguration;

import com.actionbarsherlock.app.ActionBar;
import com.mivedor.app.R;

import nz.co.meldavia.android.util.JSADeviceUtil;

// ---------------------------------------------------------------------------------------------

public class DRUActionBarUtil {

// ---------------------------------------------------------------------------------------------

	@SuppressLint("NewApi")
	public static void initialiseActionBar(Activity context, ActionBar actionBar, boolean home, boolean homeUp, boolean showLogo, boolean showTitle, int logoResId) {

		actionBar.setDisplayShowHomeEnabled(home);
		actionBar.setHomeButtonEnabled(homeUp);

		actionBar.setDisplayUseLogoEnabled(showLogo);

		actionBar.setDisplayShowTitleEnabled(showTitle);

		actionBar.setDisplayShowCustomEnabled(true);
		// A logoResId of 0 or below leaves the action bar's current logo unchanged.
		if (logoResId > 0) {
			actionBar.setLogo(logoResId);
		}

		final View v = context.getLayoutInflater().inflate(R.layout.custom_actionbar, null);

		// The flag stays true below Honeycomb and is false on Honeycomb before ICS. On ICS and
		// above it follows whether the device reports a permanent menu key.
		boolean hasOverflowMenu = true;
		if (JSADeviceUtil.isHoneycomb()) {
			if (JSADeviceUtil.isIceCreamSandwich()) {
				// ICS and above returns true if it has a permanent menu key
				hasOverflowMenu = ViewConfiguration.get(context).hasPermanentMenuKey();
			} else {
				hasOverflowMenu = false;
			}
		}

		if (hasOverflowMenu) {
			final View logo = v.findViewById(R.id.logo);
			// The right padding equals the minimum action button width, which reserves that much
			// room beside the logo.
			logo.setPadding(0, 0, context.getResources().getDimensionPixelSize(R.dimen.abs__action_button_min_width), 0);
		}
		
		actionBar.setCustomView(v);

	}

// ---------------------------------------------------------------------------------------------

}
