/*
 * Builds the home screen: a grid of fixed web-page tiles and a drug search field with suggestions,
 * both of which end in a call to the host's FragmentListener.goWeb. onActivityCreated wires
 * everything once the view exists: it captures the host as listener, builds the page list once per
 * retained instance, configures the search field, and then attaches the grid adapter. The
 * suggestion adapter shows search history when the field is empty and matching drugs otherwise.
 * Picking a suggestion or submitting text opens a DRUWebPage and records the word with
 * addSearchWord. The suggestion cursor is released in onDestroyView, and configureSearch opens a
 * new one with the next view.
 */
package com.mivedor.app.ui.main;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivedor.app.R;
import com.mivedor.app.core.DRUApplication;
import com.mivedor.app.eo.database.table.DRUDbDrug;
import com.mivedor.app.eo.model.DRUDrug;
import com.mivedor.app.ui.web.DRUWebPage;
import com.mivedor.app.util.DRUAnalyticsUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class DRUMainFragment extends Fragment implements AdapterView.OnItemClickListener{

	/**
	 * Set true at the end of onActivityCreated, once the grid and search views are wired.
	 */
	private boolean mViewsInitialised;
	private LinearLayout mMainLayout;
	private GridView mGridView;
	private ArrayAdapter<DRUWebPage> mAdapter;
	/**
	 * Built once by getItems; because the instance is retained, the list survives activity
	 * recreation while the views are rebuilt around it.
	 */
	private List<DRUWebPage> mItems;
	/**
	 * Stays null when the host activity does not implement FragmentListener; every goWeb call
	 * below dereferences it.
	 */
	private FragmentListener mFragmentListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps mItems across activity recreation, so the null check below
		// skips rebuilding the list.
		super.setRetainInstance(true);

		if(getActivity() instanceof FragmentListener){
			mFragmentListener = ((FragmentListener) getActivity());
		}

		if(mItems == null){
			mItems = getItems();
		}

		// configureSearch reads views through getView(), so it must run after onCreateView has
		// returned the inflated layout.
		configureSearch();

		mMainLayout = (LinearLayout) getView().findViewById(R.id.main_layout);
		mMainLayout.requestFocus();
		
		mGridView = ((GridView) getView().findViewById(R.id.buttons_gridview));
		mGridView.setOnItemClickListener(this);
		// Each grid cell is inflated from main_grid_item using the application context rather than
		// the activity.
		mAdapter = new DRUMainWebPagesAdapter(DRUMainWebPagesAdapter.RowWrapper.class, DRUApplication.getContext(), R.layout.main_grid_item, mItems);
		mGridView.setAdapter(mAdapter);

		// Only large screens in landscape get four columns; every other case keeps the column
		// count from the layout.
		if(JSADeviceUtil.isLarge(DRUApplication.getContext())){
			if(JSADeviceUtil.isOrientationLandscape(DRUApplication.getContext())){
				mGridView.setNumColumns(4); 
			}
		}

		mViewsInitialised = true;
		updateView();
	}

	private void configureSearch() {
		final AutoCompleteTextView searchAutoCompleteTextView = (AutoCompleteTextView) getView().findViewById(R.id.search_autocompletetextview);

		//Get drug data
		Cursor cursor = DRUApplication.getDbHelper().getTable(DRUDbDrug.class).getAllItemsCursor(DRUApplication.getDbHelper().getReadableDatabase(), false);

		searchAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {        

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME search action counts as handled; other editor actions return false
				// and fall through to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(searchAutoCompleteTextView);
					handled = true;
				}
				return handled;
			}
		});
		searchAutoCompleteTextView.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts to the hardware search key on key-down only, so one press starts one
				// search; returning false lets the event keep propagating.
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN){
					performSearch(searchAutoCompleteTextView);
				}
				return false;
			}
		});
		searchAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchAutoCompleteTextView.showDropDown();
			}
		});

		searchAutoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// On these devices the dropdown is posted to run after the focus change; the
					// window token check skips it if the field has no window by then.
					if(JSADeviceUtil.isHoneycomb()){
						searchAutoCompleteTextView.post(new Runnable() {

							@Override
							public void run() {
								if(searchAutoCompleteTextView.getWindowToken() != null){
									searchAutoCompleteTextView.showDropDown();
								}
							}
						});
					}
				}
			}
		});

		JSACustomCursorAdapter<DrugRowWrapper> adapter = new JSACustomCursorAdapter<DRUMainFragment.DrugRowWrapper>(DrugRowWrapper.class, getActivity(), cursor, R.layout.list_item) {

			@Override
			protected void updateRow(DrugRowWrapper wrapper, Cursor cursor) {
				((TextView) wrapper.getRow()).setText(cursor.getString(cursor.getColumnIndex("drug")));
			}

			@Override
			public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
				// Empty input shows the search history cursor, and any text queries drugs, e.g.
				// typing asp passes "asp" to getItemsForSearchQuery.
				return TextUtils.isEmpty(constraint) ? DRUApplication.getApplicationModel().getHistoryCursor() : DRUDbDrug.getItemsForSearchQuery(constraint.toString());
			}

			@Override
			public void changeCursor(Cursor cursor) {
				super.changeCursor(cursor);
			}

			// The drug name returned here is the text the field shows after a suggestion is
			// chosen.
			@Override
			public CharSequence convertToString(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndex("drug"));
			}
		};

		searchAutoCompleteTextView.setAdapter(adapter);
		searchAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);

				// A row whose ddc_id equals COLUMN_NO_DIRECT_SEARCH_RESULTS opens no drug page;
				// its drug text is run as a free-text search instead, which also sends the search
				// analytics event.
				if(cursor.getString(cursor.getColumnIndex("ddc_id")).equals(String.valueOf(DRUDrug.COLUMN_NO_DIRECT_SEARCH_RESULTS))){
					String searchQuery = cursor.getString(cursor.getColumnIndex("drug"));
					performSearch(searchQuery);
				}else{
					// Any other row opens its page directly with the row's ddc_id, saves the word
					// to history and clears the field; unlike performSearch, no search analytics
					// event is sent.
					mFragmentListener.goWeb(new DRUWebPage(cursor.getString(cursor.getColumnIndex("drug")), cursor.getString(cursor.getColumnIndex("ddc_id"))));
					DRUApplication.getApplicationModel().addSearchWord(cursor.getString(cursor.getColumnIndex("drug")));
					searchAutoCompleteTextView.clearFocus();
					searchAutoCompleteTextView.setText("");
				}
			}
		});
	}

	/**
	 * Submits the field's current text and then clears focus and text so the next search starts
	 * empty; an empty field still submits an empty query.
	 */
	protected void performSearch(TextView searchAutoCompleteTextView) {
		performSearch(searchAutoCompleteTextView.getText().toString());
		searchAutoCompleteTextView.clearFocus();
		searchAutoCompleteTextView.setText("");
	}

	/**
	 * Every free-text search ends here: it is tracked, opened as a DRUWebPage with a null id, and
	 * added to the search history.
	 */
	protected void performSearch(String searchQuery) {

		DRUAnalyticsUtil.TrackSearch(searchQuery);

		mFragmentListener.goWeb(new DRUWebPage(searchQuery, null));
		DRUApplication.getApplicationModel().addSearchWord(searchQuery);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// closes the search field's cursor; configureSearch opens a new one with the next views
		((CursorAdapter) ((AutoCompleteTextView) getView().findViewById(R.id.search_autocompletetextview)).getAdapter()).changeCursor(null);
	}

	@Override
	public void onResume() {                
		super.onResume();
		if (DRUApplication.isDebugging()){
			JSALogUtil.currentMethod();
		}
	}

	private void updateView() {
		//If this fragment has been attached to an Activity and has had it views intialised, then we can update the view.
		if (isAdded()){
			if (mViewsInitialised){
			}
		}
	}

	public interface FragmentListener {
		void goWeb(DRUWebPage webPage);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		DRUWebPage page = ((DRUWebPage) parent.getItemAtPosition(position));

		// Only pages with a non-zero icon resource navigate; each page from getItems passes an
		// R.drawable id, so every tile opens its page.
		if(page.iconResId != 0){
			DRUAnalyticsUtil.TrackMenuItem(page.name);
			mFragmentListener.goWeb(page);
		}
		
		
	}

	/**
	 * Returns the tiles in display order, using the _dev URL resources when isDev() is true; the
	 * dev list has twelve tiles and omits the price guide that the live list's thirteen include.
	 */
	private List<DRUWebPage> getItems(){
		List<DRUWebPage> items = new ArrayList<DRUWebPage>();

		if(!DRUApplication.isDev()){ //Live
			items.add(new DRUWebPage(R.string.medication_records, R.string.medication_records_url, R.drawable.mednotes));
			items.add(new DRUWebPage(R.string.drugs_a_z, R.string.drugs_a_z_url, R.drawable.drugsaz));
			items.add(new DRUWebPage(R.string.drugs_by_condition, R.string.drugs_by_condition_url, R.drawable.drugsbycondition));
			items.add(new DRUWebPage(R.string.pill_identifier, R.string.pill_identifier_url, R.drawable.pillid));
			items.add(new DRUWebPage(R.string.side_effects, R.string.side_effects_url, R.drawable.sideeffects));
			items.add(new DRUWebPage(R.string.interations_checker, R.string.interations_checker_url, R.drawable.interactions));
			items.add(new DRUWebPage(R.string.pregnancy_breastfeeding, R.string.pregnancy_breastfeeding_url, R.drawable.pregnancy));
			items.add(new DRUWebPage(R.string.price_guide, R.string.price_guide_url, R.drawable.priceguide));
			items.add(new DRUWebPage(R.string.phonetic_search, R.string.phonetic_search_url, R.drawable.phoneticsearch));
			items.add(new DRUWebPage(R.string.support_groups, R.string.support_groups_url, R.drawable.supportgroups));
			items.add(new DRUWebPage(R.string.symptom_checker, R.string.symptom_checker_url, R.drawable.symptomchecker));
			items.add(new DRUWebPage(R.string.health_professionals, R.string.health_professionals_url, R.drawable.healthprofessionals));
			items.add(new DRUWebPage(R.string.dosage, R.string.dosage_url, R.drawable.dosage));
		}else{ //Dev
			items.add(new DRUWebPage(R.string.medication_records, R.string.medication_records_url_dev, R.drawable.mednotes));
			items.add(new DRUWebPage(R.string.drugs_a_z, R.string.drugs_a_z_url_dev, R.drawable.drugsaz));
			items.add(new DRUWebPage(R.string.drugs_by_condition, R.string.drugs_by_condition_url_dev, R.drawable.drugsbycondition));
			items.add(new DRUWebPage(R.string.pill_identifier, R.string.pill_identifier_url_dev, R.drawable.pillid));
			items.add(new DRUWebPage(R.string.side_effects, R.string.side_effects_url_dev, R.drawable.sideeffects));
			items.add(new DRUWebPage(R.string.interations_checker, R.string.interations_checker_url_dev, R.drawable.interactions));
			items.add(new DRUWebPage(R.string.pregnancy_breastfeeding, R.string.pregnancy_breastfeeding_url_dev, R.drawable.pregnancy));
			items.add(new DRUWebPage(R.string.phonetic_search, R.string.phonetic_search_url_dev, R.drawable.phoneticsearch));
			items.add(new DRUWebPage(R.string.support_groups, R.string.support_groups_url_dev, R.drawable.supportgroups));
			items.add(new DRUWebPage(R.string.symptom_checker, R.string.symptom_checker_url_dev, R.drawable.symptomchecker));
			items.add(new DRUWebPage(R.string.health_professionals, R.string.health_professionals_url_dev, R.drawable.healthprofessionals));
			items.add(new DRUWebPage(R.string.dosage, R.string.dosage_url_dev, R.drawable.dosage));
		}

		return items;
	}

	/**
	 * Row holder for the search suggestions; updateRow treats the root of list_item as the
	 * TextView to fill.
	 */
	static class DrugRowWrapper extends JSACustomRowWrapper{
		public DrugRowWrapper(View row) {
			super(row);
		}
	}
}
