package nz.co.meldavia.android.widget.adapter;

import java.util.List;

/**
 * An adapter whose view types are indexed by the layout resource ids of its rows.
 */
public interface JSAViewTypeIndexedAdapter {

	/**
	 * @return the layout resource id of each view type, in view type order
	 */
	public List<Integer> getItemViewTypeIds();
}
