package nz.co.meldavia.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Four single digit fields for entering a PIN. Focus moves on as each digit is typed; when the
 * last digit is typed the {@link PinListener} is told the outcome for the current
 * {@link PinEntryMode}.
 */
public class JSAPinEntryWidget extends LinearLayout {

	private static final int PIN_LENGTH = 4;

	/**
	 * What the entered PIN is for
	 */
	public enum PinEntryMode {
		/**
		 * a new PIN is chosen
		 */
		CREATION,
		/**
		 * a new PIN is typed again to confirm it
		 */
		CONFIRM,
		/**
		 * the current PIN is entered
		 */
		ENTRY
	}

	/**
	 * Listener for the entered PIN
	 */
	public interface PinListener {
		/**
		 * @return true if the pin is the one expected in CONFIRM and ENTRY modes
		 */
		public boolean validatePin(String pin);

		/**
		 * ENTRY: the valid PIN was entered
		 */
		public void onPinEntryFinished(String pin);

		/**
		 * ENTRY: an invalid PIN was entered
		 */
		public void onPinConfirmFailed();

		/**
		 * CREATION: a PIN was chosen
		 */
		public void onPinCreated(String pin);

		/**
		 * CONFIRM: the valid PIN was entered
		 */
		public void onPinConfirmed(String pin);

		/**
		 * CONFIRM: an invalid PIN was entered
		 */
		public void onInvalidPin(String pin);
	}

	private final EditText[] mDigits = new EditText[PIN_LENGTH];
	private PinEntryMode mPinEntryMode = PinEntryMode.ENTRY;
	private PinListener mPinListener;

	public JSAPinEntryWidget(Context context) {
		this(context, null);
	}

	public JSAPinEntryWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		for (int i = 0; i < PIN_LENGTH; i++) {
			EditText digit = new EditText(context);
			digit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			digit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1)});
			digit.setGravity(Gravity.CENTER);
			digit.setEms(2);
			digit.addTextChangedListener(new DigitWatcher(i));
			mDigits[i] = digit;
			addView(digit);
		}
	}

	public void setPinEntryMode(PinEntryMode mode) {
		mPinEntryMode = mode;
	}

	public void setPinListener(PinListener listener) {
		mPinListener = listener;
	}

	public EditText getFirstDigitEditText() {
		return mDigits[0];
	}

	public void forceShowKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(mDigits[0], InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Clears every digit and moves the focus back to the first.
	 */
	public void resetPinDigits() {
		for (EditText digit : mDigits) {
			digit.setText("");
		}
		mDigits[0].requestFocus();
	}

	private void onPinEntered(String pin) {
		if (mPinListener == null) {
			return;
		}
		switch (mPinEntryMode) {
			case CREATION:
				mPinListener.onPinCreated(pin);
				break;
			case CONFIRM:
				if (mPinListener.validatePin(pin)) {
					mPinListener.onPinConfirmed(pin);
				} else {
					mPinListener.onInvalidPin(pin);
				}
				break;
			case ENTRY:
				if (mPinListener.validatePin(pin)) {
					mPinListener.onPinEntryFinished(pin);
				} else {
					mPinListener.onPinConfirmFailed();
				}
				break;
		}
	}

	private class DigitWatcher implements TextWatcher {

		private final int mIndex;

		DigitWatcher(int index) {
			mIndex = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// clearing a digit moves nowhere
			if (s.length() == 0) {
				return;
			}
			if (mIndex < PIN_LENGTH - 1) {
				mDigits[mIndex + 1].requestFocus();
				return;
			}
			StringBuilder pin = new StringBuilder();
			for (EditText digit : mDigits) {
				pin.append(digit.getText());
			}
			if (pin.length() == PIN_LENGTH) {
				onPinEntered(pin.toString());
			}
		}
	}
}
