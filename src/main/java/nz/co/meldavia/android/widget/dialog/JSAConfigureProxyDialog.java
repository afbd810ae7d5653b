/*
 * Shows a two-button dialog that lets the user turn a JVM-wide proxy on or off and edit its host
 * and port. When the positive button is pressed, it writes or clears the proxySet, proxyHost and
 * proxyPort system properties. The dialog inflates its own layout in onCreate and seeds the fields
 * from JSANetworkUtil, passing it the stored host and port suggestions. It installs
 * DefaultConfigureProxyDialogConfigurator before the base onCreate runs, so the buttons and the
 * checkbox listener are in place before layout. The nested DialogFragment carries the title and
 * suggestions in its argument Bundle and rebuilds the dialog from them.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.util.JSANetworkUtil;

public class JSAConfigureProxyDialog extends JSADialog {

    /**
     * Fallbacks used by the shorter factory methods when the caller gives no host or port
     * suggestion.
     */
    private static final String DEFAULT_HOST_SUGGESTION = "192.168.0.2";
    private static final int DEFAULT_PORT_SUGGESTION = 8888;

    protected EditText mHostTextView;
    protected EditText mPortTextView;
    protected CheckBox mEnableProxyCheckBox;

    /**
     * Handed to JSANetworkUtil in onCreate alongside the current proxy lookup; the factories set
     * them, but the two shorter constructors leave them null and 0.
     */
    protected String mHostSuggestion;
    protected int mPortSuggestion;

    protected JSAConfigureProxyDialog(Context context) {
        super(context);
    }

    protected JSAConfigureProxyDialog(Context context, int theme) {
        super(context, theme);
    }

    protected JSAConfigureProxyDialog(Context context, String title, String hostSuggestion, int portSuggestion) {
        super(context, true, null);
        this.setTitle(title);
        mHostSuggestion = hostSuggestion;
        mPortSuggestion = portSuggestion;
    }

    public static JSAConfigureProxyDialog create(Context context) {
        return create(context, context.getString(R.string.JSAConfigureProxyDialog_title), DEFAULT_HOST_SUGGESTION, DEFAULT_PORT_SUGGESTION);
    }

    /**
     * Rejects a null context, title or host with IllegalArgumentException. The port is not
     * checked, so any int, including 0 or a negative value, is shown as given.
     */
    public static JSAConfigureProxyDialog create(Context context, String title, String hostSuggestion, int portSuggestion) {
        if(context == null || title == null || hostSuggestion == null) {
            throw new IllegalArgumentException();
        }
        JSAConfigureProxyDialog dialog = new JSAConfigureProxyDialog(context);
        dialog.setTitle(title);
        dialog.mHostSuggestion = hostSuggestion;
        dialog.mPortSuggestion = portSuggestion;
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Context context = this.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with no parent and handed to setView below, which must happen
        // before the base onCreate builds the AlertDialog content.
        View view = inflater.inflate(R.layout.jsa__configure_proxy_dialog, null);
        mHostTextView = (EditText) view.findViewById(R.id.host_edittext);
        mPortTextView = (EditText) view.findViewById(R.id.port_edittext);
        mEnableProxyCheckBox = (CheckBox) view.findViewById(R.id.enable_checkbox);
        
        mEnableProxyCheckBox.setChecked(JSANetworkUtil.isProxySet());
        mHostTextView.setText(JSANetworkUtil.getProxyHost(mHostSuggestion));
        mPortTextView.setText(Integer.toString(JSANetworkUtil.getProxyPort(mPortSuggestion)));

        // The text fields are editable only while the checkbox is ticked, so with no proxy set
        // both start disabled.
        mHostTextView.setEnabled(mEnableProxyCheckBox.isChecked());
        mPortTextView.setEnabled(mEnableProxyCheckBox.isChecked());

        this.setView(view);
        // Replaces any configurator already set, so that JSADialog.onCreate, called next, wires
        // the OK/Cancel buttons and the checkbox listener before the dialog is laid out.
        super.setDialogConfigurator(new DefaultConfigureProxyDialogConfigurator());
        super.onCreate(savedInstanceState);

        // The cast holds because the configurator was set just above; its onCreate re-syncs the
        // enabled state of the fields after base creation has run.
        DefaultConfigureProxyDialogConfigurator configurator = (DefaultConfigureProxyDialogConfigurator) this.getDialogConfigurator();
        configurator.onCreate(this);
    }

    public String getHost() {
        return mHostTextView.getText().toString();
    }

    /**
     * Returns -1 when the field text is not a whole int. For example, "" or "80a" give -1 while
     * "8080" gives 8080, and digits beyond the int range also give -1. The field is only bound
     * once onCreate has run.
     */
    public int getPort() {
        int port = -1;
        try {
            port = Integer.parseInt(mPortTextView.getText().toString());
        } catch(NumberFormatException ex) {
            // not a number: report -1
        }
        return port;
    }

    /**
     * Narrows the return type so chained calls keep the proxy dialog type.
     */
    @Override
    public JSAConfigureProxyDialog addButtonClickHandler(JSAOnEventListener<DialogEvent> handler) {
        return (JSAConfigureProxyDialog) super.addButtonClickHandler(handler);
    }
    
    public interface ConfigureProxyDialogConfigurator extends DialogConfigurator {
        void onCreate(JSAConfigureProxyDialog dialog);
    }

    public static class DefaultConfigureProxyDialogConfigurator extends DecisionDialogConfigurator implements ConfigureProxyDialogConfigurator {

        private static final long serialVersionUID = -145428351711271871L;

        public DefaultConfigureProxyDialogConfigurator() {
            super();
        }

        public DefaultConfigureProxyDialogConfigurator(String positiveButtonText, String negativeButtonText) {
            super(positiveButtonText, negativeButtonText);
        }

        public DefaultConfigureProxyDialogConfigurator(Context context, int positiveButtonTextId, int negativeButtonTextId) {
            super(context, positiveButtonTextId, negativeButtonTextId);
        }

        @Override
        public void configure(final JSADialog dialog) {
            final JSAConfigureProxyDialog proxyDialog = (JSAConfigureProxyDialog) dialog;
            // Re-applies the enabled state on each toggle. configure runs from JSADialog.onCreate,
            // after this dialog's onCreate has found the views, so the fields are bound here.
            proxyDialog.mEnableProxyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateDialogView(proxyDialog);
                }
            });
            this.updateDialogView(proxyDialog);
            // Adds the positive and negative buttons through DecisionDialogConfigurator.
            super.configure(dialog);
        }

        @Override
        public void onCreate(JSAConfigureProxyDialog dialog) {
            this.updateDialogView(dialog);
        }

        protected void updateDialogView(JSAConfigureProxyDialog dialog) {
            dialog.mHostTextView.setEnabled(dialog.mEnableProxyCheckBox.isChecked());
            dialog.mPortTextView.setEnabled(dialog.mEnableProxyCheckBox.isChecked());
        }
        
        @Override
        protected void onOkButtonClick(final JSADialog dialog) {
            final JSAConfigureProxyDialog proxyDialog = (JSAConfigureProxyDialog) dialog;
            // The base call fires the OK event and dismisses first, so OK listeners run before the
            // system properties below change.
            super.onOkButtonClick(dialog);
            // Host and port are copied as raw text with no parsing, so a non-numeric port is
            // stored as typed; unticking the box removes all three keys.
            if(proxyDialog.mEnableProxyCheckBox.isChecked()) {
                System.getProperties().put("proxySet", "true");
                System.getProperties().put("proxyHost", proxyDialog.mHostTextView.getText().toString());
                System.getProperties().put("proxyPort", proxyDialog.mPortTextView.getText().toString());
            } else {
                System.getProperties().remove("proxySet");
                System.getProperties().remove("proxyHost");
                System.getProperties().remove("proxyPort");
            }
        }
    }

    public static class DialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {

        /**
         * Bundle keys for the suggestions, stored next to the title written by putArgumentTitle.
         */
        private static final String HOST_SUGGESTION = "host_suggestion";
        private static final String PORT_SUGGESTION = "port_suggestion";

        public static DialogFragment create(Context context) {
            return create(context.getString(R.string.JSAConfigureProxyDialog_title));
        }

        public static DialogFragment create(String title) {
            return create(title, DEFAULT_HOST_SUGGESTION, DEFAULT_PORT_SUGGESTION);
        }

        public static DialogFragment create(String title, String hostSuggestion, int portSuggestion) {
            if(title == null || hostSuggestion == null) {
                throw new IllegalArgumentException();
            }
            DialogFragment fragment = new DialogFragment();
            fragment.putArgumentTitle(title);
            fragment.putArgumentString(HOST_SUGGESTION, hostSuggestion);
            fragment.putArgumentInt(PORT_SUGGESTION, portSuggestion);
            return fragment;
        }

        @Override
        public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
            String title = this.getArgumentTitle();
            String hostSuggestion = this.getArgumentString(HOST_SUGGESTION, null);
            // A missing port argument becomes 0. The dialog is rebuilt from the arguments each
            // time the fragment creates it, so the suggestions persist when the fragment is
            // recreated.
            int portSuggestion = this.getArgumentInt(PORT_SUGGESTION, 0);
            return JSAConfigureProxyDialog.create(getActivity(), title, hostSuggestion, portSuggestion);
        }

        @Override
        public JSAConfigureProxyDialog getDialog() {
            return (JSAConfigureProxyDialog) super.getDialog();
        }
    }
}
