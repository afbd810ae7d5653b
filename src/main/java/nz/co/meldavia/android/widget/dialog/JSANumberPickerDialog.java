package nz.co.meldavia.android.widget.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.compat.JSANumberPickerCompat;

/**
 * A dialog which shows a number picker used for selecting a numeric value. 
 */
public class JSANumberPickerDialog extends JSADialog {
	
	/**
	 * Stays null until onCreate inflates the layout, so every use outside onCreate has to handle
	 * null.
	 */
	private JSANumberPickerCompat mNumberPicker;
	/**
	 * Holds values set before onCreate so updateView can push them to the picker once it exists.
	 */
	private String[] mNumberValues;
	
	/**
	 * Constructs dialog with the default theme
	 * @param context - The context of the dialog
	 */
	protected JSANumberPickerDialog(Context context) {
		super(context);
	}

	/**
	 * Constructs dialog with a specific theme
	 * @param context - The context of the dialog
	 * @param theme - The theme to use
	 */
	protected JSANumberPickerDialog(Context context, int theme) {
		super(context, theme);
	}

	/** 
	 * Optional constructor of the superclass. Use the {@link #create} method to create a new instance.<br/>
	 * Constructs the dialog with the default theme and the specified object listeners for cancel.
	 * @param context - The context for the dialog
	 * @param cancelable - Whether the dialog can be canceled
	 * @param onCancelListener - The cancel listener to register
	 */
	protected JSANumberPickerDialog(Context context, boolean cancelable, OnCancelListener onCancelListener) {
		super(context, cancelable, onCancelListener);
	}

	/** 
	 * Optional constructor of the superclass. Use the {@link #create} method to create a new instance.<br/>
	 * Constructs the dialog with the default theme and the specified object listeners for cancel.
	 * @param context - The context for the dialog
	 * @param cancelable - Whether the dialog can be canceled
	 * @param onCancelListener - The cancel listener to register
	 * @param dialogConfigurator - The configurator to apply when the dialog is built
	 */
	protected JSANumberPickerDialog(Context context, boolean cancelable, OnCancelListener onCancelListener, DialogConfigurator dialogConfigurator) {
		super(context, cancelable, onCancelListener, dialogConfigurator);
	}

	/**
	 * Builds the dialog with the specified context and theme.<br/>
	 * Optional method to instantiate a new dialog instance with the default theme and listeners.
	 * @param context - The context to build the dialog with
	 * @param theme - The theme to use
	 * @param title - The title for the dialog
	 * @return A new dialog instance with a specific theme and no listeners
	 */
	public static JSANumberPickerDialog create(Context context, int theme, String title) {
		// This overload sets no values and no configurator; callers must call setNumberValues
		// afterwards.
		JSANumberPickerDialog dialog = new JSANumberPickerDialog(context, theme);
		dialog.setTitle(title);
		return dialog;
	}
	
	/**
	 * Optional method to instantiate a new dialog instance with the default theme and listeners.
	 * @return A new dialog instance with a default theme and no listeners
	 */
	public static JSANumberPickerDialog create(Context context, String title) {
		return create(context, title, null);
	}
	
	/**
	 * Optional method to instantiate a new dialog instance with a number picker using values of the specified array.
	 * @param numberValues - The number values to display
	 * @return A new dialog instance with a default theme and no listeners
	 */
	public static JSANumberPickerDialog create(Context context, String title, String[] numberValues) {
		return create(context, title, numberValues, null);
	}
	
	/**
	 * Optional method to instantiate a new dialog instance with a number picker using values of the specified array.
	 * @param numberValues - The number values to display
	 * @param dialogConfigurator - The configurator to apply when the dialog is built
	 * @return A new dialog instance with a default theme and no listeners
	 */
	public static JSANumberPickerDialog create(Context context, String title, String[] numberValues, DialogConfigurator dialogConfigurator) {
		// Always cancelable and with no cancel listener; only the configurator is passed through.
		JSANumberPickerDialog dialog = new JSANumberPickerDialog(context, true, null, dialogConfigurator);
		dialog.setTitle(title);
		// Null is skipped here because setNumberValues throws on null or empty arrays.
		if(numberValues != null) dialog.setNumberValues(numberValues);
		return dialog;
	}

	/** @see android.app.Dialog#onCreate(android.os.Bundle), This method will call #updateView */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		// Initialise custom view and set it to parent
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent; the view is attached through setView below.
		View view = inflater.inflate(R.layout.jsa__numberpicker_dialog, null);
		mNumberPicker = (JSANumberPickerCompat) view.findViewById(R.id.numberpicker);
		setView(view);
		// Initialise parent (setView must be called prior!)
		super.onCreate(savedInstanceState);
		// Applies any values stored by setNumberValues before the picker was created.
		updateView();
	}
	
	/**
	 * Updates the widget with current entry values.
	 */
	@SuppressLint("NewApi")
	private void updateView() {
		// Before onCreate the picker is null, so the call is skipped and the stored array is
		// applied later by onCreate.
		if(mNumberPicker != null) mNumberPicker.setDisplayedValues(mNumberValues);
	}

	/**
	 * Only valid after onCreate and after values are set: the picker's value is used directly as
	 * an index into mNumberValues.
	 */
	public String getSelectedValue() {
		return mNumberValues[mNumberPicker.getValue()];
	}
	
	/**
	 * Sets the list of values to display in the number picker.<br/>
	 * An IllegalArgumentException is thrown if the argument is null or the number of elements in the array is == 0.
	 * @param numberValues - The number values to display
	 */
	public void setNumberValues(String[] numberValues) {
		// Rejects null and zero-length arrays, so once set mNumberValues always has at least one
		// entry.
		if(numberValues == null || numberValues.length == 0) throw new IllegalArgumentException();
		// If JSAObjectUtil.equals reports the new array equal to the current one, the picker is
		// not refreshed.
		if(!JSAObjectUtil.equals(numberValues, mNumberValues)) {
			mNumberValues = numberValues;
			updateView();
		}
	}
	
	public static class DialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {
		private static final String NUMBER_VALUES = "number_values";
		
		public static DialogFragment create(String title) {
			return create(title, null);
		}
		
		@Deprecated
		public static DialogFragment create(String title, String[] numberValues) {
			return create(title, numberValues, null);
		}
		
		public static DialogFragment create(String title, String[] numberValues, JSADialog.DialogConfigurator dialogConfigurator) {
			DialogFragment fragment = new DialogFragment();
			fragment.putArgumentTitle(title);
			// Stored as a serializable fragment argument so the values survive fragment
			// re-creation; null is allowed here.
			fragment.putArgumentSerializable(NUMBER_VALUES, numberValues);
			fragment.putArgumentDialogConfigurator(dialogConfigurator);
			return fragment;
		}

		@Override
		public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
			int theme = getArgumentTheme();
			String title = getArgumentTitle();
			String[] numberValues = (String[])getArgumentSerializable(NUMBER_VALUES);
			
			JSANumberPickerDialog dialog;
			// The themed create overload takes no values, so they are applied below for both
			// branches.
			if(theme != 0) dialog = JSANumberPickerDialog.create(getActivity(), theme, title);
			else dialog = JSANumberPickerDialog.create(getActivity(), title, numberValues);
			
			// Values are set after either create path; null arguments are skipped because
			// setNumberValues rejects them.
			if(numberValues != null) dialog.setNumberValues(numberValues);
			
			return dialog;
		}
		
		@Override
		public JSANumberPickerDialog getDialog() {
			// onCreateDialogInternal only builds JSANumberPickerDialog instances, so this cast
			// matches what the fragment created.
			return (JSANumberPickerDialog) super.getDialog();
		}
	
	}
}
