/*
 * Listens for editor actions on the dialog's text field. When the action is Done, it hides the
 * soft keyboard using the input view's window token, then passes the text input dialog to the
 * configurator's OK handler.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class JSATextInputDoneActionListener
  implements TextView.OnEditorActionListener
{
  final JSATextInputDialog.DefaultTextInputDialogConfigurator configurator;
  private final JSADialog dialog;
  private final JSATextInputDialog textInputDialog;

  JSATextInputDoneActionListener(JSATextInputDialog.DefaultTextInputDialogConfigurator configurator, JSADialog dialog, JSATextInputDialog textInputDialog)
  {
    this.configurator = configurator;
    this.dialog = dialog;
    this.textInputDialog = textInputDialog;
  }

  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
  {
    // Done hides the keyboard and confirms the dialog
    if (actionId == EditorInfo.IME_ACTION_DONE)
    {
      ((InputMethodManager)this.dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.textInputDialog.mInputTextView.getWindowToken(), 0);
      // The keyboard is hidden before the OK handler runs.
      this.configurator.onOkButtonClick(this.textInputDialog);
    }
    // Returning false reports the action as unhandled, so the TextView's own default handling for
    // it still runs, even after Done was processed here.
    return false;
  }
}
