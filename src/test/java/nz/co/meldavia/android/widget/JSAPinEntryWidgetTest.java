/*
 * Checks which PinListener callback the PIN widget fires once its fourth digit is filled, by
 * setting each digit field's text in turn under each entry mode. The recorder treats only 1234 as
 * valid. The widget's first four children are used as its digit fields, and resetPinDigits runs
 * between cases.
 */
package nz.co.meldavia.android.widget;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSAPinEntryWidgetTest {

	static class Recorder implements JSAPinEntryWidget.PinListener {
		final List<String> calls = new ArrayList<String>();

		@Override
		public boolean validatePin(String pin) {
			return pin.equals("1234");
		}

		@Override
		public void onPinEntryFinished(String pin) {
			calls.add("entered " + pin);
		}

		@Override
		public void onPinConfirmFailed() {
			calls.add("entry failed");
		}

		@Override
		public void onPinCreated(String pin) {
			calls.add("created " + pin);
		}

		@Override
		public void onPinConfirmed(String pin) {
			calls.add("confirmed " + pin);
		}

		@Override
		public void onInvalidPin(String pin) {
			calls.add("invalid " + pin);
		}
	}

	@Test
	public void theLastDigitReportsByModeAndValidity() {
		JSAPinEntryWidget widget = new JSAPinEntryWidget(RuntimeEnvironment.getApplication());
		Recorder recorder = new Recorder();
		widget.setPinListener(recorder);

		// Expected results: creation reports created whatever the digits; confirm reports
		// confirmed or invalid, and entry reports entered or entry failed, each decided by
		// validatePin.
		String[][] cases = {{"CREATION", "9999"}, {"CONFIRM", "1234"}, {"CONFIRM", "9999"}, {"ENTRY", "1234"}, {"ENTRY", "9999"}};
		for (String[] c : cases) {
			widget.setPinEntryMode(JSAPinEntryWidget.PinEntryMode.valueOf(c[0]));
			for (int i = 0; i < 4; i++) {
				((EditText) widget.getChildAt(i)).setText(c[1].substring(i, i + 1));
			}
			widget.resetPinDigits();
		}
		// three digits report nothing
		for (int i = 0; i < 3; i++) {
			((EditText) widget.getChildAt(i)).setText("1");
		}

		// Five calls, one per case, in case order.
		assertEquals("[created 9999, confirmed 1234, invalid 9999, entered 1234, entry failed]", recorder.calls.toString());
	}
}
