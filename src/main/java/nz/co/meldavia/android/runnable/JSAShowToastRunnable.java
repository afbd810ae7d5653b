/*
 * Wraps a toast so it can be handed to a handler or thread and shown later. Resource text is
 * resolved when the runnable is built, and only the application context is stored, not the
 * caller's context.
 */
package nz.co.meldavia.android.runnable;

import android.content.Context;
import android.widget.Toast;

public class JSAShowToastRunnable implements Runnable {

    private final Context mContext;
    private final CharSequence mText;
    private final int mDuration;

    public JSAShowToastRunnable(final Context context, final CharSequence text) {
        // Uses the short toast length when no duration is given.
        this(context, text, Toast.LENGTH_SHORT);
    }

    public JSAShowToastRunnable(final Context context, final int textId) {
        // The string is looked up here, on the constructing thread, not when run() executes.
        this(context, context.getString(textId), Toast.LENGTH_SHORT);
    }

    public JSAShowToastRunnable(final Context context, final int textId, final int duration) {
        this(context, context.getString(textId), duration);
    }

    public JSAShowToastRunnable(final Context context, final CharSequence text, final int duration) {
        mContext = context.getApplicationContext();
        mText = text;
        mDuration = duration;
    }

    @Override
    public void run() {
        // The toast is created here rather than in the constructor, so this must run on a thread
        // that has a Looper, such as the main thread.
        Toast.makeText(mContext, mText, mDuration).show();
    }

}
