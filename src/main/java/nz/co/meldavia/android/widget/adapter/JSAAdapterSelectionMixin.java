package nz.co.meldavia.android.widget.adapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;

/**
 * A mixin for selection position(s) for adapters.
 *
 * @see nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter
 * @see nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter
 */
public class JSAAdapterSelectionMixin {

    /**
     * The selected indices for the adapter.
     */
    protected List<Integer> mSelectedIndices = new ArrayList<>();

    /**
     * Set the selected index for the adapter. If the given index differs
     * from the existing selected index then <code>true</code> is returned.
     *
     * @param index The index to set as the selected index, or <code>-1</code> to clear
     *              the selected index.
     * @return true if selection changed, false if the selection was already <code>index</code>.
     */
    public boolean setSelectedIndex(final int index) {
        // Values below -1 are rejected and leave the selection untouched. -1 is the only negative
        // value accepted, and it means "clear".
        if (index < -1) {
            return false;
        }
        else if (index == -1 && mSelectedIndices.size() == 0) {
            // Clearing an already empty selection reports no change, so the adapters skip a
            // redundant notifyDataSetChanged.
            return false;
        }
        else if (mSelectedIndices.size() == 1 && mSelectedIndices.get(0).equals(index)) {
            // The boxed Integer is compared by value through equals, not by reference.
            return false;
        }
        else {
            // Every other case collapses the selection to at most one entry. For example, [2, 5]
            // with index 5 becomes [5] and returns true.
            mSelectedIndices.clear();
            if (index == -1) {
                return true;
            } else {
                mSelectedIndices.add(index);
                return true;
            }
        }
    }

    /**
     * Set the selected indices for the adapter. If the given indices differ
     * from the existing selected indices then <code>true</code> is returned.
     *
     * @param indices The indices to set as the selected indices. Negative
     *                values are excluded.
     * @return true if selection changed, false if the current selection
     * contain the elements based on <code>indices</code>.
     */
    public boolean setSelectedIndices(List<Integer> indices) {
        // Negative entries are dropped before comparing, so [-1, 3] is handled as [3].
        indices = JSAArrayUtil.filter(indices, new JSAFilterUtil.NonNegativeFilterFunction());
        Set<Integer> existingIndices = new HashSet<>(mSelectedIndices);
        // LinkedHashSet drops duplicates but keeps first-seen order, so [3, 1, 3] is stored as [3,
        // 1] and getSelectedIndex then returns 3.
        Set<Integer> newIndices = new LinkedHashSet<>(indices);
        // The comparison ignores order and duplicates. With [1, 3] selected, passing [3, 1, 1]
        // returns false and keeps the existing order.
        if (existingIndices.equals(newIndices)) {
            return false;
        } else {
            mSelectedIndices = new ArrayList<>(newIndices);
            return true;
        }
    }

    /**
     * Select the given index. If the index was not currently selected then <code>true</code>
     * is returned.
     *
     * @param index The positive index to select.
     * @return true if selection changed, false if the index was already selected or negative.
     */
    public boolean selectIndex(final int index) {
        // Negative indices are never stored, so no negative value can be selected through this
        // method.
        if (index >= 0 && !mSelectedIndices.contains(index)) {
            mSelectedIndices.add(index);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unselect the given index. If the index was selected then <code>true</code>
     * is returned.
     *
     * @param index The positive index to un-select.
     * @return true if selection changed, false if the index was not selected or negative.
     */
    public boolean unselectIndex(final int index) {
        if (!mSelectedIndices.contains(index)) {
            return false;
        } else {
            // Removes by position, found through indexOf. Passing the int straight to remove would
            // pick the List.remove(int) overload and remove whatever sits at that position
            // instead.
            mSelectedIndices.remove(mSelectedIndices.indexOf(index));
            return true;
        }
    }

    /**
     * Clear the selected indices. If there were any indices selected then <code>true</code>
     * is returned.
     *
     * @return true if selection changed, false if there was already no selected indices.
     */
    public boolean clearSelectedIndices() {
        if (mSelectedIndices.size() == 0) {
            return false;
        } else {
            mSelectedIndices.clear();
            return true;
        }
    }

    /**
     * Gets the selected index for the adapter.
     *
     * @return The selected index or <code>-1</code> if no selection is made.
     */
    public int getSelectedIndex() {
        // For a multi-selection this is the first entry in stored order, not the smallest index.
        return mSelectedIndices.size() == 0 ? -1 : mSelectedIndices.get(0);
    }

    /**
     * Gets the selected indices for the adapter.
     *
     * @return The selected indices.
     */
    public List<Integer> getSelectedIndices() {
        // Returns a copy, so changes made by the caller never alter the selection.
        return new ArrayList<>(mSelectedIndices);
    }

    /**
     * Check whether the given index is selected.
     *
     * @param index The index to check.
     * @return Whether the given index is selected.
     */
    public boolean isIndexSelected(final int index) {
        return mSelectedIndices.contains(index);
    }

    /**
     * Toggles the selection of the given index.
     *
     * @param index The index to toggle.
     * @return true if selection changed, false if the index was negative and not selected.
     */
    public boolean toggleIndexSelection(final int index) {
        // A negative index is never selected, so it goes to selectIndex, which returns false.
        return isIndexSelected(index) ? unselectIndex(index) : selectIndex(index);
    }
}
