package nz.co.meldavia.android.widget.dialog;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Lets the keyboard's Done key act like the OK button; other editor actions are ignored.
 */
class JSATextInputDialog$DefaultTextInputDialogConfigurator$1
  implements TextView.OnEditorActionListener
{
  final JSATextInputDialog.DefaultTextInputDialogConfigurator configurator;
  private final JSADialog dialog;
  private final JSATextInputDialog textInputDialog;

  JSATextInputDialog$DefaultTextInputDialogConfigurator$1(JSATextInputDialog.DefaultTextInputDialogConfigurator configurator, JSADialog dialog, JSATextInputDialog textInputDialog)
  {
    this.configurator = configurator;
    this.dialog = dialog;
    this.textInputDialog = textInputDialog;
  }

  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
  {
    // 6 is the "done" IME action: hide the keyboard and confirm the dialog
    if (actionId == 6)
    {
      ((InputMethodManager)this.dialog.getContext().getSystemService("input_method")).hideSoftInputFromWindow(this.textInputDialog.mInputTextView.getWindowToken(), 0);
      // The keyboard is hidden first, while the input view's window token is still at hand.
      this.configurator.onOkButtonClick(this.textInputDialog);
    }
    // Returning false leaves the action unconsumed, so the editor's default handling still runs,
    // even after Done.
    return false;
  }
}
