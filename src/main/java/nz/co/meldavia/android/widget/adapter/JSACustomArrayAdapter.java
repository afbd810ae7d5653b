package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * An adapter for custom views.
 *
 * <p><code>T</code> represents the type of data used in this adapter. This should be
 * an object class rather than a primitive, e.g. <code>Integer</code> rather than
 * <code>int</code>. <code>W</code> represents the wrapper class for the row views.
 * A wrapper is created once per inflated row and stored in the row's tag, so it is
 * reused whenever the row is recycled.</p>
 * <p>Subclasses implement {@link #updateRow(JSACustomRowWrapper, Object)} which is
 * called by {@link #getView(int, android.view.View, android.view.ViewGroup)}.</p>
 * <p>This adapter supports view types either via a single resource ID,
 * or via an index-mapped list of resource IDs.</p>
 *
 * @see nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter
 */
public abstract class JSACustomArrayAdapter<T, W extends JSACustomRowWrapper> extends ArrayAdapter<T> implements
        JSAViewTypeIndexedAdapter, AbsListView.RecyclerListener {

    /**
     * Whether rows should be recycled or not.
     */
    protected boolean mRecycleRows = true;

    /**
     * The layout inflater
     */
    protected final LayoutInflater mLayoutInflater;

    /**
     * The layout IDs
     */
    protected final int[] mResourceIds;

    /**
     * The context for retrieving colours and resources
     */
    protected final Context mThemedContext;

    /**
     * The wrapper class used for wrapping rows.
     */
    protected final Class<W> mWrapperClass;

    /**
     * The constructor for the wrapper class.
     */
    protected Constructor<W> mWrapperConstructor;

    /**
     * The selection mixin
     */
    protected final JSAAdapterSelectionMixin mSelectionMixin;

    /**
     * Initialises the adapter.
     *
     * @param c              The context for retrieving colours and resources.
     * @param resourceIds    The layout IDs (should not be <code>null</code>).
     * @param objects        The items (objects) for the adapter (may be <code>null</code>).
     * @param wrapperClass The wrapper class for caching views.
     */
    public JSACustomArrayAdapter(Class<W> wrapperClass, Context c, int[] resourceIds, List<? extends T> objects) {
        // The first layout ID is passed to ArrayAdapter as its default resource. A null list is
        // replaced by an empty ArrayList, so the adapter starts empty and add and addAll still
        // work.
        super(c, resourceIds[0], objects == null ? new ArrayList<T>() : (List<T>) objects);
        mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectionMixin = new JSAAdapterSelectionMixin();
        mWrapperClass = wrapperClass;
        mThemedContext = c;
        mResourceIds = resourceIds;
        initialiseWrapperConstructor();
    }

    /**
     * Initialises the adapter.
     *
     * @param c              The context for retrieving colours and resources.
     * @param resourceIds    The layout IDs (should not be <code>null</code>).
     * @param objects        The items (objects) for the adapter (may be <code>null</code>).
     * @param wrapperClass The wrapper class for caching views.
     */
    public JSACustomArrayAdapter(Class<W> wrapperClass, Context c, int[] resourceIds, T[] objects) {
        // ArrayAdapter wraps an array in a fixed-size Arrays.asList list. Adapters built this way,
        // including from a null array, cannot take new items later; see addAllSupport.
        super(c, resourceIds[0], objects == null ? (T[]) new Object[0] : objects);
        mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectionMixin = new JSAAdapterSelectionMixin();
        mWrapperClass = wrapperClass;
        mThemedContext = c;
        mResourceIds = resourceIds;
        initialiseWrapperConstructor();
    }

    /**
     * Initialises the adapter.
     *
     * @param c              The context for retrieving colours and resources.
     * @param resourceId     The layout ID.
     * @param objects        The items (objects) for the adapter (may be <code>null</code>).
     * @param wrapperClass The wrapper class for caching views.
     */
    public JSACustomArrayAdapter(Class<W> wrapperClass, Context c, int resourceId, T[] objects) {
        // A single layout ID becomes a one-element array, giving exactly one view type.
        this(wrapperClass, c, new int[] {resourceId}, objects);
    }

    /**
     * Initialises the adapter.
     *
     * @param c              The context for retrieving colours and resources.
     * @param resourceId     The layout ID.
     * @param objects        The items (objects) for the adapter (may be <code>null</code>).
     * @param wrapperClass The wrapper class for caching views.
     */
    public JSACustomArrayAdapter(Class<W> wrapperClass, Context c, int resourceId, List<? extends T> objects) {
        // A single layout ID becomes a one-element array, giving exactly one view type.
        this(wrapperClass, c, new int[] {resourceId}, objects);
    }

    /**
     * The wrapper must declare a constructor taking exactly one View. A non-static inner class has
     * an extra enclosing-instance parameter, so the lookup fails for it. On failure
     * mWrapperConstructor stays null, and getView then logs and returns rows without wrappers.
     */
    protected void initialiseWrapperConstructor() {
        try {
            mWrapperConstructor = mWrapperClass.getDeclaredConstructor(View.class);
            mWrapperConstructor.setAccessible(true);
        } catch (Exception e) {
            JSALogUtil.e("error initialising row wrapper constructor, ensure wrapper class is static", e,
                    JSACustomArrayAdapter.class, getClass());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        // With recycling off, convertView is ignored and a new row is inflated on every call.
        if (convertView == null || !mRecycleRows) {
            row = inflateRow(position, parent);
        } else {
            row = convertView;
        }
        // A freshly inflated row has no tag yet. Its wrapper is created once here and then reused
        // each time the row is recycled.
        W wrapper = (W) row.getTag();
        if (wrapper == null) {
            try {
                wrapper = mWrapperConstructor.newInstance(row);
                row.setTag(wrapper);
            } catch (Exception e) {
                JSALogUtil.e("error creating row wrapper, ensure wrapper class is static", e,
                        JSACustomArrayAdapter.class, getClass());
                // If no wrapper can be built, the row is returned without being updated.
                return row;
            }
        }

        // Failures inside updateRow are logged instead of thrown, so one bad item does not abort
        // the list layout.
        try {
            updateRow(wrapper, position);
        } catch (RuntimeException e) {
            JSALogUtil.e("error updating row", e, JSACustomArrayAdapter.class, getClass());
        }

        return row;
    }

    protected View inflateRow(int position, ViewGroup parent) {
        // getItemViewType is used as an index into mResourceIds, so it must stay in [0,
        // mResourceIds.length). ArrayAdapter's default of 0 selects the first layout.
        return mLayoutInflater.inflate(mResourceIds[getItemViewType(position)], parent, false);
    }

    /**
     * The adapter's row updater.
     *
     * @param rowWrapper The wrapped row view.
     * @param item The data item.
     */
    protected abstract void updateRow(W rowWrapper, T item);

    /**
     * Looks up the item for the position, then delegates to the item-based overload.
     */
    protected void updateRow(W rowWrapper, int position) {
        try {
            updateRow(rowWrapper, getItem(position));
        } catch (RuntimeException e) {
            JSALogUtil.e("error updating row", e, JSACustomArrayAdapter.class, getClass());
        }
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        try {
            // The tag may be null if wrapper creation failed, so onRowRecycled must accept null.
            W rowWrapper = (W) view.getTag();
            onRowRecycled(rowWrapper);
        } catch (Exception e) {
            JSALogUtil.e("error recycling row", e, JSACustomArrayAdapter.class, getClass());
        }
    }

    protected void onRowRecycled(W rowWrapper) {
        // To be implemented in subclass if desired
    }

    public void addAllSupport(Collection<? extends T> collection) {
        // addAll is called through reflection. If it is missing on the running platform, or
        // throws, the items are added one by one instead.
        if (!addAll(this, collection)) {
            // Fall back to adding items one by one; this fails when the adapter was
            // initialised with T[] (backed by a fixed-size Arrays.ArrayList)
            try {
                // add throws on the first element when the backing list is fixed-size, so no
                // partial additions are left behind.
                for (T el : collection) {
                    add(el);
                }
            } catch (UnsupportedOperationException ex) {
                // Also reached after the reflective addAll failed for the same reason, since
                // invoke wraps its exception and addAll returns false.
                throw new RuntimeException("ArrayAdapter cannot be initialised with T[] and then have items added (Arrays.ArrayList is static). Initialise with List<T>.");
            }
        }
    }

    public void addAllSupport(T[] ts) {
        addAllSupport(JSAArrayUtil.toArrayList(ts));
    }

    @Override
    public List<Integer> getItemViewTypeIds() {
        // Layout IDs in view-type order. The view type n uses entry n.
        return JSAIntegerUtil.toArrayList(mResourceIds);
    }

    @Override
    public int getViewTypeCount() {
        // One view type per layout ID. This count must stay above every value getItemViewType
        // returns.
        return mResourceIds.length;
    }

    /**
     * Set the selected index for the adapter. If the given index differs
     * from the existing selected index then the adapter's data set changed
     * notifier is invoked.
     *
     * @param index The index to set as the selected index, or <code>-1</code> to clear
     *              the selected index.
     */
    public void setSelectedIndex(final int index) {
        // Refreshes only when the selection actually changed, which avoids redundant relayouts.
        if (mSelectionMixin.setSelectedIndex(index)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Set the selected indices for the adapter. If the given indices differ
     * from the existing selected indices then the adapter's data set changed
     * notifier is invoked.
     *
     * @param indices The indices to set as the selected indices. Negative
     *                values are excluded.
     */
    public void setSelectedIndices(List<Integer> indices) {
        if (mSelectionMixin.setSelectedIndices(indices)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Select the given index. If the index was not currently selected then the
     * adapter's data set changed notifier is invoked.
     *
     * @param index The positive index to select.
     */
    public void selectIndex(final int index) {
        if (mSelectionMixin.selectIndex(index)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Unselect the given index. If the index was selected then the adapter's
     * data set changed notifier is invoked.
     *
     * @param index The positive index to un-select.
     */
    public void unselectIndex(final int index) {
        if (mSelectionMixin.unselectIndex(index)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Clear the selected indices. If there were indices selected then the adapter's
     * data set changed notifier is invoked.
     */
    public void clearSelectedIndices() {
        if (mSelectionMixin.clearSelectedIndices()) {
            notifyDataSetChanged();
        }
    }

    /**
     * Toggles the selection of the given index. If the selection changed then the
     * adapter's data set changed notifier is invoked.
     *
     * @param index The index to toggle.
     */
    public void toggleIndexSelection(final int index) {
        if (mSelectionMixin.toggleIndexSelection(index)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Gets the selected index for the adapter.
     *
     * @return The selected index or <code>-1</code> if no selection is made.
     */
    public int getSelectedIndex() {
        return mSelectionMixin.getSelectedIndex();
    }

    /**
     * Gets the selected indices for the adapter.
     *
     * @return The selected indices.
     */
    public List<Integer> getSelectedIndices() {
        return mSelectionMixin.getSelectedIndices();
    }

    /**
     * Check whether the given index is selected.
     *
     * @param index The index to check.
     * @return Whether the given index is selected.
     */
    public boolean isIndexSelected(final int index) {
        return mSelectionMixin.isIndexSelected(index);
    }

    /**
     * <p>Invokes <code>ArrayAdapter.addAll(Collection)</code> via reflection.</p>
     * <p>Used by {@link #addAllSupport(java.util.Collection)}.</p>
     *
     * @return Whether the items were added via <code>addAll</code>.
     * @see java.util.Collection
     */
    protected static <T> boolean addAll(ArrayAdapter<T> adapter, Collection<? extends T> collection) {
        try {
            // The method is looked up on every call; nothing is cached.
            Method m = ArrayAdapter.class.getMethod("addAll", Collection.class);
            m.invoke(adapter, collection);
            return true;
        } catch (Exception e) {
            // Any failure returns false, whether the method is missing or addAll itself threw.
            return false;
        }
    }
}
