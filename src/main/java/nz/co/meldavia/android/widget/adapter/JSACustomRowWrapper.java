package nz.co.meldavia.android.widget.adapter;

import android.view.View;

/**
 * A cell wrapper class containing the row view.
 *
 * <p>Note that subclasses must be static so that their constructor can be found, for example:</p>
 * <pre>
 * public static class YourCustomWrapper extends JSACustomRowWrapper {
 *     public YourCustomWrapper(View row) {
 *         super(row);
 *     }
 * }
 * </pre>
 *
 * @see nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter
 */
public class JSACustomRowWrapper {

    /**
     * The row view.
     */
    protected View mRow;

    /**
     * Initialises the row.
     *
     * @param row The row view.
     */
    public JSACustomRowWrapper(View row) {
        // This (View) signature is the one both adapters look up reflectively, so subclasses must
        // keep a matching constructor.
        mRow = row;
    }

    /**
     * Gets the wrapper's row view.
     *
     * @return The wrapper's row view.
     */
    public View getRow() {
        return mRow;
    }
}
