/*
 * Wraps runtime registration of one Android broadcast receiver: callers give a list of action
 * strings and a JSABroadcastReceiver callback, and each received intent is passed to that callback
 * with its action. startHandling registers with a filter built from the current actions, and
 * stopHandling unregisters. Adding or removing an action re-registers through resetHandler so the
 * live filter matches the list. Public mutators synchronize on the handler, and mHandling records
 * whether a registration is in place.
 */
package nz.co.meldavia.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSABroadcastHandler {

    protected final Context mContext;
    protected final JSABroadcastReceiver mReceiver;
    protected final BroadcastReceiver mBroadcastReceiver;
    protected final boolean mHandleExceptions;
    protected final List<String> mActions;

    /**
     * True between a registerReceiver call and the next stopHandling; it stops a second
     * registration and a second unregister.
     */
    protected boolean mHandling;

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver) {
        this(context, receiver, new String[0]);
    }

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, String... actions) {
        this(context, receiver, true, actions);
    }

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean handleExceptions) {
        this(context, receiver, handleExceptions, new String[0]);
    }

    public JSABroadcastHandler(Context context, JSABroadcastReceiver receiver, boolean handleExceptions, String... actions) {
        if (context == null || receiver == null) {
            throw new IllegalArgumentException();
        }

        // Keeping the application context means a long-lived registration does not hold on to a
        // shorter-lived context such as an activity.
        mContext = context.getApplicationContext();
        mReceiver = receiver;
        mBroadcastReceiver = createBroadcastReceiver();
        mHandleExceptions = handleExceptions;
        // A null varargs array gives an empty list, so the handler starts with no actions until
        // addAction is called.
        mActions = actions != null ? JSAArrayUtil.toArrayList(actions) : new ArrayList<String>();
    }

    protected BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                mReceiver.onReceiveBroadcast(intent.getAction(), intent);
            }
        };
    }

    protected synchronized IntentFilter createIntentFilter() {
        IntentFilter result = new IntentFilter();

        for (String action : mActions) {
            result.addAction(action);
        }

        return result;
    }

    public synchronized void addAction(String action) {
        if (action != null && !mActions.contains(action)) {
            mActions.add(action);
            // resetHandler calls startHandling even when the handler was stopped, so adding or
            // removing an action also starts handling.
            resetHandler();
        }
    }

    public synchronized void removeAction(String action) {
        if (action != null && mActions.contains(action)) {
            mActions.remove(action);
            resetHandler();
        }
    }

    public synchronized void startHandling() {
        if (!mHandling) {
            mContext.registerReceiver(mBroadcastReceiver, createIntentFilter());
            mHandling = true;
        }
    }

    public synchronized void stopHandling() {
        if (mHandling) {
            try {
                mContext.unregisterReceiver(mBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                if (!mHandleExceptions) {
                    throw e;
                }

                JSALogUtil.e("error unregistering receiver", e, JSABroadcastHandler.class);
            } finally {
                // Cleared even when the exception is rethrown, so a later startHandling registers
                // again rather than being skipped.
                mHandling = false;
            }
        }
    }

    protected synchronized void resetHandler() {
        if (mHandling) {
            stopHandling();
        }

        startHandling();
    }
}
