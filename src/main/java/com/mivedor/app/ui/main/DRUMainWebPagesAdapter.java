/*
 * Binds the home grid tiles: each DRUWebPage is shown as its name with its icon drawn above the
 * text. The tile's DRUBorderView also receives the item's position in the list.
 */
package com.mivedor.app.ui.main;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mivedor.app.R;
import com.mivedor.app.ui.web.DRUWebPage;
import com.mivedor.app.widget.DRUBorderView;

import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class DRUMainWebPagesAdapter extends JSACustomArrayAdapter<DRUWebPage, DRUMainWebPagesAdapter.RowWrapper> {

	public DRUMainWebPagesAdapter(Class<RowWrapper> wrapperClass, Context context, int resource, List<? extends DRUWebPage> objects) {
		super(wrapperClass, context, resource, objects);
	}

	@Override
	protected void updateRow(RowWrapper wrapper, DRUWebPage item) {
		wrapper.getWebPageTextView().setText(item.name);
		wrapper.getWebPageTextView().setCompoundDrawablesWithIntrinsicBounds(0, item.iconResId, 0, 0);
		// The position is looked up from the item through getPosition, e.g. the third tile in the
		// list gets 2.
		wrapper.getBorderView().setPosition(getPosition(item));
	}

	static class RowWrapper extends JSACustomRowWrapper{

		DRUBorderView borderView;
		TextView webPageTextView;

		public RowWrapper(View row) {
			super(row);
		}

		/**
		 * Both getters look up their view on first use and cache it in the wrapper, so a recycled
		 * row searches its hierarchy only once.
		 */
		public DRUBorderView getBorderView(){
			if(borderView == null)
				borderView = ((DRUBorderView) mRow.findViewById(R.id.border_view));
			return borderView;
		}

		public TextView getWebPageTextView(){
			if(webPageTextView == null)
				webPageTextView = (TextView) mRow.findViewById(R.id.webpage_textview);
			return webPageTextView;
		}
	}
}
