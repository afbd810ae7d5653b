package nz.co.meldavia.android.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * An adapter for custom views backed by a cursor.
 *
 * <p><code>W</code> represents the wrapper class for the row views. A wrapper is
 * created once per inflated row and stored in the row's tag, so it is reused
 * whenever the row is recycled.</p>
 * <p>Subclasses implement {@link #updateRow(JSACustomRowWrapper, android.database.Cursor)}
 * which is called when a row is created or bound.</p>
 * <p>This adapter supports view types either via a single resource ID,
 * or via an index-mapped list of resource IDs.</p>
 *
 * @see nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter
 */
public abstract class JSACustomCursorAdapter<W extends JSACustomRowWrapper> extends
        CursorAdapter implements JSAViewTypeIndexedAdapter, AbsListView.RecyclerListener {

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
     * The column name for a unique long IDs used with cursors. If this is <code>null</code>, <code>CursorAdapter</code>'s default item ID is used.
     */
    protected final String mUniqueLongIdColumnName;

    /**
     * Initialises the adapter.
     *
     * @param c                    The context for retrieving colours and resources.
     * @param cursor               The cursor.
     * @param resourceId           The layout ID.
     * @param wrapperClass         The wrapper class for caching views.
     * @param uniqueLongIdColumnName The column name for a unique long ID used with cursors. If this is <code>null</code>, <code>CursorAdapter</code>'s default item ID is used.
     */
    public JSACustomCursorAdapter(Class<W> wrapperClass, Context c, Cursor cursor, int resourceId, String uniqueLongIdColumnName) {
        this(wrapperClass, c, cursor, new int[] {resourceId}, uniqueLongIdColumnName);
    }

    /**
     * Initialises the adapter.
     *
     * @param c                    The context for retrieving colours and resources.
     * @param cursor               The cursor.
     * @param resourceId           The layout ID.
     * @param wrapperClass         The wrapper class for caching views.
     */
    public JSACustomCursorAdapter(Class<W> wrapperClass, Context c, Cursor cursor, int resourceId) {
        this(wrapperClass, c, cursor, new int[] {resourceId});
    }

    /**
     * Initialises the adapter.
     *
     * @param c                    The context for retrieving colours and resources.
     * @param cursor               The cursor.
     * @param resourceIds          The layout IDs (should not be <code>null</code>).
     * @param wrapperClass         The wrapper class for caching views.
     */
    public JSACustomCursorAdapter(Class<W> wrapperClass, Context c, Cursor cursor, int[] resourceIds) {
        this(wrapperClass, c, cursor, resourceIds, null);
    }

    /**
     * Initialises the adapter.
     *
     * @param c                    The context for retrieving colours and resources.
     * @param cursor               The cursor.
     * @param resourceIds          The layout IDs (should not be <code>null</code>).
     * @param wrapperClass         The wrapper class for caching views.
     * @param uniqueLongIdColumnName The column name for a unique long ID used with cursors. If this is <code>null</code>, <code>CursorAdapter</code>'s default item ID is used.
     */
    public JSACustomCursorAdapter(Class<W> wrapperClass, Context c, Cursor cursor, int[] resourceIds, String uniqueLongIdColumnName) {
        // All fields are set after super returns. Any adapter callbacks during the super
        // constructor would see them unset.
        super(c, cursor);
        mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectionMixin = new JSAAdapterSelectionMixin();
        mWrapperClass = wrapperClass;
        mThemedContext = c;
        mResourceIds = resourceIds;
        mUniqueLongIdColumnName = uniqueLongIdColumnName;
        initialiseWrapperConstructor();
    }

    /**
     * Same rule as the array adapter: a static wrapper with a (View) constructor. On failure the
     * field stays null and newView returns rows without wrappers.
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
        // Passing null makes CursorAdapter call newView every time when recycling is off.
        return super.getView(position, !mRecycleRows ? null : convertView, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag is set in newView. It is null if wrapper creation failed, and any resulting
        // exception from updateRow is logged below.
        W wrapper = (W) view.getTag();
        try {
            // CursorAdapter has already moved the cursor to this row's position before bindView.
            updateRow(wrapper, cursor);
        } catch (RuntimeException e) {
            JSALogUtil.e("error updating row", e, JSACustomCursorAdapter.class, getClass());
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // In newView the cursor already sits at the row's position, so its position selects the
        // layout for this row's view type.
        View row = mLayoutInflater.inflate(mResourceIds[getItemViewType(cursor.getPosition())], parent, false);
        W wrapper;
        try {
            wrapper = mWrapperConstructor.newInstance(row);
            row.setTag(wrapper);
        } catch (Exception e) {
            JSALogUtil.e("error creating row wrapper, ensure wrapper class is static", e,
                    JSACustomCursorAdapter.class, getClass());
            // The row goes back without a tag, so later bindView calls for it pass a null wrapper.
            return row;
        }
        try {
            // CursorAdapter.getView calls bindView right after newView, so updateRow runs twice
            // for a new row. Subclasses must tolerate repeated calls.
            updateRow(wrapper, cursor);
        } catch (RuntimeException e) {
            JSALogUtil.e("error updating row", e, JSACustomCursorAdapter.class, getClass());
        }
        return row;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        try {
            W rowWrapper = (W) view.getTag();
            onRowRecycled(rowWrapper);
        } catch (Exception e) {
            JSALogUtil.e("error recycling row", e, JSACustomArrayAdapter.class, getClass());
        }
    }

    protected void onRowRecycled(W rowWrapper) {
        // To be implemented in subclass if desired
    }
    /**
     * The adapter's row updater.
     *
     * @param rowWrapper The wrapped row view.
     * @param c The cursor.
     */
    protected abstract void updateRow(W rowWrapper, Cursor c);

    /**
     * Returns the context passed at construction.
     */
    public Context getContext() {
        return mThemedContext;
    }

    @Override
    public List<Integer> getItemViewTypeIds() {
        return JSAIntegerUtil.toArrayList(mResourceIds);
    }

    @Override
    public int getViewTypeCount() {
        return mResourceIds.length;
    }

    @Override
    public long getItemId(int position) {
        // Stays 0 when there is no cursor or the position cannot be reached.
        long id = 0;
        if (mUniqueLongIdColumnName == null) {
            id = super.getItemId(position);
        } else {
            Cursor cursor = getCursor();
            // moveToPosition moves the shared cursor, which stays at this position afterwards.
            if (cursor != null && cursor.moveToPosition(position)) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing,
                // and that is not caught here.
                id = cursor.getLong(cursor.getColumnIndexOrThrow(mUniqueLongIdColumnName));
            }
        }
        return id;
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
        // Refreshes only when the mixin reports a change.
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
}
