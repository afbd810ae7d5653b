package nz.co.meldavia.android.widget.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.util.JSAMathUtil;

/**
 * A pager adapter with three positions (previous, current and next) that cycles
 * through its raw pages.
 */
public abstract class JSACyclicViewPagerAdapter<V extends View> extends PagerAdapter {

    /**
     * The page cache.
     * <ul>
     *   <li>key - position. Refer to {@link nz.co.meldavia.android.widget.adapter.JSACyclicViewPagerAdapter#instantiateItem(android.view.View, int)}.</li>
     *   <li>value - view.</li>
     * </ul>
     */
    private Map<Integer, V> mPageCache = new HashMap<Integer, V>();

    /**
     * The raw index of the current page. Refer to {@link nz.co.meldavia.android.widget.adapter.JSACyclicViewPagerAdapter#setCurrentPageIndex(int)} and {@link nz.co.meldavia.android.widget.adapter.JSACyclicViewPagerAdapter#getCurrentPageIndex()}.
     */
    private int mCurrentPageIndex;

    /**
     * Get the number of raw pages.
     *
     * @return The page count.
     */
    public abstract int getPageCount();

    /**
     * The pager always has three positions: previous, current and next.
     *
     * @return <code>3</code>.
     */
    @Override
    public final int getCount() {
        // Fixed at three positions: 0 is previous, 1 is current and 2 is next. Cycling shifts
        // mCurrentPageIndex instead of growing the count.
        return 3;
    }

    @Override
    public final Object instantiateItem(View container, int position) {
        V page;
        // With no raw pages, null is returned and no view is added or cached.
        if (getPageCount() == 0) {
            page = null;
        } else {
            ViewPager pager = (ViewPager) container;
            // Position 1 maps to the current page. With current index 2 and five pages, positions
            // 0, 1 and 2 map to 1, 2 and 3.
            int index = positionToPageIndex(position);
            page = createView(index, position);
            updateView(page, index, position);
            // Cached by position so setCurrentPageIndex can refresh live views in place.
            mPageCache.put(position, page);
            // Inserted at child index 0, so the newest page is first in the container.
            pager.addView(page, 0);
        }

        return page;
    }

    /**
     * Gets the cyclic page index based on the given position.
     *
     * @param position The position.
     * @return The pager index.
     */
    public int positionToPageIndex(int position) {
        // With one page, all three positions map to index 0, so the same item is shown in three
        // separate views.
        return getPageCount() == 0 ? 0 : JSAMathUtil.mod(mCurrentPageIndex + position - 1, getPageCount());
    }

    /**
     * Called to generate a new view for a specific page index.
     *
     * @param index The raw page index.
     * @param position The position of the viewer on screen.
     * @return The view for <code>index</code>.
     */
    public V createView(int index, int position) {
        return createView(index);
    }

    /**
     * Called to update an existing view for a specific page index.
     *
     * @param view  The view to update.
     * @param index The raw page index.
     * @param position The position of the viewer on screen.
     */
    public void updateView(V view, int index, int position) {
        updateView(view, index);
    }

    @Override
    public void destroyItem(View pager, int position, Object object) {
        ((ViewPager) pager).removeView((View) object);
        // Drops the entry, so later refreshes skip destroyed views.
        mPageCache.remove(position);
    }

    /**
     * Gets the raw index of the current page, i.e. the page shown at the middle position.
     *
     * @return The current page index.
     * @see nz.co.meldavia.android.widget.adapter.JSACyclicViewPagerAdapter#setCurrentPageIndex(int)
     * @see nz.co.meldavia.android.widget.adapter.JSACyclicViewPagerAdapter#getCount()
     */
    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    /**
     * Sets the current page index, wrapped into the page count, and updates the cached views.
     * Refer to {@link nz.co.meldavia.android.widget.adapter.JSACyclicViewPagerAdapter#getCurrentPageIndex()}.
     *
     * @param currentPosition The page index.
     */
    public void setCurrentPageIndex(int currentPosition) {
        // Wrapped into the page count, so passing 5 with five pages stores 0. Views are updated in
        // place; nothing is recreated and no data-set change is notified.
        mCurrentPageIndex = getPageCount() == 0 ? 0 : JSAMathUtil.mod(currentPosition, getPageCount());
        // Only positions currently instantiated are refreshed.
        for (int position : mPageCache.keySet()) {
            V page = mPageCache.get(position);
            updateView(page, positionToPageIndex(position), position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the view itself as the page key, so identity with the view is
        // the match.
        return view.equals(o);
    }

    /**
     * <p>Create the view when a new adapter page is created.</p>
     * <p>Note that {@link #updateView(View, int)} is called after this method.</p>
     *
     * @param index The raw page index.
     * @return The created view.
     */
    public abstract V createView(int index);

    /**
     * <p>Update the view for the given raw page index.</p>
     * <p>Note that {@link #createView(int)} is linked to this method.</p>
     *
     * @param view  The view to update.
     * @param index The raw page index.
     */
    public abstract void updateView(V view, int index);

    /**
     * A utility class for <code>List</code>-based cyclic adapters.
     *
     * @param <V> The view type.
     * @param <T> The item type.
     */
    public abstract static class ListCyclicViewPagerAdapter<T, V extends View> extends JSACyclicViewPagerAdapter<V> {

        /**
         * The adapter's items.
         */
        private List<T> mItems;

        /**
         * Initialises the adapter.
         *
         * @param items The items.
         */
        public ListCyclicViewPagerAdapter(List<T> items) {
            // The list is held as given, and the page count is read from it on every call.
            mItems = items;
        }

        @Override
        public int getPageCount() {
            return mItems.size();
        }

        @Override
        public V createView(int index) {
            // The index comes from positionToPageIndex and is used directly as a list index.
            return createView(mItems.get(index));
        }

        @Override
        public void updateView(V view, int index) {
            updateView(view, mItems.get(index));
        }

        /**
         * Gets the view representing the item.
         *
         * @param item The item.
         * @return The item's view.
         */
        public abstract V createView(T item);

        /**
         * Updates the view representing the item.
         *
         * @param view The item's view.
         * @param item The item.
         */
        public abstract void updateView(V view, T item);
    }
}
