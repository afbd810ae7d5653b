/*
 * Checks the main screen's drug search box by typing into its AutoCompleteTextView, waiting for
 * the cursor adapter's suggestions and tapping entries in its drop-down. type and pick work on the
 * activity and search field built with each test instance. Picking or submitting starts a web
 * activity whose DRUWebPage extra nextPage reads back. The tests cover suggestion order,
 * duplicates between match kinds, the query row shown when nothing matches directly, and the
 * search history.
 */
package com.mivedor.app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.os.Looper;
import android.widget.CursorAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.mivedor.app.AppTestBase;
import com.mivedor.app.R;
import com.mivedor.app.core.DRUApplication;
import com.mivedor.app.ui.DRUMainFragmentActivity;
import com.mivedor.app.ui.web.DRUWebPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DRUMainFragmentSearchTest extends AppTestBase {

	private final DRUMainFragmentActivity mActivity = Robolectric.buildActivity(DRUMainFragmentActivity.class).setup().get();
	private final AutoCompleteTextView mSearch = (AutoCompleteTextView) mActivity.findViewById(R.id.search_autocompletetextview);

	/** Types the text and returns the suggestions' texts once they are shown. */
	private List<String> type(String text) throws Exception {
		mSearch.requestFocus();
		mSearch.setText(text);
		final CursorAdapter adapter = (CursorAdapter) mSearch.getAdapter();
		// An empty query waits for the history list rather than drug rows.
		final String drug = text.isEmpty() ? null : text;
		// The wait ends only when the cursor fits the query: for history, a cursor without a
		// popularity column; for a drug query, one with a suggest_text_1 column whose first drug
		// name holds the query's first letter. This keeps a stale cursor from the previous query
		// from being read.
		idleUntil(() -> adapter.getCursor() != null && adapter.getCount() > 0 && (drug == null
				? adapter.getCursor().getColumnIndex("popularity") < 0 : adapter.getCursor().getColumnIndex("suggest_text_1") >= 0 && matches(adapter, drug)));
		List<String> suggestions = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			suggestions.add(adapter.convertToString((Cursor) adapter.getItem(i)).toString());
		}
		return suggestions;
	}

	private static boolean matches(CursorAdapter adapter, String query) {
		Cursor first = (Cursor) adapter.getItem(0);
		// Compares only the first character, ignoring case; for "zep" it is enough that the first
		// drug name contains a "z".
		return first.getString(first.getColumnIndex("drug")).toLowerCase().contains(query.substring(0, 1).toLowerCase());
	}

	private DRUWebPage nextPage() {
		return (DRUWebPage) shadowOf(mActivity).getNextStartedActivity().getSerializableExtra("WEB_PAGE");
	}

	/** Taps the suggestion in the drop-down list. */
	private void pick(int position) {
		mSearch.showDropDown();
		// Reads the private mPopup field by reflection to get the drop-down's ListView.
		ListView list = ((ListPopupWindow) ReflectionHelpers.getField(mSearch, "mPopup")).getListView();
		// Builds the row view and clicks it, passing the position as the id too, then runs the
		// main looper so the started activity is recorded.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typingSuggestsPrefixThenContainsThenPhoneticMatches() throws Exception {
		// prefix matches come first, even before a more popular contains match
		assertEquals(Arrays.asList("Lorazepam", "Loratadine", "Hydrochlorothiazide"), type("lor"));
		// contains matches by popularity, then the phonetic ones ("zep" sounds like Cipro...)
		assertEquals(Arrays.asList("Lorazepam", "Clonazepam", "Diazepam", "Ciprofloxacin"), type("zep"));
	}

	@Test
	public void aContainsMatchIsNotSuggestedAgainAsAPhoneticMatch() throws Exception {
		assertEquals(Collections.singletonList("Warfarin"), type("arfarin"));
		assertEquals(Collections.singletonList("Ibuprofen"), type("up"));
	}

	@Test
	public void withoutDirectMatchesTheQueryRowComesBeforePhoneticMatches() throws Exception {
		assertEquals(Arrays.asList("sertraleen", "Sertraline"), type("sertraleen"));

		// picking the no-direct-results row searches for the typed text
		pick(0);
		DRUWebPage page = nextPage();
		// The query row opens a page named by the typed text and adds that text to the history.
		assertEquals("sertraleen", page.name);
		assertEquals(Collections.singletonList("sertraleen"), DRUApplication.getApplicationModel().getHistory());
	}

	@Test
	public void pickingASuggestionOpensItsSearchPageAndRecordsItOnce() throws Exception {
		type("ibu");
		pick(0);

		DRUWebPage page = nextPage();
		assertEquals("Ibuprofen", page.name);
		// A picked suggestion carries no URL, so the web page searches by its name, and the search
		// box is cleared.
		assertNull(page.url);
		assertEquals("", mSearch.getText().toString());

		// Submitting the same name from the keyboard opens it again, yet the history keeps one
		// entry.
		mSearch.setText("Ibuprofen");
		mSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Ibuprofen", nextPage().name);
		assertEquals(Collections.singletonList("Ibuprofen"), DRUApplication.getApplicationModel().getHistory());

		// an empty field lists the history
		assertEquals(Collections.singletonList("Ibuprofen"), type(""));
	}
}
