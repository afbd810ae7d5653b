/*
 * Builds an AlertDialog inside a support DialogFragment from a serializable Builder kept in the
 * fragment arguments, so the dialog can be rebuilt when the fragment is recreated. create stores
 * the Builder, setId and setData add an id and a payload, and every show variant funnels into
 * showInternal, which replaces any fragment already holding the same tag. onCreateDialog reads the
 * Builder back, and an InternalDialogListener turns button and list clicks into DialogEvents.
 * dispatchDialogEvent passes each event to the hosting activity together with the stored id and
 * payload, but only when that activity implements JSADialog.DialogFragmentEventListener.
 */
package nz.co.meldavia.android.widget.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.Serializable;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

public class JSAAlertDialogFragment extends DialogFragment {
	/**
	 * Argument key under which create stores the Builder and onCreateDialogInternal reads it back.
	 */
	private static final String BUILDER = "builder";
	
	/**
	 * Rejects a null Builder. Serializing the Builder into the arguments lets the fragment manager
	 * restore it with the fragment; its transient mContext is not part of that state.
	 */
	public static JSAAlertDialogFragment create(Builder builder) {
		if (builder == null) {
			throw new IllegalArgumentException();
		}
		
		JSAAlertDialogFragment fragment = new JSAAlertDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable(BUILDER, builder);
		
		fragment.setArguments(arguments);
		return fragment;
	}
	
	/**
	 * Writes into the arguments bundle that create sets, so call it after create.
	 * dispatchDialogEvent reads the id back with a default of 0, so a dialog with no id reports 0.
	 */
	public JSAAlertDialogFragment setId(int id) {
		Bundle arguments = (getArguments() != null ? getArguments() : new Bundle());
		arguments.putInt("dialog_id", id);
		return this;
	}
	
	/**
	 * The payload is handed back unchanged with every event this dialog dispatches, or null if it
	 * was never set.
	 */
	public JSAAlertDialogFragment setData(Serializable data) {
		Bundle arguments = (getArguments() != null ? getArguments() : new Bundle());
		arguments.putSerializable("dialog_data", data);
		return this;
	}
	
	/** Displays the dialog using {@link android.support.v4.app.FragmentTransaction#commitAllowingStateLoss()} */
	public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void showAllowingStateLoss(F activity) {
		// With the default tag "dialog", showing a second dialog this way removes the first one,
		// because showInternal replaces any fragment under the same tag.
		showInternal(activity, "dialog", true);
	}
	
	/** Displays the dialog using {@link android.support.v4.app.FragmentTransaction#commitAllowingStateLoss()} */
	public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void showAllowingStateLoss(F activity, String tag) {
		if (tag == null) {
			throw new IllegalArgumentException();
		}
		
		showInternal(activity, tag, true);
	}
	
	/** Displays the dialog using {@link android.support.v4.app.FragmentTransaction#commit()} */
	public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void show(F activity) {
		// The generic bound makes the compiler require an activity that receives the dialog
		// events; showNoCallback accepts any activity instead.
		showInternal(activity, "dialog");
	}
	
	/** Displays the dialog using {@link android.support.v4.app.FragmentTransaction#commit()} */ 
	public <F extends FragmentActivity & JSADialog.DialogFragmentEventListener> void show(F activity, String tag) {
		if (tag == null) {
			throw new IllegalArgumentException();
		}
		
		showInternal(activity, tag);
	}
	
	/**
	 * Shows the dialog without requiring the activity to be a
	 * {@link JSADialog.DialogFragmentEventListener}.
	 */
	public void showNoCallback(FragmentActivity activity) {
		showInternal(activity, "dialog");
	}
	
	/**
	 * Shows the dialog without requiring the activity to be a
	 * {@link JSADialog.DialogFragmentEventListener}.
	 */
	public void showNoCallback(FragmentActivity activity, String fragmentTag) {
		if (fragmentTag == null) {
			throw new IllegalArgumentException();
		}

		showInternal(activity, fragmentTag);
	}
	
	protected void showInternal(FragmentActivity activity, String fragmentTag) {
		showInternal(activity, fragmentTag, false);
	}
	
	/**
	 * Looks up the old fragment and schedules its removal in the same transaction that adds this
	 * one, so only one fragment holds a given tag after the commit.
	 */
	protected void showInternal(FragmentActivity activity, String fragmentTag, boolean allowStateLoss) {
		if (fragmentTag == null) {
			throw new IllegalArgumentException();
		}

		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment previousFragment = fm.findFragmentByTag(fragmentTag);

		if (previousFragment != null) {
			ft.remove(previousFragment);
		}

		if (allowStateLoss == false) {
			ft.addToBackStack(null);
			// DialogFragment.show adds the fragment, records the back stack entry that dismiss
			// pops, and calls commit(), which throws if the activity state has already been saved.
			show(ft, fragmentTag);
		} else {
			// Adds and commits directly so the commit does not throw after the state is saved. The
			// dialog can then be lost on restore. It stays off the back stack, since dismiss could
			// not pop an entry that show did not record.
			ft.add(this, fragmentTag);
			ft.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Separates the AlertDialog click listeners from event dispatch: onCreateDialogInternal only
	 * forwards clicks, and the implementation in onCreateDialog decides the event name and whether
	 * to dismiss.
	 */
	private static interface InternalDialogListener {
		void onPositiveButtonClick();
		void onNegativeButtonClick();
		void onNeutralButtonClick();
		void onMultiChoiceItemClicked(int which, boolean isChecked);
		void onSingleChoiceItemClicked(int item);
	}
	
	/**
	 * Final, so subclasses cannot replace the click-to-event mapping. Positive reports "ok",
	 * negative "cancel" and neutral "neutral", and each of these then dismisses. A multi-choice
	 * click does not dismiss, so several items can be toggled, while a single-choice pick
	 * dismisses immediately.
	 */
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = onCreateDialogInternal(savedInstanceState, new InternalDialogListener() {
			@Override public void onPositiveButtonClick() {
				dispatchDialogEvent(new JSADialog.DialogEvent(null, "ok"));
				dismiss();
			}
			@Override public void onNegativeButtonClick() {
				dispatchDialogEvent(new JSADialog.DialogEvent(null, "cancel")); 
				dismiss();
			}
			@Override public void onNeutralButtonClick() { 
				dispatchDialogEvent(new JSADialog.DialogEvent(null, "neutral")); 
				dismiss();
			}
			@Override public void onMultiChoiceItemClicked(int which, boolean isChecked) { 
				dispatchDialogEvent(new MultiChoiceDialogEvent(null, which, isChecked));
			}
			@Override public void onSingleChoiceItemClicked(int which) { 
				dispatchDialogEvent(new SingleChoiceDialogEvent(null, which));
				dismiss();
			}
		});
		
		return dialog;
	}
	
	/**
	 * Events are built with a null dialog, because the fragment has no JSADialog to pass. When the
	 * activity does not implement the listener interface, the event is dropped. getArguments is
	 * expected to be the bundle that create set.
	 */
	private void dispatchDialogEvent(JSADialog.DialogEvent dialogEvent) {
		if (getActivity() instanceof JSADialog.DialogFragmentEventListener) {
			JSADialog.DialogFragmentEventListener listener = (JSADialog.DialogFragmentEventListener)getActivity();
			int dialogId = getArguments().getInt("dialog_id", 0);
			Serializable dialogData = getArguments().getSerializable("dialog_data");
			listener.onDialogEvent(dialogId, dialogData, dialogEvent);
		}
	}
	
	@SuppressLint("NewApi")
	private Dialog onCreateDialogInternal(Bundle savedInstanceState, final InternalDialogListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		
		// Only the serialized fields of the Builder are read here, never its mContext; the
		// AlertDialog is built on the current activity instead.
		Builder spec = (Builder)getArguments().getSerializable(BUILDER);
		
		AlertDialog.Builder builder;
		// A theme of 0 means the default theme. The themed AlertDialog.Builder constructor exists
		// only from Honeycomb on, and the SuppressLint annotation relies on this version check.
		if (spec.mTheme != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(getActivity(), spec.mTheme);
		} else {
			builder = new AlertDialog.Builder(getActivity());
		}
		
		// Each part is added only when it was set. For example, a null negative button text leaves
		// the dialog without a negative button.
		if (spec.mTitle != null) {
			builder.setTitle(spec.mTitle);
		}
		
		if (spec.mMessage != null) {
			builder.setMessage(spec.mMessage);
		}
		
		if (spec.mPositiveButtonText != null) {
			builder.setPositiveButton(spec.mPositiveButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onPositiveButtonClick();
				}
			});
		}
		
		if (spec.mNegativeButtonText != null) {
			builder.setNegativeButton(spec.mNegativeButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onNegativeButtonClick();
				}
			});
		}
		
		if (spec.mNeutralButtonText != null) {
			builder.setNeutralButton(spec.mNeutralButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onNeutralButtonClick();
				}
			});
		}
		
		if (spec.mMultiChoiceItems != null) {
			// The checked array goes straight from the Builder to the AlertDialog, which shows the
			// initial state of each multi-choice item from it.
			builder.setMultiChoiceItems(spec.mMultiChoiceItems, spec.mCheckedItems, 
			new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					listener.onMultiChoiceItemClicked(which, isChecked);
				}
			});
		}
		
		if (spec.mSingleChoiceItems != null) {
			builder.setSingleChoiceItems(spec.mSingleChoiceItems, spec.mCheckedItem,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onSingleChoiceItemClicked(which);
				}
			});
		}
		
		// The flag is applied to both the fragment and the dialog so they agree. DialogFragment
		// applies its own cancelable flag to the dialog it shows.
		setCancelable(spec.mCancelable);
		builder.setCancelable(spec.mCancelable);
		builder.setInverseBackgroundForced(spec.mInverseBackgroundForced);
		
		return builder.create();
	}
	
	/**
	 * Back-press or outside-touch cancellation is reported as "cancel", the same name as the
	 * negative button. The buttons call dismiss rather than cancel, so a negative click does not
	 * reach here and is not reported twice.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		dispatchDialogEvent(new JSADialog.DialogEvent(null, "cancel"));
	}
	
	/** 
	 * Returns the alert dialog created by this fragment, if any.
	 */
	@Override
	public AlertDialog getDialog() {
		// The cast holds because onCreateDialog always returns the AlertDialog made by
		// builder.create(). This returns null before the dialog exists.
		return (AlertDialog)super.getDialog();
	}
	
	/**
	 * Reports which item of the single-choice list was picked, as an index into the items array.
	 */
	public static final class SingleChoiceDialogEvent extends JSADialog.DialogEvent {
		public static final String EVENT_SINGLE_CHOICE = "singlechoice";
		private final int mWhich;
		protected SingleChoiceDialogEvent(JSADialog dialog, int which) {
			super(dialog, EVENT_SINGLE_CHOICE);
			mWhich = which;
		}
		public int getWhich() {
			return mWhich;
		}
	}
	
	/**
	 * Reports the index of the toggled multi-choice item and its new checked state.
	 */
	public static final class MultiChoiceDialogEvent extends JSADialog.DialogEvent {
		public static final String EVENT_MULTI_CHOICE = "multichoice";
		private final int mWhich;
		private final boolean mIsChecked;
		protected MultiChoiceDialogEvent(JSADialog dialog, int which, boolean isChecked) {
			super(dialog, EVENT_MULTI_CHOICE);
			mWhich = which;
			mIsChecked = isChecked;
		}
		public int getWhich() {
			return mWhich;
		}
		public boolean getIsChecked() {
			return mIsChecked;
		}
	}
	
	/**
	 * Serializable so it can travel in the fragment arguments. Apart from the transient context,
	 * it holds only Strings, arrays and primitives.
	 */
	public static class Builder implements Serializable
	{
		public Builder(Context context) {
			mContext = context;
		}
		
		/**
		 * Kept fixed so that a Builder saved with the fragment state deserializes against this
		 * class as long as the fields stay compatible.
		 */
		private static final long serialVersionUID = -3381328238665709148L;

		// Only needed while building; a Context cannot be serialized with the fragment arguments
		transient Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveButtonText;
		private String mNegativeButtonText;
		private String mNeutralButtonText;
		private String[] mMultiChoiceItems;
		private boolean[] mCheckedItems;
		private String[] mSingleChoiceItems;
		private int mCheckedItem;
		/**
		 * Dialogs are cancelable unless setCancelable(false) is called.
		 */
		private boolean mCancelable = true; 
		private boolean mInverseBackgroundForced;
		private int mTheme;

		/**
		 * Resource-id overloads resolve the text through mContext at once. They only work on a
		 * Builder that still has the Context it was constructed with, not on a deserialized one.
		 */
		public Builder setTitle(int textId) {
			mTitle = mContext.getString(textId);
			return this;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}
		
		public Builder setMessage(int messageTextId) {
			mMessage = mContext.getString(messageTextId);
			return this;
		}
		
		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setPositiveButton(int textId) {
			mPositiveButtonText = mContext.getString(textId);
			return this;
		}
		
		public Builder setPositiveButton(String text) {
			mPositiveButtonText = text;
			return this;
		}

		public Builder setNegativeButton(int textId) {
			mNegativeButtonText = mContext.getString(textId);
			return this;
		}
		
		public Builder setNegativeButton(String text) {
			mNegativeButtonText = text;
			return this;
		}
		
		public Builder setNeutralButton(int textId) {
			mNeutralButtonText = mContext.getString(textId);
			return this;
		}
		
		public Builder setNeutralButton(String text) {
			mNeutralButtonText = text;
			return this;
		}
		
		public Builder setCancelable(boolean isCancelable) {
			mCancelable = isCancelable;
			return this;
		}
		
		public Builder setTheme(int themeId) {
			mTheme = themeId;
			return this;
		}
		
		public Builder setInverseBackgroundForced(boolean force) {
			mInverseBackgroundForced = force;
			return this;
		}
		
		/**
		 * Checks checkedItems before any resource lookup, so a null array fails fast with
		 * IllegalArgumentException.
		 */
		public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems) {
			if (checkedItems == null) {
				throw new IllegalArgumentException();
			}
			
			return setMultiChoiceItems(mContext.getResources().getTextArray(itemsId), checkedItems);
		}
		
		/**
		 * Each id is resolved to a string through mContext, and the List overload then turns the
		 * strings into an array.
		 */
		public Builder setMultiChoiceItems(int[] itemIds, boolean[] checkedItems) {
			List<String> items = JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(itemIds), 
			new JSAArrayUtil.MapFunction<Integer, String>() {
				@Override
				public String map(Integer itemId) {
					return mContext.getString(itemId);
				}
			});
			
			return setMultiChoiceItems(items, checkedItems);
		}
		
		/**
		 * Items are flattened to Strings so the Builder stays serializable; any styling spans on
		 * the CharSequences are dropped.
		 */
		public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems) {
			if (items == null || checkedItems == null) {
				throw new IllegalArgumentException();
			}
			
			List<String> list = JSAArrayUtil.map(items, new JSAArrayUtil.MapFunction<CharSequence, String>() {
				@Override
				public String map(CharSequence item) {
					return item.toString();
				}
			});
			return setMultiChoiceItems(list, checkedItems);
		}
		
		public Builder setMultiChoiceItems(List<String> items, boolean[] checkedItems) {
			return setMultiChoiceItems(JSAArrayUtil.toArray(items, String.class), checkedItems);
		}
		
		/**
		 * Every multi-choice overload ends here. The arrays are stored as given, and their lengths
		 * are not compared.
		 */
		public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems) {
			if (items == null || checkedItems == null) {
				throw new IllegalArgumentException();
			}
			
			mMultiChoiceItems = items;
			mCheckedItems = checkedItems;
			return this;
		}
		
		/**
		 * The text array is resolved through mContext and then flattened to Strings by the
		 * CharSequence overload.
		 */
		public Builder setSingleChoiceItems(int itemsId, int checkedItem) {
			return setSingleChoiceItems(mContext.getResources().getTextArray(itemsId), checkedItem);
		}
		
		public Builder setSingleChoiceItems(int[] itemIds, final int checkedItem) {
			List<String> items = JSAArrayUtil.map(JSAArrayUtil.fromPrimitive(itemIds), new JSAArrayUtil.MapFunction<Integer, String>() {
				@Override
				public String map(Integer itemId) {
					return mContext.getString(itemId);
				}
			});

			return setSingleChoiceItems(items, checkedItem);
		}
		
		public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem) {
			if (items == null) {
				throw new IllegalArgumentException();
			}
			
			List<String> list = JSAArrayUtil.map(items, new JSAArrayUtil.MapFunction<CharSequence, String>() {
				@Override
				public String map(CharSequence item) {
					return item.toString();
				}
			});
			
			return setSingleChoiceItems(list, checkedItem);
		}
		
		public Builder setSingleChoiceItems(List<String> items, int checkedItem) {
			if (items == null) {
				throw new IllegalArgumentException();
			}
			
			return setSingleChoiceItems(JSAArrayUtil.toArray(items, String.class), checkedItem);
		}
		
		/**
		 * Every single-choice overload ends here. checkedItem is stored as given and is used as an
		 * index into items when the dialog is built.
		 */
		public Builder setSingleChoiceItems(String[] items, int checkedItem) {
			if (items == null) {
				throw new IllegalArgumentException();
			}
			
			mSingleChoiceItems = items;
			mCheckedItem = checkedItem;
			
			return this;
		}
	}
}
