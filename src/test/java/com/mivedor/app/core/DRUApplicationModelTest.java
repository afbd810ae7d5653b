/*
 * Tests the search history kept by the application model. Words are stored once, in first-added
 * order, and are read back by a separately built model and by a singleton rebuilt after the old
 * one is dropped. Clearing through one model empties what the other reads.
 */
package com.mivedor.app.core;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.mivedor.app.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

public class DRUApplicationModelTest extends AppTestBase {

	@Test
	public void historyIsStoredOnceInOrderAndSplitBackWhole() {
		DRUApplicationModel model = DRUApplication.getApplicationModel();
		model.addSearchWord("aspirin, 100 mg");
		model.addSearchWord("Ibuprofen");
		// The repeated word keeps its first place, so the stored list is two long with aspirin
		// first.
		model.addSearchWord("aspirin, 100 mg");

		// a later run reads the stored history
		DRUApplicationModel later = new DRUApplicationModel(RuntimeEnvironment.getApplication());
		assertEquals(Arrays.asList("aspirin, 100 mg", "Ibuprofen"), later.getHistory());
		Cursor cursor = later.getHistoryCursor();
		assertEquals(2, cursor.getCount());
		cursor.moveToLast();
		assertEquals("Ibuprofen", cursor.getString(cursor.getColumnIndexOrThrow("drug")));
		cursor.close();

		// Clearing through the first model and then reading through the second shows that both
		// read the same stored history.
		model.clearHistory();
		assertEquals(Collections.emptyList(), later.getHistory());
		model.addSearchWord("Naproxen");
		assertEquals(Collections.singletonList("Naproxen"), later.getHistory());
	}

	@Test
	public void aNewProcessAddsToTheStoredHistory() {
		DRUApplication.getApplicationModel().addSearchWord("Ibuprofen");
		// Dropping the singletons makes the next getApplicationModel call build a new model over
		// the same storage, as a new process would.
		dropApplicationSingletons();

		DRUApplication.getApplicationModel().addSearchWord("Metformin");
		assertEquals(Arrays.asList("Ibuprofen", "Metformin"), DRUApplication.getApplicationModel().getHistory());
	}
}
