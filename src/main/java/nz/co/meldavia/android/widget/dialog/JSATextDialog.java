package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * A dialog which shows a text view used for displaying text. 
 */
public class JSATextDialog extends JSADialog {
	
	/**
	 * Null until onCreate; setText only touches the view once it exists.
	 */
	protected TextView mTextView;
	/**
	 * Kept so text set before onCreate can be shown when the view is built.
	 */
	protected CharSequence mText;
	
	/**
	 * Constructs dialog with the default theme
	 * @param context - The context of the dialog
	 */
	protected JSATextDialog(Context context) {
		super(context);
	}

	/**
	 * Constructs dialog with a specific theme
	 * @param context - The context of the dialog
	 * @param theme - The theme to use
	 */
	protected JSATextDialog(Context context, int theme) {
		super(context, theme);
	}

	/** 
	 * Optional constructor of the superclass. Use the {@link #create} method to create a new instance.<br/>
	 * Constructs the dialog with the default theme and the specified object listeners for cancel.
	 * @param context - The context for the dialog
	 * @param cancelable - Whether the dialog can be canceled
	 * @param onCancelListener - The cancel listener to register
	 */
	protected JSATextDialog(Context context, boolean cancelable, OnCancelListener onCancelListener) {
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
	protected JSATextDialog(Context context, boolean cancelable, OnCancelListener onCancelListener, DialogConfigurator dialogConfigurator) {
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
	public static JSATextDialog create(Context context, int theme, String title) {
		JSATextDialog dialog = new JSATextDialog(context, theme);
		dialog.setTitle(title);
		return dialog;
	}
	
	/**
	 * Optional method to instantiate a new dialog instance with the default theme.
	 * @param context - The dialog context
	 * @param title - The title of the dialog
	 */
	public static JSATextDialog create(Context context, String title) {
		JSATextDialog dialog = new JSATextDialog(context);
		dialog.setTitle(title);
		return dialog;
	}
	
	/**
	 * Optional method to instantiate a new dialog instance with the default theme.
	 * @param context - The dialog context
	 * @param title - The title of the dialog
	 * @param text - The text to set
	 */
	public static JSATextDialog create(Context context, String title, CharSequence text) {
		JSATextDialog dialog = new JSATextDialog(context);
		dialog.setTitle(title);
		dialog.setText(text);
		return dialog;
	}
	
	/**
	 * Optional method to instantiate a new dialog instance with the default theme.
	 * @param context - The dialog context
	 * @param title - The html title of the dialog
	 * @param text - The html text to set
	 */
	public static JSATextDialog createFromHtml(Context context, String title, String text) {
		JSATextDialog dialog = new JSATextDialog(context);
		// Both title and text are parsed as HTML, so markup such as links is rendered rather than
		// shown literally.
		dialog.setTitle(Html.fromHtml(title));
		dialog.setText(Html.fromHtml(text));
		return dialog;
	}
	
	/**
	 * Optional method to instantiate a new dialog instance with the default theme.
	 * @param context - The dialog context
	 * @param title - The title of the dialog
	 * @param text - The text to set
	 * @param dialogConfigurator - The configurator to apply when the dialog is built
	 */
	public static JSATextDialog create(Context context, String title, CharSequence text, DialogConfigurator dialogConfigurator) {
		// Always cancelable and with no cancel listener; only the configurator is passed through.
		JSATextDialog dialog = new JSATextDialog(context, true, null, dialogConfigurator);
		dialog.setTitle(title);
		dialog.setText(text);
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		// Initialise custom view and set it to parent
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.jsa__text_dialog, null);
		mTextView = (TextView) view.findViewById(R.id.textview);
		// Needed for links in the text (for example from createFromHtml) to respond to taps.
		mTextView.setMovementMethod(LinkMovementMethod.getInstance());
		if(mText != null) mTextView.setText(mText);
		// A null text hides the view entirely, leaving only the title.
		mTextView.setVisibility(mText != null ? View.VISIBLE : View.GONE);
		setView(view);
		// Initialise parent (setView must be called prior!)
		super.onCreate(savedInstanceState);
	}

	public CharSequence getText() {
		return mText;
	}
	
	public JSATextDialog setText(CharSequence text) {
		// If JSAObjectUtil.equals reports the text equal to the current one, the view is not
		// updated.
		if(!JSAObjectUtil.equals(text, mText)) {
			mText = text;
			// Before onCreate only mText is stored; onCreate applies it to the view.
			if(mTextView != null) {
				mTextView.setText(text);
				// Setting null after creation hides the text view again.
				mTextView.setVisibility(mText != null ? View.VISIBLE : View.GONE);
			}
		}
		return this;
	}

	public static class DialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {
		private static final String TEXT = "text";
		
		public static DialogFragment create(Context context, int titleId) {
			// String resources are resolved right away with this context; only the resulting
			// strings are stored as arguments.
			return create(context.getString(titleId));
		}
		
		public static DialogFragment create(String title) {
			return create(title, null);
		}
		
		public static DialogFragment create(Context context, int titleId, int textId) {
			return create(context.getString(titleId), context.getString(textId));
		}
		
		public static DialogFragment create(String title, CharSequence text) {
			return create(title, text, null);
		}

		public static DialogFragment create(Context context, int titleId, int textId, JSADialog.DialogConfigurator dialogConfigurator) {
			return create(context.getString(titleId), context.getString(textId), dialogConfigurator);
		}

		public static DialogFragment create(String title, CharSequence text, JSADialog.DialogConfigurator dialogConfigurator) {
			DialogFragment fragment = new DialogFragment();
			fragment.putArgumentTitle(title);
			// Stored as a fragment argument so the text survives re-creation; null is allowed and
			// means no text.
			fragment.putArgumentCharSequence(TEXT, text);
			fragment.putArgumentDialogConfigurator(dialogConfigurator);
			return fragment;
		}

		@Override
		public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
			int theme = getArgumentTheme();
			String title = getArgumentTitle();
			CharSequence text = getArgumentCharSequence(TEXT, null);
			
			JSATextDialog dialog;
			// The themed and default create overloads take no text, so it is applied below for
			// both branches.
			if(theme != 0) dialog = JSATextDialog.create(getActivity(), theme, title);
			else dialog = JSATextDialog.create(getActivity(), title);
			
			// Null text is skipped, so the text view stays hidden.
			if(text != null) dialog.setText(text);
			
			return dialog;
		}
		
		@Override
		public JSATextDialog getDialog() {
			// onCreateDialogInternal only builds JSATextDialog instances, so this cast matches
			// what the fragment created.
			return (JSATextDialog) super.getDialog();
		}
	
	}
}
