/*
 * Handles started intents one at a time, in arrival order, on one background handler thread
 * created in the constructor. onStartCommand posts each intent as a message to ServiceHandler,
 * which calls onHandleIntent on that thread. onDestroy quits the thread; nothing in this class
 * calls stopSelf.
 */
package nz.co.meldavia.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * A basic single threaded service implementation; intents are queued and handled in order on one handler thread
 */
public abstract class JSASingleThreadedService extends Service {

    public enum ThreadType {
        HANDLER_THREAD, THREAD
    }

    protected final String mName;
    protected final HandlerThread mThread;
    protected ServiceHandler mServiceHandler;

    protected boolean mRedeliver;
    protected int mMostRecentStartId;

    public JSASingleThreadedService(final String name) {
        mName = name;
        // getThreadName and getThreadPriority run inside the constructor, so subclass overrides
        // run before the subclass's fields are set. mName is assigned first because getThreadName
        // reads it.
        mThread = new HandlerThread(getThreadName(), getThreadPriority());
        mThread.start();
        // getLooper blocks until the new thread has prepared its looper.
        mServiceHandler = new ServiceHandler(mThread.getLooper());
    }

    protected int getThreadPriority() {
        return Process.THREAD_PRIORITY_BACKGROUND;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void setIntentRedelivery(boolean enabled) {
        mRedeliver = enabled;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mMostRecentStartId = startId;
        Message msg = mServiceHandler.obtainMessage(0, intent);
        mServiceHandler.sendMessage(msg);
        // Redelivery asks the system to restart the service and resend the last intent if the
        // process is killed. Otherwise it is not restarted.
        return mRedeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    protected String getThreadName() {
        return JSASingleThreadedService.class.getSimpleName() + " [" + mName + "]";
    }

    @Override
    public void onDestroy() {
        // Quitting discards messages not yet delivered, so intents still queued at destruction are
        // never handled.
        mThread.quit();
        super.onDestroy();
    }

    protected abstract void onHandleIntent(Intent intent);

    protected final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            // There is no ignore marker or completion step here; each intent is handled and the
            // looper moves on to the next message.
            onHandleIntent(intent);
        }

    }

}
