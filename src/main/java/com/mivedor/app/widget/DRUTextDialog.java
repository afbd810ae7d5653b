/*
 * A JSADialog that shows a title and an optional block of text whose link spans respond to taps.
 * Static create methods build it from plain strings, a CharSequence or HTML. setText works before
 * or after onCreate: the text is held in mText and copied into the TextView once the layout is
 * inflated. The nested DialogFragment stores title, text and configurator as fragment arguments,
 * and onCreateDialogInternal rebuilds the dialog from the theme, title and text.
 */
package com.mivedor.app.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivedor.app.R;

import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog;

// ---------------------------------------------------------------------------------------------

public class DRUTextDialog extends JSADialog {

// ---------------------------------------------------------------------------------------------

	protected CharSequence mText;

	/**
	 * This stays null until onCreate inflates the layout, so setText checks it before touching the
	 * view.
	 */
	protected TextView mTextView;

// ---------------------------------------------------------------------------------------------

	protected DRUTextDialog(Context context) {
		super(context);
	}
	
	protected DRUTextDialog(Context context, int theme) {
		super(context, theme);
	}
	
	protected DRUTextDialog(Context context, boolean cancellable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancellable, cancelListener);
	}
	
	/**
	 * Passes the configurator on to JSADialog. Only the four-argument create factory uses this
	 * constructor.
	 */
	protected DRUTextDialog(Context context, boolean cancellable, DialogInterface.OnCancelListener cancelListener, DialogConfigurator dialogConfigurator) {
		super(context, cancellable, cancelListener, dialogConfigurator);
	}
	
// ---------------------------------------------------------------------------------------------

	public static DRUTextDialog create(Context context, int theme, String titleAndMessage) {

		DRUTextDialog dialog = new DRUTextDialog(context, theme);

		// Despite the parameter name, only the title is set. mText stays null, so onCreate hides
		// the text view.
		dialog.setTitle(titleAndMessage);

		return dialog;
	}

// ---------------------------------------------------------------------------------------------

	public static DRUTextDialog create(Context context, String titleAndMessage) {

		DRUTextDialog dialog = new DRUTextDialog(context);

		dialog.setTitle(titleAndMessage);

		return dialog;
	}

// ---------------------------------------------------------------------------------------------

	public static DRUTextDialog create(Context context, String title, CharSequence message) {

		DRUTextDialog dialog = new DRUTextDialog(context);

		dialog.setTitle(title);
		dialog.setText(message);

		return dialog;
	}

// ---------------------------------------------------------------------------------------------

	public static DRUTextDialog createFromHtml(Context context, String title, String message) {

		DRUTextDialog dialog = new DRUTextDialog(context);

		// Html.fromHtml turns the markup into styled spans. Any links in the message become
		// tappable through the movement method set in onCreate.
		dialog.setTitle(Html.fromHtml(title));
		dialog.setText(Html.fromHtml(message));

		return dialog;
	}

// ---------------------------------------------------------------------------------------------

	public static DRUTextDialog create(Context context, String title, CharSequence message, DialogConfigurator dialogConfigurator) {

		// The dialog is cancellable and has no cancel listener.
		DRUTextDialog dialog = new DRUTextDialog(context, true, null, dialogConfigurator);

		dialog.setTitle(title);
		dialog.setText(message);

		return dialog;
	}

// ---------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		final Context context = getContext();
		// The layout is inflated with a null parent, so layout parameters on the root element of
		// text_dialog are not applied.
		final View view = LayoutInflater.from(context).inflate(R.layout.text_dialog,null);
		mTextView = (TextView) view.findViewById(R.id.textview);
		// Without this movement method, link spans in the text would not respond to taps.
		mTextView.setMovementMethod(LinkMovementMethod.getInstance());

		// Text set before onCreate is applied here. A null text hides the view with GONE, so it
		// takes up no space.
		if (mText != null) {
			mTextView.setText(mText);
		}
		mTextView.setVisibility(mText != null ? View.VISIBLE : View.GONE);

		setView(view);

		super.onCreate(savedInstanceState);

	}

// ---------------------------------------------------------------------------------------------

	public DRUTextDialog setText(CharSequence message) {
		// JSAObjectUtil.equals lets an unchanged message skip the view update. Before onCreate the
		// view is null, so the new value just waits in mText. The method returns this so that
		// calls can be chained.
		if (!JSAObjectUtil.equals(message, mText)) {
			mText = message;
			if (mTextView != null) {
				mTextView.setText(message);
				mTextView.setVisibility(mText != null ? View.VISIBLE : View.GONE);
			}
		}
		return this;
	}

// ---------------------------------------------------------------------------------------------

	public static class DialogFragment extends JSADialog.DialogFragment<DialogConfigurator> {

		/**
		 * This is the argument key under which the message text is stored in the fragment's
		 * arguments.
		 */
		private static final String TEXT = "text";

		public static DialogFragment create(Context context, int titleResource) {
			// The resource-id overloads resolve their strings with the given context, then
			// delegate down to the String overloads.
			return create(context.getString(titleResource));
		}

		public static DialogFragment create(String title) {
			return create(title, null);
		}

		public static DialogFragment create(Context context, int titleResource, int messageResource) {
			return create(context.getString(titleResource), context.getString(messageResource));
		}

		public static DialogFragment create(String title, CharSequence message) {
			return create(title, message, null);
		}

		public static DialogFragment create(Context context, int titleResource, int messageResource, DialogConfigurator dialogConfigurator) {
			return create(context.getString(titleResource), context.getString(messageResource), dialogConfigurator);
		}

		/**
		 * Every other create overload ends here, passing null for any message or configurator it
		 * was not given.
		 */
		public static DialogFragment create(String title, CharSequence message, DialogConfigurator dialogConfigurator) {
			final DialogFragment dialogFragment = new DialogFragment();
			dialogFragment.putArgumentTitle(title);
			dialogFragment.putArgumentCharSequence(TEXT, message);
			dialogFragment.putArgumentDialogConfigurator(dialogConfigurator);
			return dialogFragment;
		}

		@Override
		public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {

			// A theme value of 0 selects the factory that takes no theme.
			final int theme = getArgumentTheme();
			final String title = getArgumentTitle();
			final CharSequence text = getArgumentCharSequence(TEXT, null);

			final DRUTextDialog dialog;
			if (theme != 0) {
				dialog = DRUTextDialog.create(getActivity(), theme, title);
			} else {
				dialog = DRUTextDialog.create(getActivity(), title);
			}
			// A null text is not passed on, which leaves the text view hidden.
			if (text != null) {
				dialog.setText(text);
			}
			return dialog;
		}

		@Override
		public DRUTextDialog getDialog() {
			// Narrows the base result to DRUTextDialog; onCreateDialogInternal only ever builds
			// instances of that class.
			return (DRUTextDialog)super.getDialog();
		}

	}

// ---------------------------------------------------------------------------------------------

}
