package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Displays a title with a bunch of buttons.
 */
public class JSAButtonDialog extends JSADialog {
	protected List<String> mButtonLabels;
	protected LinearLayout mLinearLayout;
	
	protected JSAButtonDialog(Context context) {
		super(context);
	}

	protected JSAButtonDialog(Context context, int theme) {
		super(context, theme);
	}

	protected JSAButtonDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	protected JSAButtonDialog(Context context, DialogConfigurator dialogConfigurator)
	{
		super(context, true, null, dialogConfigurator);
	}
	
	/** 
	 * Creates a new instance.
	 * 
	 * @param title The title for the button dialog, null for no title.
	 */
	public static JSAButtonDialog create(final Context context, final String title)
	{
		JSAButtonDialog dialog = new JSAButtonDialog(context);
		dialog.setTitle(title);
		return dialog;
	}
	
	/** 
	 * Creates a new instance.
	 * 
	 * @param title The title for the button dialog, null for no title.
	 * @param buttonLabels The labels for each button you want created.
	 */
	public static JSAButtonDialog create(final Context context, final String title, final String... buttonLabels)
	{
		JSAButtonDialog dialog = new JSAButtonDialog(context);
		dialog.setTitle(title);
		dialog.setButtonLabels(JSAArrayUtil.toArrayList(buttonLabels));
		return dialog;
	}
	
	/** 
	 * Creates a new instance.
	 * 
	 * @param title The title for the button dialog, null for no title.
	 * @param buttonLabels The labels for each button you want created.
	 */
	public static JSAButtonDialog create(final Context context, final String title, final List<String> buttonLabels)
	{
		JSAButtonDialog dialog = new JSAButtonDialog(context);
		dialog.setTitle(title);
		dialog.setButtonLabels(buttonLabels);
		return dialog;
	}
	
	/** 
	 * Creates a new instance.
	 * 
	 * @param title The title for the button dialog, null for no title.
	 * @param buttonLabels The labels for each button you want created.
	 * @param dialogConfigurator Allows you to configure this dialog to your liking.
	 */
	public static JSAButtonDialog create(final Context context, final String title, final List<String> buttonLabels, final DialogConfigurator dialogConfigurator)
	{
		JSAButtonDialog dialog = new JSAButtonDialog(context, dialogConfigurator);
		dialog.setTitle(title);
		dialog.setButtonLabels(buttonLabels);
		// The labels are only stored here. The buttons are created once onCreate has inflated the
		// layout.
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		
        // Buttons are laid out before setView, so the view is complete when it is handed over
        // ahead of super.onCreate.
        View view = inflater.inflate(R.layout.jsa__button_dialog, null);
        mLinearLayout = (LinearLayout)view.findViewById(R.id.linearlayout);
        updateButtonLabels();
        setView(view);
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Does nothing before onCreate, because mLinearLayout is still null then. Otherwise it
	 * rebuilds every button from the current labels, and a null list leaves the layout empty.
	 */
	protected void updateButtonLabels() {
		if (mLinearLayout != null) {
			mLinearLayout.removeAllViews();
			if (mButtonLabels != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				for (final String label : mButtonLabels) {
					mLinearLayout.addView(createButton(label), params);
				}
			}
		}
	}
	
	protected Button createButton(final String label) {
		Button button = new Button(mLinearLayout.getContext());
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label itself is the event name, so buttons with the same label cannot be
				// told apart by the listener.
				getListener().onEvent(new DialogEvent(JSAButtonDialog.this, label));
			}
		});
		
		return button;
	}
	
	/** Updates the button labels. */
	private JSAButtonDialog setButtonLabels(List<String> buttonLabels) {
		// An equal list skips the rebuild. A null list always clears the buttons, even when
		// mButtonLabels is already null.
		if (buttonLabels == null || !buttonLabels.equals(mButtonLabels))
		{
			mButtonLabels = buttonLabels;
			updateButtonLabels();
		}
		return this;
	}
}
