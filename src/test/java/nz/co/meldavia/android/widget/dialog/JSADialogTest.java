/*
 * Checks that dialog fragment button clicks and cancels reach the hosting activity through its
 * DialogFragmentEventListener as an id, data and event type. show builds a PlainDialogFragment
 * with a configurator, id and data. It shows the fragment under a tag unique to its id and runs
 * the main looper so the dialog exists before its buttons are clicked.
 */
package nz.co.meldavia.android.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSADialogTest {

	public static class HostActivity extends FragmentActivity implements JSADialog.DialogFragmentEventListener {
		final List<String> events = new ArrayList<String>();

		@Override
		public void onDialogEvent(int id, Serializable data, JSADialog.DialogEvent dialogEvent) {
			// Each event is logged as id:data:type.
			events.add(id + ":" + data + ":" + dialogEvent.getType());
		}
	}

	static class PlainDialog extends JSADialog {
		PlainDialog(Context context) {
			super(context);
		}
	}

	public static class PlainDialogFragment extends JSADialog.DialogFragment<JSADialog.DialogConfigurator> {
		@Override
		protected JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
			return new PlainDialog(getActivity());
		}
	}

	private static JSADialog show(HostActivity activity, JSADialog.DialogConfigurator configurator, int id) {
		PlainDialogFragment fragment = new PlainDialogFragment();
		fragment.setDialogConfigurator(configurator);
		fragment.setId(id);
		fragment.setData("data");
		fragment.show(activity, "dialog" + id);
		shadowOf(Looper.getMainLooper()).idle();
		return fragment.getDialog();
	}

	@Test
	public void configuratorButtonsReachTheActivityAsOkAndCancelEvents() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

		// A decision configurator with Yes and No maps positive to ok and negative to cancel.
		show(activity, new JSADialog.DecisionDialogConfigurator("Yes", "No"), 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		show(activity, new JSADialog.DecisionDialogConfigurator("Yes", "No"), 2).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A default configurator has one neutral button labelled with its text, and clicking it
		// also reports ok.
		JSADialog single = show(activity, new JSADialog.DefaultDialogConfigurator("Fine"), 3);
		assertEquals("Fine", single.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		single.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("1:data:ok 2:data:cancel 3:data:ok", String.join(" ", activity.events));

		// with no id or data set, they arrive as 0 and null
		PlainDialogFragment bare = new PlainDialogFragment();
		bare.show(activity, "bare");
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling without any button click reports the cancel event type.
		bare.getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Index 3 because the three button events are already logged.
		assertEquals("0:null:" + JSADialog.DialogEvent.EVENT_CANCEL, activity.events.get(3));
	}
}
