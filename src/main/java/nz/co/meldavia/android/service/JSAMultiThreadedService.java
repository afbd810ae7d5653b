/*
 * Runs started intents on separate workers, up to a fixed number at once, and queues the rest in
 * arrival order. When a worker finishes, its intent is removed from the running list and
 * onThreadEndStopSelf decides whether the service stops. Otherwise the next queued intent is
 * started. With handler threads, a finished thread is parked for reuse, and an idle timer quits it
 * after the handler-thread timeout. The queue, running list and parked list are changed under
 * mServiceLock. stopService quits parked threads, clears all three lists and calls stopSelf with
 * the latest start id.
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
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * A basic service implementation that can process multiple {@link Intent}s concurrently
 */
public abstract class JSAMultiThreadedService extends Service {

    private static final boolean DEBUG = false;

    /**
     * Default idle time before a parked handler thread quits: two seconds.
     */
    private static final long DEFAULT_HANDLER_THREAD_TIMEOUT = DateUtils.SECOND_IN_MILLIS * 2;
    /**
     * Action written onto intents that overflow the queue. Workers skip onHandleIntent for them
     * but still run the completion steps.
     */
    private static final String IGNORE_INTENT_ACTION = "JSAMultiThreadedService_IgnoreIntentAction";

    private final String mName;
    private final ThreadType mThreadType;
    private final int mMaxThreadCount;
    private final long mHandlerThreadTimeout;
    /**
     * Set only for handler threads and null for plain threads. It binds to the looper of the
     * thread running the constructor.
     */
    private final Handler mHandler;

    private boolean mRedeliver;
    /**
     * Updated on every start so stopService passes the newest id.
     */
    private int mMostRecentStartId;
    /**
     * The default leaves the queue effectively unbounded.
     */
    private int mMaxQueueLength = Integer.MAX_VALUE;

    private final Queue<Intent> mQueuedIntents = new LinkedList<Intent>();
    /**
     * Its size is compared with mMaxThreadCount to decide whether a new intent can start at once.
     */
    private final List<Intent> mRunningIntents = new ArrayList<Intent>();

    private final Object mServiceLock = new Object();
    /**
     * Handler threads that finished an intent and are waiting either for reuse or for their idle
     * timeout.
     */
    private final List<TimedHandlerThread> mParkedHandlerThreads = new ArrayList<TimedHandlerThread>();

    public enum ThreadType {
        HANDLER_THREAD, THREAD
    }

    public JSAMultiThreadedService(final String name) {
        this(name, 1);
    }

    public JSAMultiThreadedService(final String name, final int maxThreadCount) {
        this(name, maxThreadCount, ThreadType.HANDLER_THREAD);
    }

    public JSAMultiThreadedService(final String name, final int maxThreadCount, final ThreadType threadType) {
        this(name, maxThreadCount, threadType, DEFAULT_HANDLER_THREAD_TIMEOUT);
    }

    public JSAMultiThreadedService(final String name, final int maxThreadCount, final ThreadType threadType,
                                       final long handlerThreadTimeout) {
        // At least one worker is required, and the thread type decides which start path is used.
        if (maxThreadCount < 1) throw new IllegalArgumentException();
        if (threadType == null) throw new IllegalArgumentException();

        mName = name;
        mThreadType = threadType;
        mMaxThreadCount = maxThreadCount;
        mHandlerThreadTimeout = handlerThreadTimeout;
        mHandler = !mThreadType.equals(ThreadType.HANDLER_THREAD) ? null : new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void setIntentRedelivery(boolean enabled) {
        mRedeliver = enabled;
    }

    public void setMaxQueueLength(final int maxQueueLength) {
        mMaxQueueLength = maxQueueLength;
    }

    public int getMaxQueueLength() {
        return mMaxQueueLength;
    }

    public String getName() {
        return mName;
    }

    public long getHandlerThreadTimeout() {
        return mHandlerThreadTimeout;
    }

    public int getQueuedIntentCount() {
        return mQueuedIntents.size();
    }

    public int getRunningIntentCount() {
        return mRunningIntents.size();
    }

    public int getParkedHandlerThreadCount() {
        return mParkedHandlerThreads.size();
    }

    protected String getThreadName() {
        return JSAMultiThreadedService.class.getSimpleName() + " [" + mName + "]";
    }

    /**
     * Runs the intent straight away if a thread is free, otherwise queues it; queued intents beyond the maximum queue
     * length are marked to be ignored
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStart runs before the intent is placed, so a subclass override, such as the wake-lock
        // one, acts before any worker starts.
        onStart(intent, startId);
        mMostRecentStartId = startId;
        boolean run;
        synchronized (mServiceLock) {
            // Example: with a limit of 2 and 2 intents running, a third intent is queued.
            run = (mRunningIntents.size() < mMaxThreadCount);
            if (run) {
                mRunningIntents.add(intent);
            } else {
                mQueuedIntents.add(intent);
            }
            // Flags of zero mean a fresh delivery, so redelivered or retried intents are never
            // marked as overflow.
            if (!run && flags == 0) {
                // Example: with a maximum queue length of 3, the fourth waiting intent gets the
                // ignore action. It stays queued and is later dequeued, but its worker skips
                // onHandleIntent.
                if (mQueuedIntents.size() > mMaxQueueLength) {
                    intent.setAction(IGNORE_INTENT_ACTION);
                }
            }
        }
        if (run) {
            // The thread is started outside the lock; the intent was already counted as running
            // inside it.
            startThread(intent);
        }
        return mRedeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    private Thread startThread(Intent intent) {
        return (mThreadType == ThreadType.HANDLER_THREAD) ? startHandlerThread(intent) : startPlainThread(intent);
    }

    private Thread startPlainThread(final Intent intent) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // the new thread's priority, not the caller's
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    boolean process = !JSAObjectUtil.equals(intent.getAction(), IGNORE_INTENT_ACTION);
                    if (process) {
                        onHandleIntent(intent);
                    }
                } finally {
                    // The finally block runs even when onHandleIntent throws, so the running list
                    // is updated and the queue keeps moving.
                    boolean stop = onIntentHandled(intent);
                    if (!stop) {
                        startNextQueuedIntent();
                    }
                    if (stop) {
                        stopService();
                    }
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Reuses the oldest parked thread and cancels its idle timer, or starts a new thread. The
     * intent is then sent as a message to that thread's looper, where ServiceHandler handles it.
     */
    private TimedHandlerThread startHandlerThread(final Intent intent) {
        TimedHandlerThread thread = null;
        synchronized (mServiceLock) {
            if (mParkedHandlerThreads.size() != 0) {
                thread = mParkedHandlerThreads.remove(0);
                thread.stopTimer();
            }
        }
        if (thread == null) {
            thread = new TimedHandlerThread();
            thread.start();
        }
        // For a new thread, getLooper blocks until the thread has prepared its looper.
        ServiceHandler serviceHandler = new ServiceHandler(thread.getLooper());
        Message msg = serviceHandler.obtainMessage(0, intent);
        serviceHandler.sendMessage(msg);
        return thread;
    }

    /**
     * Called from ServiceHandler on the handler thread that just finished, which is why the
     * current thread can be cast to TimedHandlerThread.
     */
    protected void onHandlerThreadIntentHandled(final Looper looper, final Intent intent) {
        TimedHandlerThread thread = (TimedHandlerThread) Thread.currentThread();
        synchronized (mServiceLock) {
            // The thread is parked before the stop check so startNextQueuedIntent can hand work
            // straight back to it. When that happens, nextThread is this thread and no idle timer
            // starts. A zero timeout ends the thread below, so it is not parked.
            if (thread.getTimeout() != 0) {
                mParkedHandlerThreads.add(thread);
            }
        }
        boolean stop = onIntentHandled(intent);
        if (stop) {
            stopService();
        }
        Thread nextThread = stop ? null : startNextQueuedIntent();
        // The idle timer starts only if the thread was not handed the next intent. Example: with
        // an empty queue, nextThread is null, so a thread with a 2 s timeout starts its timer.
        if (!stop && thread != nextThread && thread.getTimeout() != 0) {
            thread.startTimer();
        }
        // Quitting the looper ends the thread when the service stops, or at once when a zero
        // timeout means threads are never kept.
        if (stop || thread.getTimeout() == 0) {
            looper.quit();
        }
    }

    /**
     * Runs when a parked thread's idle timer fires. The thread is removed before the stop check,
     * so a check that counts parked threads no longer sees it.
     */
    private void onHandlerThreadTimeout(final TimedHandlerThread thread) {
        boolean stop;
        synchronized (mServiceLock) {
            mParkedHandlerThreads.remove(thread);
            stop = onThreadEndStopSelf();
        }
        thread.getLooper().quit();
        if (stop) {
            stopService();
        }
    }

    private boolean onIntentHandled(final Intent intent) {
        synchronized (mServiceLock) {
            mRunningIntents.remove(intent);
            return onThreadEndStopSelf();
        }
    }

    private void stopService() {
        synchronized (mServiceLock) {
            // Parked threads are quit and their timers stopped, so no idle timeout fires after the
            // stop.
            for (TimedHandlerThread thread : mParkedHandlerThreads) {
                thread.getLooper().quit();
                thread.stopTimer();
            }
            mParkedHandlerThreads.clear();
            mRunningIntents.clear();
            mQueuedIntents.clear();
        }
        // Android stops the service only if this id matches its latest start, so a newer start
        // that has not yet reached onStartCommand keeps the service alive.
        stopSelf(mMostRecentStartId);
    }

    /**
     * Starts the next entry from {@link #mQueuedIntents}, if there is one
     *
     * @return the thread handling the intent, or null if the queue was empty
     */
    private Thread startNextQueuedIntent() {
        Intent intent;
        synchronized (mServiceLock) {
            if (mQueuedIntents.size() == 0) {
                return null;
            }
            intent = mQueuedIntents.remove();
            // The intent moves from the queue to the running list in one locked step, so the
            // thread count and queue stay consistent.
            mRunningIntents.add(intent);
        }
        return startThread(intent);
    }

    /**
     * Called when a thread has finished handling an intent or a parked handler thread has timed out.
     *
     * @return true if the service should stop itself (default is false)
     */
    protected boolean onThreadEndStopSelf() {
        // With this default the base class never stops itself; subclasses decide when to stop.
        return false;
    }

    /**
     * Called on worker threads, as many at a time as the thread limit allows, so implementations
     * must handle concurrent calls.
     */
    protected abstract void onHandleIntent(Intent intent);

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            try {
                boolean process = !JSAObjectUtil.equals(intent.getAction(), IGNORE_INTENT_ACTION);
                if (process) {
                    onHandleIntent(intent);
                }
            } finally {
                // Runs even if onHandleIntent throws, so the thread is parked or quit and the next
                // intent is started.
                onHandlerThreadIntentHandled(getLooper(), intent);
            }
        }
    }

    private final class TimedHandlerThread extends HandlerThread implements JSATickerRunnable.OnTickListener {

        private final JSATickerRunnable.SimpleTicker mTicker;

        public TimedHandlerThread() {
            super(getThreadName(), Process.THREAD_PRIORITY_BACKGROUND);
            mTicker = new JSATickerRunnable.SimpleTicker(mHandler, mHandlerThreadTimeout, false, 1, this);
        }

        public long getTimeout() {
            // The timeout is read back from the ticker's interval, which is the service's
            // handler-thread timeout.
            return mTicker.getTickInterval();
        }

        public void startTimer() {
            mTicker.start();
        }

        public void stopTimer() {
            mTicker.stop();
        }

        @Override
        public void onTick() {
            // The idle timer firing means the thread stayed parked for the full timeout.
            onHandlerThreadTimeout(this);
        }

    }

}
