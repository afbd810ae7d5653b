/*
 * Checks the model's property events and its save and load round trip, using a model stored in a
 * SharedPreferences file named test. setPersistentProperty sends each change to a registered
 * listener's onEvent and to any of its methods marked with EventMethod for that property name. The
 * Trojan helpers save a model, register a dispatch listener and load the saved values into another
 * model, reporting through the load listener.
 */
package nz.co.meldavia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

@RunWith(RobolectricTestRunner.class)
public class JSAModelTest {

	static class Model extends JSAModel {
		private static final long serialVersionUID = 1L;

		Model(Context context) {
			super(context);
		}

		@Override
		protected SharedPreferences getSharedPreferences() {
			return getContext().getSharedPreferences("test", 0);
		}
	}

	/**
	 * Records every property name in onEvent and, separately, name=value pairs from the method
	 * annotated for property a.
	 */
	static class Listener implements JSAOnEventListener<JSAPropertyChangeEvent> {
		final List<String> plain = new ArrayList<String>();
		final List<String> annotated = new ArrayList<String>();

		@Override
		public void onEvent(JSAPropertyChangeEvent event) {
			plain.add(event.getPropertyName());
		}

		@JSAModel.EventMethod("a")
		private void onEventA(JSAPropertyChangeEvent event) {
			annotated.add(event.getPropertyName() + "=" + event.getValue());
		}
	}

	/**
	 * Its onEvent carries the annotation, so it hears property b only.
	 */
	static class OnEventAnnotatedListener implements JSAOnEventListener<JSAPropertyChangeEvent> {
		final List<String> received = new ArrayList<String>();

		@Override
		@JSAModel.EventMethod("b")
		public void onEvent(JSAPropertyChangeEvent event) {
			received.add(event.getPropertyName());
		}
	}

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void eventMethodsGetOnlyTheirPropertiesAndListenersAreCalledOnce() {
		Model model = new Model(mContext);
		Listener listener = new Listener();
		OnEventAnnotatedListener onEventAnnotated = new OnEventAnnotatedListener();

		model.registerListener(listener);
		// A second registration of the same listener returns false and gives no second call per
		// event.
		assertFalse(model.registerListener(listener));
		model.registerListener(onEventAnnotated);

		model.setPersistentProperty("a", 1);
		model.setPersistentProperty("b", 2);

		// Both properties reach the plain onEvent once each, while onEventA sees only a.
		assertEquals(Arrays.asList("a", "b"), listener.plain);
		assertEquals(Collections.singletonList("a=1"), listener.annotated);
		// an annotated onEvent only hears its own properties
		assertEquals(Collections.singletonList("b"), onEventAnnotated.received);

		model.unregisterListener(listener);
		model.setPersistentProperty("a", 3);
		// After unregistering, a later change to a no longer reaches the annotated method.
		assertEquals(Collections.singletonList("a=1"), listener.annotated);

		// events are equal by property alone, so a hash set holds one per property
		assertEquals(1, new HashSet<JSAPropertyChangeEvent>(Arrays.asList(new JSAPropertyChangeEvent("a", 1), new JSAPropertyChangeEvent("a", 2))).size());
	}

	@Test
	public void savedModelLoadsBackKeepingPropertiesDispatchedBeforeTheLoad() {
		Model saved = new Model(mContext);
		saved.setPersistentProperty("a", 1, false);
		saved.setPersistentProperty("b", 2, false);
		// Saves a=1 and b=2 with no listener.
		JSAModel.Trojan.saveModel(saved, null);

		Model loaded = new Model(mContext);
		Listener listener = new Listener();
		loaded.registerListener(listener);
		RecordingLoadListener recorder = new RecordingLoadListener();
		JSAModel.Trojan.registerEventDispatchListener(loaded, recorder);
		// a changes before the load, so the loaded model must keep 5 rather than the saved 1.
		loaded.setPersistentProperty("a", 5);
		// Clears the event from that change so that only events from the load remain.
		listener.plain.clear();

		JSAModel.Trojan.loadModelInto(loaded, recorder);

		assertEquals((Serializable) 5, loaded.getPersistentProperty("a"));
		assertEquals((Serializable) 2, loaded.getPersistentProperty("b"));
		// only the loaded value is announced
		assertEquals(Collections.singletonList("b"), listener.plain);
		// onLoadModelIntoComplete runs once for the one load.
		assertEquals(1, recorder.completed);

		// a load with no listener takes every saved value
		Model unheard = new Model(mContext);
		JSAModel.Trojan.loadModelInto(unheard, null);
		assertEquals((Serializable) 1, unheard.getPersistentProperty("a"));
	}

	/**
	 * Load listener that returns true from onLoadModelInto, counts completions and turns any load
	 * exception into a test failure.
	 */
	static class RecordingLoadListener extends JSAModel.SimpleEventDispatchListener implements JSAModelBaseSerialize.OnLoadModelIntoListener {
		int completed;

		@Override
		public boolean onLoadModelInto() {
			return true;
		}

		@Override
		public void onLoadModelIntoComplete() {
			completed++;
		}

		@Override
		public void onLoadModelIntoException(Exception exception, boolean fileExists) {
			throw new AssertionError(exception);
		}
	}
}
