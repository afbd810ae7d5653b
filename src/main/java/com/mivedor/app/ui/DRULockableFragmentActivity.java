package com.mivedor.app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mivedor.app.R;
import com.mivedor.app.core.DRUApplication;
import com.mivedor.app.core.DRUApplicationModel;
import com.mivedor.app.core.DRUConstants;
import com.mivedor.app.ui.web.DRUWebPage;
import com.mivedor.app.widget.DRUTextDialog;
import com.mivedor.app.widget.DRUTouchInterceptingViewGroup;

import java.io.Serializable;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.JSAPinEntryWidget;
import nz.co.meldavia.android.widget.dialog.JSADialog;

/**
@class DRULockableFragmentActivity
@desc Abstract class that forces the user to pass in PIN information if they have
enabled PIN for their login. 
*/
public abstract class DRULockableFragmentActivity extends JSASherlockFragmentActivity implements JSADialog.DialogFragmentEventListener, JSAOnEventListener<JSAPropertyChangeEvent>
{
	/**
	 * The bypass pin setting to indicate that we do not require the pin during
	 * the resume life cycle of this activity
	 */
	protected boolean mBypassPin=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(
		R.anim.slide_in_right, R.anim.slide_out_left); 
		
		ViewGroup vgRoot = ((ViewGroup)this.getWindow().getDecorView());
		vgRoot.addView(new DRUTouchInterceptingViewGroup(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// only a configuration change, such as a rotation, passes the PIN on to the new instance
		outState.putBoolean("state_bypass_pin", getChangingConfigurations() != 0);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		mBypassPin = savedInstanceState.getBoolean("state_bypass_pin");
	}	
	
	@Override
	protected void onResume() 
	{
		if(DRUApplication.isDebugging())
			JSALogUtil.currentMethod(getClass());
		
		super.onResume();

		boolean isLaunchedFromHistory = getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0;
		boolean isResumedFromBackground = DRUApplication.getApplicationModel().isLastResumedActivity(this);
		boolean hasPin = DRUApplication.getApplicationModel().userHasPin();
		boolean requirePin = hasPin && (isLaunchedFromHistory || isResumedFromBackground);
		
		if(mBypassPin == false && requirePin)
		{
			showPin();
		}
		
		DRUApplication.getApplicationModel().setLastResumedActivity(this);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		DRUApplication.getApplicationModel().registerListener(this);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		DRUApplication.getApplicationModel().unregisterListener(this);
		mBypassPin = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(JSAArrayUtil.contains(DRUPinFragmentActivity.PIN_REQUEST_CODES, requestCode) == false)
		{
			// not for us, leave it for the super class
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			// set once the request has been handled
			boolean isRequestAllowed=false;
			
			if(resultCode == RESULT_CANCELED)
			{
				// always allow this regardless of the current pin setting
				isRequestAllowed = true;
			}
			else if (resultCode == DRUPinFragmentActivity.RESULT_CODE_FAILED)
			{
				// a failed confirmation is handled by treating it the same as a cancelled request
				isRequestAllowed=true;
				
				// if the confirmation failed while creating a new pin, present the create pin screen again
				if(requestCode == REQUEST_CODE_CREATE_NEW_PIN)
					DRUPinFragmentActivity.startActivityForResult(this, REQUEST_CODE_CREATE_NEW_PIN, JSAPinEntryWidget.PinEntryMode.CREATION, false);
			}
			else
			{
				// a pin has been entered, so check the mode that should've been passed back
				JSAPinEntryWidget.PinEntryMode mode=null;
				if(data != null && data.hasExtra(DRUPinFragmentActivity.EXTRA_PIN_MODE))
				{
					mode = JSAPinEntryWidget.PinEntryMode.valueOf(data.getStringExtra(DRUPinFragmentActivity.EXTRA_PIN_MODE));
				}
				
				if(mode == null)
				{
					// the user has passed back an unknown result when this should never happen
					// therefore it's appropriate to show an illegal argument exception to warn us of this
					throw new IllegalArgumentException();
				}
				else
				{
					switch(requestCode)
					{
						case REQUEST_CODE_CREATE_NEW_PIN: 
						{
							// a newly created pin has to be confirmed next
							isRequestAllowed = true;
							if(mode == JSAPinEntryWidget.PinEntryMode.CREATION)
								DRUPinFragmentActivity.startActivityForResult(this, REQUEST_CODE_CREATE_NEW_PIN, JSAPinEntryWidget.PinEntryMode.CONFIRM);
							else if(mode != JSAPinEntryWidget.PinEntryMode.CONFIRM)
								// otherwise, if this isn't a confirm - modification has failed
								// which is an illegal argument as we should never come to this
								// condition
								throw new IllegalArgumentException();
							break;
						}
						case REQUEST_CODE_ENTER_PIN_DURING_CHANGE:
						{
							isRequestAllowed = true;
							if(mode == JSAPinEntryWidget.PinEntryMode.ENTRY)
								DRUPinFragmentActivity.startActivityForResult(this, REQUEST_CODE_CREATE_NEW_PIN, JSAPinEntryWidget.PinEntryMode.CREATION);
							else if(mode != JSAPinEntryWidget.PinEntryMode.CREATION)
								throw new IllegalArgumentException("unexpected pin entry mode for change pin request");
							break;							
						}
						case REQUEST_CODE_ENTER_PIN_TO_DISABLE:
						{
							// for requests of this type, we must ensure that we've actually entered
							// the pin. therefore we'll perform the removal of the pin only if the
							// mode is entry
							if(mode != JSAPinEntryWidget.PinEntryMode.ENTRY)
								throw new IllegalArgumentException("remove pin request should always have pin entry mode");
							
							// clear the current pin
							DRUApplication.getApplicationModel().setUserPin(null);
							
							// turn off the time-out and its ticking as we no longer have a pin
							DRUApplication.getApplicationModel().setUserPinTimeOut(0);
							isRequestAllowed = true;
							break;
						}	
						case REQUEST_CODE_ENTER_PIN_DURING_LOOKUP:
						{
							isRequestAllowed = true;
							break;
						}
						case REQUEST_CODE_ENTER_PIN_TO_UPDATE_TIMEOUT:
						{
							// for requests of this type, we must ensure that we've actually entered
							// the pin before the time out can be changed
							if(mode != JSAPinEntryWidget.PinEntryMode.ENTRY)
								throw new IllegalArgumentException("remove pin request should always have pin entry mode");
							
							// let the user choose a new pin time out
							showPinTimeOutChoiceDialog();
				
							isRequestAllowed = true;
							break;
						}						
					}
				}
			}
			
			// perform post processing
			if(isRequestAllowed)
				// the request has been allowed either by entering the appropriate pin or the appropriate mode
				mBypassPin = true;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		boolean isLoggedIn = DRUApplication.getApplicationModel().isLoggedIn();
		boolean hasPin = DRUApplication.getApplicationModel().userHasPin();

		if(menu.findItem(R.id.login_menu) != null)
			menu.findItem(R.id.login_menu).setTitle(isLoggedIn ? R.string.sign_out : R.string.sign_in);
		if(menu.findItem(R.id.register_menu) != null)
			menu.findItem(R.id.register_menu).setVisible(!isLoggedIn);
		
		if(menu.findItem(R.id.pin_menu) != null)
			menu.findItem(R.id.pin_menu).setTitle(hasPin ? R.string.change_pin : R.string.enable_pin);
		if(menu.findItem(R.id.pin_timeout_menu) != null)
			menu.findItem(R.id.pin_timeout_menu).setVisible(hasPin);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean testing = DRUApplication.isDev();
		if (item.getItemId() == R.id.login_menu)
		{
			boolean isLoggedIn = DRUApplication.getApplicationModel().isLoggedIn();
			if (isLoggedIn == false)
			{
				if(DRUApplication.isDebugging())
					Log.i("DRU", "Logging in\u2026");
		
				goWeb(new DRUWebPage(0, testing ? R.string.login_url_dev : R.string.login_url, 0));
				
				supportInvalidateOptionsMenu();
			}
			else
			{
				DRUTextDialog.DialogFragment d = DRUTextDialog.DialogFragment.create(getString(R.string.sign_out), getString(R.string.are_you_sure_you_wish_to_sign_out_), new JSADialog.DecisionDialogConfigurator(getString(android.R.string.ok), getString(android.R.string.cancel)));
				d.setId(LOGOUT_DIALOG);
				d.show(this);
				mBypassPin = true;
			}
		
		}
		else if (item.getItemId() == R.id.register_menu)
		{
			if(DRUApplication.isDebugging())
				Log.i("DRU", "Registering\u2026");
			
			goWeb(new DRUWebPage(0, testing ? R.string.registration_url_dev : R.string.registration_url, 0));
		}
		else if (item.getItemId() == R.id.feedback_menu)
		{
			if(DRUApplication.isDebugging())
				Log.i("DRU", "Feedback\u2026");
			
			goWeb(new DRUWebPage(0, testing ? R.string.feedback_url_dev : R.string.feedback_url, 0));
		}
		else if (item.getItemId() == R.id.privacy_menu)
		{
			DRUWebPage w = new DRUWebPage(DRUConstants.URL_PRIVACY_POLICY);
			goWeb(w);
		}
		else if (item.getItemId() == R.id.clear_menu)
		{
			// delete all the stored history records
			DRUApplication.getApplicationModel().clearHistory();
		}
		else if (item.getItemId() == android.R.id.home)
		{
			this.finish();
		}
		else if (item.getItemId() == R.id.pin_menu)
		{
			boolean hasPin = DRUApplication.getApplicationModel().userHasPin();
			if(hasPin == false)
			{
				DRUPinFragmentActivity.startActivityForResult(this, REQUEST_CODE_CREATE_NEW_PIN, JSAPinEntryWidget.PinEntryMode.CREATION);
			}
			else
			{
				showPinActionChoiceDialog();
			}
		}
		else if (item.getItemId() == R.id.pin_timeout_menu)
		{
			boolean hasPin = DRUApplication.getApplicationModel().userHasPin();
			if(hasPin == true)
			{
				DRUPinFragmentActivity.startActivityForResult(this, REQUEST_CODE_ENTER_PIN_TO_UPDATE_TIMEOUT, JSAPinEntryWidget.PinEntryMode.ENTRY);
			}
		}
		return super.onOptionsItemSelected(item);
	}

//
// pin timeout dialog system
//

	protected static final int PIN_TIMEOUT_CHOICE_DIALOG = 3;
	
	private static final int REQUEST_CODE_ENTER_PIN_TO_UPDATE_TIMEOUT = DRUPinFragmentActivity.REQUEST_CODE_CHANGE_PIN_TIME_OUT;

	
	private void showPinTimeOutChoiceDialog()
	{
		removeDialog(PIN_TIMEOUT_CHOICE_DIALOG);
		showDialog(PIN_TIMEOUT_CHOICE_DIALOG);
	}
	
	protected static final int PIN_ACTION_CHOICE_DIALOG = 2;
	protected static final int LOGOUT_DIALOG = 1;
	
	private static final int REQUEST_CODE_CREATE_NEW_PIN = DRUPinFragmentActivity.REQUEST_CODE_CREATE_PIN;
	private static final int REQUEST_CODE_ENTER_PIN_TO_DISABLE = DRUPinFragmentActivity.REQUEST_CODE_REMOVE_PIN;
	private static final int REQUEST_CODE_ENTER_PIN_DURING_CHANGE = DRUPinFragmentActivity.REQUEST_CODE_CHANGE_PIN;
	private static final int REQUEST_CODE_ENTER_PIN_DURING_LOOKUP = DRUPinFragmentActivity.REQUEST_CODE_CONFIRM_PIN;
	
	private void showPinActionChoiceDialog()
	{
		showDialog(PIN_ACTION_CHOICE_DIALOG);
	}
	
	private Dialog mActiveDialog;
	@SuppressWarnings("deprecation")
	@SuppressLint({"InlinedApi", "NewApi"})
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		android.app.AlertDialog.Builder b;
		if(JSADeviceUtil.isHoneycomb())
		{
			b = new android.app.AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}
		else
		{
			b = new android.app.AlertDialog.Builder(this);
		}
		switch(id)
		{
			case PIN_ACTION_CHOICE_DIALOG:
			{
				b.setTitle(R.string.please_choose)
					.setMessage(R.string.i_would_like_to)
				.setPositiveButton(R.string.change_my_pin, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// simply request a pin - ask the user for the current pin
							// passing in a change pin request code, then handle it in the
							// due course of the on activity result
							DRUPinFragmentActivity.startActivityForResult(DRULockableFragmentActivity.this, REQUEST_CODE_ENTER_PIN_DURING_CHANGE, JSAPinEntryWidget.PinEntryMode.ENTRY);
						}
					});
	 			b.setNeutralButton(R.string.remove_my_pin, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
	 					// simply request a pin - ask the user for the current pin
						// passing in a removal pin request code, then handle it in the
						// due course of the on activity result
						DRUPinFragmentActivity.startActivityForResult(DRULockableFragmentActivity.this, REQUEST_CODE_ENTER_PIN_TO_DISABLE, JSAPinEntryWidget.PinEntryMode.ENTRY);
					}
	 			});
				b.setNegativeButton(R.string.go_back, null);
				mActiveDialog = b.create();
				return mActiveDialog;
			}
			case PIN_TIMEOUT_CHOICE_DIALOG:
			{
				String value = Long.toString(DRUApplication.getApplicationModel().getUserPinTimeOut());
				final String[] internalValues = getResources().getStringArray(R.array.pin_time_out_entry_values);
				final int selectedIndex = JSAArrayUtil.indexOf(value,internalValues);
				b.setTitle(R.string.set_time_out)
				.setNegativeButton(R.string.go_back, null)
				.setSingleChoiceItems(R.array.pin_time_out_entries, selectedIndex, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if(selectedIndex != which)
						{
							long newTimeOut = Long.parseLong(internalValues[which]);
							DRUApplication.getApplicationModel().setUserPinTimeOut(newTimeOut);
							DRULockableFragmentActivity.this.dismissDialog(PIN_TIMEOUT_CHOICE_DIALOG);
						}
					}
		
				}
				);
				mActiveDialog = b.create();
				return mActiveDialog;
			}
		}
		return super.onCreateDialog(id);
	}	
	
	@Override
	public void onDialogEvent(int id, Serializable data, JSADialog.DialogEvent event) 
	{
		switch(id)
		{
			case LOGOUT_DIALOG:
			{
				if(event.getType().equals(JSADialog.DialogEvent.EVENT_OK))
				{
					if(DRUApplication.isDebugging())
						Log.i("DRU", "Logging out\u2026");
					DRUApplication.getApplicationModel().signOut();
					supportInvalidateOptionsMenu();
					mBypassPin = true;
				}
			}
		}
	}
	
	private void showPin()
	{
		DRUPinFragmentActivity.startActivityForResult(this, REQUEST_CODE_ENTER_PIN_DURING_LOOKUP, JSAPinEntryWidget.PinEntryMode.ENTRY);
		mBypassPin = false;
	}
	
	@Override
	public void onEvent(JSAPropertyChangeEvent item) 
	{
		if(item.equals(DRUApplicationModel.EVENT_USER_CHANGED))
		{
			supportInvalidateOptionsMenu();
		}
		if(item.equals(DRUApplicationModel.EVENT_USER_PIN_TIME_OUT))
		{
			showPin();
		}
	}
	
//
// launches
//
	protected abstract void goWeb(DRUWebPage webPage);
}
