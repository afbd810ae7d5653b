/*
 * Provides an AlertDialog base whose buttons are set up by a pluggable, serializable
 * DialogConfigurator and whose button clicks are broadcast as DialogEvent objects to a composite
 * listener. JSADialog.onCreate runs the configurator, or a single-button default, before
 * AlertDialog builds its content. The configurators attach click handlers that fire an event and
 * then dismiss. The nested DialogFragment stores title, configurator, id, data and flags in its
 * argument Bundle and builds the dialog through a subclass hook. It forwards events from that
 * dialog, plus fragment cancellation, to the host activity when the activity implements
 * DialogFragmentEventListener.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.Serializable;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Acts as its own listener registry by delegating the JSAICompositeEventListener methods to
 * mListener.
 */
public abstract class JSADialog extends AlertDialog implements JSAICompositeEventListener<JSADialog.DialogEvent> {

    /**
     * Receives every DialogEvent the configurators fire; the nested configurators reach it
     * directly through dialog.mListener.
     */
    private JSACompositeEventListener<DialogEvent> mListener = new JSACompositeEventListener<JSADialog.DialogEvent>();
    /**
     * When null, onCreate falls back to a fresh DefaultDialogConfigurator each time.
     */
    private DialogConfigurator mDialogConfigurator;

    protected JSADialog(Context context) {
        super(context);
    }

    protected JSADialog(Context context, int theme) {
        super(context, theme);
    }

    protected JSADialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected JSADialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, DialogConfigurator dialogConfigurator) {
        super(context, cancelable, cancelListener);
        this.mDialogConfigurator = dialogConfigurator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Configuring first matters: buttons set with setButton before AlertDialog.onCreate are
        // the ones laid out. The default gives a single neutral OK button.
        if(mDialogConfigurator != null) {
            mDialogConfigurator.configure(this);
        } else {
            (new DefaultDialogConfigurator()).configure(this);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Does the same as registerListener but returns the dialog for chaining and drops the
     * registration result.
     */
    public JSADialog addButtonClickHandler(JSAOnEventListener<DialogEvent> handler) {
        mListener.registerListener(handler);
        return this;
    }
    
    /**
     * Both addButtonClickHandler and these methods use the one mListener registry, so button
     * events reach listeners added through either path.
     */
    @Override
    public boolean isListenerRegistered(JSAOnEventListener<DialogEvent> l) {
        return mListener.isListenerRegistered(l);
    }
    
    @Override
    public boolean registerListener(JSAOnEventListener<DialogEvent> l) {
        return mListener.registerListener(l);
    }
    
    @Override
    public boolean unregisterListener(JSAOnEventListener<DialogEvent> l) {
        return mListener.unregisterListener(l);
    }

    protected JSACompositeEventListener<DialogEvent> getListener() {
        return mListener;
    }

    protected DialogConfigurator getDialogConfigurator() {
        return mDialogConfigurator;
    }

    /**
     * Only takes effect if called before onCreate, because the configurator is read there once.
     */
    protected void setDialogConfigurator(DialogConfigurator configurator) {
        this.mDialogConfigurator = configurator;
    }

    /**
     * Serializable so a configurator can be stored in a fragment's argument Bundle and restored
     * with it.
     */
    public interface DialogConfigurator extends Serializable {
        void configure(JSADialog dialog);
    }

    /**
     * The type is one of EVENT_OK, EVENT_CANCEL or EVENT_NEUTRAL; the dialog is null when the
     * event comes from fragment cancellation.
     */
    public static class DialogEvent extends JSAEvent {

        protected final JSADialog mDialog;
        protected final String mType;

        public final static String EVENT_OK = "ok";
        public final static String EVENT_CANCEL = "cancel";
        public final static String EVENT_NEUTRAL = "neutral";

        protected DialogEvent(JSADialog dialog, String type) {
            super();
            this.mDialog = dialog;
            this.mType = type;
        }

        public JSADialog getDialog() {
            return mDialog;
        }

        public String getType() {
            return mType;
        }
    }

    /**
     * Installs one neutral button whose click reports EVENT_OK, not EVENT_NEUTRAL, and then
     * dismisses.
     */
    public static class DefaultDialogConfigurator implements DialogConfigurator {

        private static final long serialVersionUID = -7719445770044434561L;

        private String mButtonText;

        public DefaultDialogConfigurator() {
        }

        public DefaultDialogConfigurator(String text) {
            this.mButtonText = text;
        }

        @Override
        public void configure(final JSADialog dialog) {
            // The resolved label is kept in the field, so later dialogs configured by the same
            // instance reuse the string from the first context.
            if(mButtonText == null) {
                mButtonText = dialog.getContext().getString(android.R.string.ok);
            }
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, mButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onButtonClick(dialog);
                }
            });
        }

        /**
         * Listeners run before dismiss, so they can still read the dialog's views.
         */
        protected void onButtonClick(JSADialog dialog) {
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_OK));
            dialog.dismiss();
        }
    }

    /**
     * Installs a positive and a negative button mapped to EVENT_OK and EVENT_CANCEL. Subclasses
     * override the click hooks to add behaviour and call super to keep the event and the dismiss.
     */
    public static class DecisionDialogConfigurator implements DialogConfigurator {

        private static final long serialVersionUID = 5901699836023802819L;

        private String mPositiveButtonText;
        private String mNegativeButtonText;

        public DecisionDialogConfigurator() {
            super();
        }

        /**
         * Resolves both labels at once from the given context, whereas the no-argument form
         * resolves them lazily in configure.
         */
        public DecisionDialogConfigurator(Context context, int positiveButtonTextId, int negativeButtonTextId) {
            this(context.getString(positiveButtonTextId), context.getString(negativeButtonTextId));
        }

        public DecisionDialogConfigurator(String positiveButtonText, String negativeButtonText) {
            super();
            this.mPositiveButtonText = positiveButtonText;
            this.mNegativeButtonText = negativeButtonText;
        }

        @Override
        public void configure(final JSADialog dialog) {
            if(mPositiveButtonText == null) {
                mPositiveButtonText = dialog.getContext().getString(android.R.string.ok);
            }
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onOkButtonClick(dialog);
                }
            });

            if(mNegativeButtonText == null) {
                mNegativeButtonText = dialog.getContext().getString(android.R.string.cancel);
            }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onCancelButtonClick(dialog);
                }
            });
        }

        protected void onOkButtonClick(JSADialog dialog) {
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_OK));
            dialog.dismiss();
        }

        protected void onCancelButtonClick(JSADialog dialog) {
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_CANCEL));
            dialog.dismiss();
        }

        protected void onNeutralButtonClick(JSADialog dialog) {
            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_NEUTRAL));
            dialog.dismiss();
        }
    }

    /**
     * Keeps every setting in the argument Bundle rather than in fields, so settings come back when
     * the framework recreates the fragment. C limits which configurator type setDialogConfigurator
     * accepts.
     */
    public static abstract class DialogFragment<C extends DialogConfigurator> extends android.support.v4.app.DialogFragment {

        /**
         * Used by the show, showAllowingStateLoss, showNoCallback and removeDialog overloads that
         * take no tag, so without explicit tags only one such dialog is kept at a time.
         */
        public static final String DEFAULT_FRAGMENT_TAG = "dialog";

        protected static final String ARGUMENT_TITLE = "title";
        protected static final String ARGUMENT_DIALOG_CONFIGURATOR = "dialog_configurator";
        protected static final String ARGUMENT_CANCELABLE = "cancelable";
        protected static final String ARGUMENT_THEME = "theme";
        protected static final String ARGUMENT_INVERSE_BACKGROUND_FORCED = "inverse_background_forced";

        /**
         * These let one activity listener tell dialogs apart; they are passed back unchanged with
         * every event.
         */
        protected static final String DIALOG_ID = "dialog_id";
        protected static final String DIALOG_DATA = "dialog_data";
        
        public DialogFragment<C> setId(int id) {
            Bundle arguments = (this.getArguments() != null) ? this.getArguments() : new Bundle();
            arguments.putInt(DIALOG_ID, id);
            this.setArguments(arguments);
            return this;
        }
        
        public DialogFragment<C> setData(Serializable data) {
            Bundle arguments = (this.getArguments() != null) ? this.getArguments() : new Bundle();
            arguments.putSerializable(DIALOG_DATA, data);
            this.setArguments(arguments);
            return this;
        }

        /**
         * The intersection bound requires the caller to be an activity that also receives dialog
         * events; showNoCallback drops that requirement.
         */
        public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(F activity) {
            this.showInternal(activity, DialogFragment.DEFAULT_FRAGMENT_TAG, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(F activity, String tag) {
            if(tag == null) {
                throw new IllegalArgumentException();
            }
            this.showInternal(activity, tag, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void show(F activity) {
            this.showInternal(activity, DialogFragment.DEFAULT_FRAGMENT_TAG);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void show(F activity, String fragmentTag) {
            if(fragmentTag == null) {
                throw new IllegalArgumentException();
            }
            this.showInternal(activity, fragmentTag);
        }

        public void showNoCallback(FragmentActivity activity) {
            this.showInternal(activity, DialogFragment.DEFAULT_FRAGMENT_TAG);
        }

        public void showNoCallback(FragmentActivity activity, String fragmentTag) {
            if(fragmentTag == null) {
                throw new IllegalArgumentException();
            }
            this.showInternal(activity, fragmentTag);
        }

        protected void showInternal(FragmentActivity activity, String fragmentTag) {
            this.showInternal(activity, fragmentTag, false);
        }

        /**
         * Any fragment already under the same tag is removed in the same transaction, so showing
         * twice with one tag leaves only the newest dialog. With allowStateLoss, the add is
         * committed even after the activity has saved its state, and that change may be lost on
         * restore.
         */
        protected void showInternal(FragmentActivity activity, String fragmentTag, boolean allowStateLoss) {
            if(fragmentTag == null) {
                throw new IllegalArgumentException();
            }
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment previousFragment = fm.findFragmentByTag(fragmentTag);
            if(previousFragment != null) {
                ft.remove(previousFragment);
            }
            if(!allowStateLoss) {
                this.show(ft, fragmentTag);
            } else {
                ft.add(this, fragmentTag);
                ft.commitAllowingStateLoss();
            }
        }

        public static boolean removeDialog(FragmentActivity activity) {
            return removeDialog(activity, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialog(FragmentActivity activity, String tag) {
            return removeDialog(activity.getSupportFragmentManager(), tag);
        }

        /**
         * Returns true only when a fragment under the tag exists and is a support DialogFragment,
         * which is then dismissed. No fragment, or a fragment of any other kind, gives false.
         */
        public static boolean removeDialog(FragmentManager fm, String tag) {
            boolean removed = false;
            Fragment fragment = fm.findFragmentByTag(tag);
            if(fragment != null && fragment instanceof android.support.v4.app.DialogFragment) {
                android.support.v4.app.DialogFragment df = (android.support.v4.app.DialogFragment) fragment;
                df.dismiss();
                removed = true;
            }
            return removed;
        }

        /**
         * Final so every subclass gets the same post-processing. The argument title overrides any
         * title the subclass set, a stored configurator replaces the dialog's own, and a
         * DialogFragmentListener is registered to forward events.
         */
        @Override
        public final JSADialog onCreateDialog(Bundle savedInstanceState) {
            JSADialog dialog = this.onCreateDialogInternal(savedInstanceState);
            dialog.setInverseBackgroundForced(this.getArgumentInverseBackgroundForced());
            String title = this.getArgumentTitle();
            if(title != null) {
                dialog.setTitle(title);
            }
            // The dialog's onCreate runs later, when it is shown, so JSADialog.onCreate reads the
            // configurator set here.
            DialogConfigurator configurator = this.getArgumentDialogConfigurator();
            if(configurator != null) {
                dialog.setDialogConfigurator(configurator);
            }
            dialog.registerListener(new DialogFragmentListener(this));
            return dialog;
        }

        /**
         * Handles cancellation that does not go through a button, such as the back key. The
         * forwarded event has a null dialog, so activity handlers cannot use getDialog for it.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            dispatchDialogEvent(new DialogEvent(null, DialogEvent.EVENT_CANCEL));
        }

        /**
         * Without a listening activity the event is dropped. The id defaults to 0 and the data to
         * null when they were never set.
         */
        final void dispatchDialogEvent(DialogEvent dialogEvent) {
            if(this.getActivity() instanceof DialogFragmentEventListener) {
                DialogFragmentEventListener listener = (DialogFragmentEventListener) getActivity();
                int dialogId = this.getArgumentInt(DIALOG_ID, 0);
                Serializable dialogData = this.getArgumentSerializable(DIALOG_DATA);
                listener.onDialogEvent(dialogId, dialogData, dialogEvent);
            }
        }

        /**
         * The returned dialog must not be null, because onCreateDialog calls methods on it
         * directly.
         */
        protected abstract JSADialog onCreateDialogInternal(Bundle savedInstanceState);

        @Override
        public JSADialog getDialog() {
            return (JSADialog) super.getDialog();
        }

        protected Bundle putArgumentTitle(String title) {
            return putArgumentString(ARGUMENT_TITLE, title);
        }

        protected Bundle putArgumentTitle(Context context, int title) {
            return putArgumentString(ARGUMENT_TITLE, context.getString(title));
        }

        protected Bundle putArgumentDialogConfigurator(C dialogConfigurator) {
            return putArgumentSerializable(ARGUMENT_DIALOG_CONFIGURATOR, dialogConfigurator);
        }

        protected Bundle putArgumentTheme(int theme) {
            return putArgumentInt(ARGUMENT_THEME, theme);
        }

        protected Bundle putArgumentInverseBackgroundForced(boolean forced) {
            return putArgumentBoolean(ARGUMENT_INVERSE_BACKGROUND_FORCED, forced);
        }

        /**
         * Each put method merges into the existing Bundle, or starts a new one, and then sets it
         * back so the fragment holds it.
         */
        protected Bundle putArgumentString(String key, String value) {
            Bundle arguments;
            if(this.getArguments() != null) {
                arguments = this.getArguments();
            } else {
                arguments = new Bundle();
            }
            arguments.putString(key, value);
            this.setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentInt(String key, int value) {
            Bundle arguments;
            if(this.getArguments() != null) {
                arguments = this.getArguments();
            } else {
                arguments = new Bundle();
            }
            arguments.putInt(key, value);
            this.setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentBoolean(String key, boolean value) {
            Bundle arguments;
            if(this.getArguments() != null) {
                arguments = this.getArguments();
            } else {
                arguments = new Bundle();
            }
            arguments.putBoolean(key, value);
            this.setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentSerializable(String key, Serializable value) {
            Bundle arguments;
            if(this.getArguments() != null) {
                arguments = this.getArguments();
            } else {
                arguments = new Bundle();
            }
            arguments.putSerializable(key, value);
            this.setArguments(arguments);
            return arguments;
        }

        protected Bundle putArgumentCharSequence(String key, CharSequence value) {
            Bundle arguments;
            if(this.getArguments() != null) {
                arguments = this.getArguments();
            } else {
                arguments = new Bundle();
            }
            arguments.putCharSequence(key, value);
            this.setArguments(arguments);
            return arguments;
        }

        protected String getArgumentTitle() {
            return getArgumentString(ARGUMENT_TITLE, null);
        }

        protected DialogConfigurator getArgumentDialogConfigurator() {
            return (DialogConfigurator) getArgumentSerializable(ARGUMENT_DIALOG_CONFIGURATOR);
        }

        protected int getArgumentTheme() {
            return getArgumentInt(ARGUMENT_THEME, 0);
        }

        protected boolean getArgumentInverseBackgroundForced() {
            return getArgumentBoolean(ARGUMENT_INVERSE_BACKGROUND_FORCED, false);
        }

        /**
         * containsKey makes an absent key return the default, while a key stored with a null value
         * returns null.
         */
        protected String getArgumentString(String key, String defaultValue) {
            Bundle arguments = this.getArguments();
            return (arguments != null && arguments.containsKey(key)) ? arguments.getString(key) : defaultValue;
        }

        /**
         * Absent keys fall back to defaultValue through Bundle.getInt itself.
         */
        protected int getArgumentInt(String key, int defaultValue) {
            Bundle arguments = this.getArguments();
            return (arguments != null) ? arguments.getInt(key, defaultValue) : defaultValue;
        }

        protected boolean getArgumentBoolean(String key, boolean defaultValue) {
            Bundle arguments = this.getArguments();
            return (arguments != null) ? arguments.getBoolean(key, defaultValue) : defaultValue;
        }

        /**
         * Returns null both when there are no arguments and when the key is absent.
         */
        protected Serializable getArgumentSerializable(String key) {
            Bundle arguments = this.getArguments();
            return (arguments != null) ? arguments.getSerializable(key) : null;
        }

        protected CharSequence getArgumentCharSequence(String key, CharSequence defaultValue) {
            Bundle arguments = this.getArguments();
            return (arguments != null && arguments.containsKey(key)) ? arguments.getCharSequence(key) : defaultValue;
        }

        /**
         * These fluent setters only write arguments, so they affect a dialog built after they are
         * called, not one already showing.
         */
        public DialogFragment<C> setTitle(String title) {
            this.putArgumentTitle(title);
            return this;
        }

        public DialogFragment<C> setDialogConfigurator(C configurator) {
            this.putArgumentDialogConfigurator(configurator);
            return this;
        }

        public DialogFragment<C> setTheme(int theme) {
            this.putArgumentTheme(theme);
            return this;
        }

        public DialogFragment<C> setInverseBackgroundForced(boolean inverseBackgroundForced) {
            this.putArgumentInverseBackgroundForced(inverseBackgroundForced);
            return this;
        }
    }

    /**
     * Holds the fragment raw-typed. One instance is registered per created dialog and forwards
     * each DialogEvent to that fragment's dispatchDialogEvent.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static class DialogFragmentListener implements JSAOnEventListener<DialogEvent> {
        private JSADialog.DialogFragment mFragment;

        public DialogFragmentListener(JSADialog.DialogFragment fragment) {
            this.mFragment = fragment;
        }

        @Override
        public void onEvent(DialogEvent event) {
            mFragment.dispatchDialogEvent(event);
        }
    }

    /**
     * Implemented by the host activity; id and data are the values given to setId and setData, or
     * 0 and null.
     */
    public interface DialogFragmentEventListener {
        void onDialogEvent(int id, Serializable data, DialogEvent dialogEvent);
    }
}
