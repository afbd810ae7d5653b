package nz.co.meldavia.android.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Stops itself once handleBroadcast returns true. handleBroadcast is also called with a null
 * action and intent before registering, so a condition that already holds needs no broadcast.
 */
public abstract class JSAOneShotBroadcastHandler extends JSABroadcastHandler {

    protected static class InternalBroadcastReceiver implements JSABroadcastReceiver {

        /**
         * Set after construction, because this can't be passed while the super constructor runs.
         */
        protected JSAOneShotBroadcastHandler mHandler;

        @Override
        public void onReceiveBroadcast(String action, Intent intent) {

            boolean consume = mHandler.handleBroadcast(action, intent);
            if (consume) {
                mHandler.stopHandling();
            }
        }
    }

    public JSAOneShotBroadcastHandler(Context context) {
        this(context, false);
    }

    public JSAOneShotBroadcastHandler(Context context, boolean fireUpFront) {
        this(context, fireUpFront, new String[0]);
    }

    public JSAOneShotBroadcastHandler(Context context, String... actions) {
        this(context, false, actions);
    }

    public JSAOneShotBroadcastHandler(Context context, boolean fireUpFront, String... actions) {
        this(context, true, fireUpFront, actions);
    }

    public JSAOneShotBroadcastHandler(Context context, boolean handleExceptions, boolean fireUpFront, String... actions) {
        super(context, new InternalBroadcastReceiver(), handleExceptions, actions);

        ((InternalBroadcastReceiver) mReceiver).mHandler = this;

        // This runs before subclass field initialisers, so with fireUpFront handleBroadcast must
        // not depend on subclass instance fields.
        if (fireUpFront && handleBroadcast(null, null)) {
            return;
        }

        // The super call skips the up-front call the override would make, so with fireUpFront
        // false handleBroadcast isn't called here.
        super.startHandling();
    }

    @Override
    public void startHandling() {
        // Checked before handleBroadcast, so a running handler isn't given a null call.
        if (mHandling) {
            return;
        }

        if (handleBroadcast(null, null)) {
            return;
        }

        super.startHandling();
    }

    /**
     * Handle the broadcast. This method is called when {@link JSAOneShotBroadcastHandler#startHandling()} is called as well as
     * when an actual broadcast is received.  If this method returns true, the broadcast handler gets stopped, and future
     * broadcasts will get ignored.
     *
     * @param action The action that was received.
     * @param intent The intent that was received.  This is null if not received from an actual broadcast.
     * @return true to stop consuming the broadcast, false otherwise.
     */
    protected abstract boolean handleBroadcast(String action, Intent intent);
}
