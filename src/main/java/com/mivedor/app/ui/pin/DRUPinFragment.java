/*
 * Shows a PIN screen whose mode (creation, confirm or entry) travels in the fragment arguments set
 * by newInstance. onActivityCreated reads the mode, binds the views and registers this fragment as
 * the widget's PinListener, and onStart then fills in the prompt and the help link through
 * updateView. The widget callbacks keep PINs in the application model: a created PIN goes to the
 * temporary slot and a confirmed PIN to the user PIN. validatePin checks entries against one of
 * those two slots. Outcomes go to the hosting activity when it implements FragmentListener.
 */
package com.mivedor.app.ui.pin;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.mivedor.app.R;
import com.mivedor.app.core.DRUApplication;

import nz.co.meldavia.android.util.JSALinkifyUtil;
import nz.co.meldavia.android.util.JSALinkifyUtil.OnLinkClickListener;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.JSAPinEntryWidget;
import nz.co.meldavia.android.widget.JSAPinEntryWidget.PinEntryMode;
import nz.co.meldavia.android.widget.JSAPinEntryWidget.PinListener;

public class DRUPinFragment extends SherlockFragment implements PinListener {
	
	// Interface
	public static interface FragmentListener {
		/**
		 * Receives the PIN after creation, confirmation or entry succeeds; all three paths go
		 * through onPinEntryFinished.
		 */
		public void onPinActionSuccess(String pin);
		/**
		 * Called only from onPinConfirmFailed, and only in CONFIRM mode.
		 */
		public void onPinActionFailed();
		public void onShowPinForgotten();
		public void onShowWhatIfPinForgotten();
	}
	
	// Views
	private TextView mForgetPinTextView;
	private TextView mMessageTextView;
	private JSAPinEntryWidget mPinEntryWidget;
	
	// Variables
	private PinEntryMode mMode;
	
	// Listener
	private FragmentListener mFragmentListener;
	
	// States
	private boolean mViewInitialised;
	
	/**
	 * The mode is stored as its string form under "extra_pin_mode" so that onActivityCreated can
	 * rebuild it with valueOf, and the Bundle survives recreation.
	 */
	public static DRUPinFragment newInstance(PinEntryMode mode) {
		DRUPinFragment fragment = new DRUPinFragment();
		Bundle arguments = new Bundle();
		arguments.putString("extra_pin_mode", mode.toString());
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps mMode across configuration changes, but onActivityCreated
		// still runs for each new activity and rebinds the views and the listener.
		super.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pin_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A fragment created without newInstance fails here rather than running with no mode.
		if(getArguments() == null || getArguments().isEmpty()) throw new IllegalArgumentException("pin entry mode required");
		
		mMode = PinEntryMode.valueOf(getArguments().getString("extra_pin_mode"));
		// This stays null when the host activity does not implement FragmentListener.
		mFragmentListener = (getActivity() instanceof FragmentListener) ? (FragmentListener) getActivity() : null;
		
		mForgetPinTextView = (TextView) getView().findViewById(R.id.forget_pin_textview);
        mMessageTextView = (TextView) getView().findViewById(R.id.message_textview);
        mPinEntryWidget = (JSAPinEntryWidget) getView().findViewById(R.id.enterPinDigitView);
		
        mPinEntryWidget.setPinEntryMode(mMode);
		mPinEntryWidget.setPinListener(this);
		mPinEntryWidget.getFirstDigitEditText().requestFocus();
		mPinEntryWidget.forceShowKeyboard();

		// This must be set before onStart calls updateView; otherwise updateView returns before
		// the prompt is set.
		mViewInitialised = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		updateView();
	}

	@Override
	public boolean validatePin(String pin) {
		// In CONFIRM mode the entry must match the temporary PIN saved by onPinCreated in the
		// earlier creation step. Every other mode compares against the stored user PIN.
		if(mMode == PinEntryMode.CONFIRM) return JSAObjectUtil.equals(DRUApplication.getApplicationModel().getTempUserPin(), pin);
		else return JSAObjectUtil.equals(DRUApplication.getApplicationModel().getUserPin(), pin);
	}

	@Override
	public void onPinEntryFinished(String pin) {
		mFragmentListener.onPinActionSuccess(pin);
	}

	@Override
	public void onPinConfirmFailed() {
		
		// After a shake animation the digits are cleared, so the user re-enters from an empty
		// widget under an error message.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
		mPinEntryWidget.startAnimation(animation);
		mPinEntryWidget.resetPinDigits();
		mMessageTextView.setText(R.string.sorry_invalid_pin);
		
		// In other modes the failure only shows the error, and the user retries without the
		// listener hearing of it.
		if(mMode == PinEntryMode.CONFIRM) {
			mFragmentListener.onPinActionFailed();
		}
	}

	@Override
	public void onPinCreated(String pin) {
		// Store PIN as temporary PIN then alert listener
		DRUApplication.getApplicationModel().setTempUserPin(pin);
		// Creation reports success through the same onPinActionSuccess path as confirmation.
		onPinEntryFinished(pin);
	}

	@Override
	public void onPinConfirmed(String pin) {
		// Store PIN as confirmed PIN and alert listener
		DRUApplication.getApplicationModel().setUserPin(pin);
		onPinEntryFinished(pin);
	}

	@Override
	public void onInvalidPin(String pin) {
		// Remove temporary PIN then alert listener
		DRUApplication.getApplicationModel().setTempUserPin(null);
		// With the temporary PIN cleared, any later CONFIRM validation compares the entry against
		// null.
		onPinConfirmFailed();
	}
	
	private void updateView() {
		
		// Guards against calls before the views are bound or after the fragment is detached.
		if(!isAdded()) return;
		if(!mViewInitialised) return;
		
        int stringResId;

        // Any mode other than CREATION or CONFIRM gets the generic "enter your PIN" prompt.
        if(mMode == PinEntryMode.CREATION) {
        	stringResId = R.string.please_choose_a_new_pin;
        }
        else if(mMode == PinEntryMode.CONFIRM) {
        	stringResId = R.string.please_confirm_your_pin;
        }
        else {
        	stringResId = R.string.please_enter_your_pin;
        }
        
        mMessageTextView.setText(stringResId);

        // Only CREATION and ENTRY show a help link; CONFIRM returns here and leaves the forget-PIN
        // text view as the layout defines it.
        if(mMode == PinEntryMode.CREATION) {
        	stringResId = R.string.what_if_i_forget_my_pin;
        }
        else if(mMode == PinEntryMode.ENTRY) {
        	stringResId = R.string.help_i_ve_forgotten_my_pin;
        }
        else return;
        
        OnLinkClickListener listener;
        
        if(mMode == PinEntryMode.CREATION) {
        	listener = new OnLinkClickListener() {
				@Override
				public void onLinkClick(CharSequence text) {
					mFragmentListener.onShowWhatIfPinForgotten();
				}
        	};
        }
        else {
        	listener = new OnLinkClickListener() {
				@Override
				public void onLinkClick(CharSequence text) {
					mFragmentListener.onShowPinForgotten();
				}
        	};
        }
        
        // Wrapping the text in an anchor with href "#" makes fromHtml produce a clickable span.
        // LinkMovementMethod makes the span respond to taps, and hijackLinks is given the
        // mode-specific listener for the click.
        String htmlString = "<a href=\"#\">" + getString(stringResId) + "</a>";
        mForgetPinTextView.setText(Html.fromHtml(htmlString));
        mForgetPinTextView.setMovementMethod(LinkMovementMethod.getInstance());
		JSALinkifyUtil.hijackLinks(mForgetPinTextView, listener);
	}

}
