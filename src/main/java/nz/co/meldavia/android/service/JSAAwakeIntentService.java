/*
 * Keeps the CPU awake while the multi-threaded intent service is running. Each start command
 * reaches onStart, which acquires a partial wake lock that getWakeLock creates once and caches,
 * and onDestroy releases it. When the service is built with a positive log frequency, onStart also
 * records the start time and starts a ticker that logs the elapsed time at that interval.
 * onDestroy then logs the total time and stops the ticker. One wake lock and one ticker are shared
 * by all intents this instance handles.
 */
package nz.co.meldavia.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.format.DateUtils;

import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

/**
 * Multi-threaded intent service that holds a wake lock while it is running and can periodically log how long it has
 * been running
 */
public abstract class JSAAwakeIntentService extends JSAMultiThreadedIntentService {

    /**
     * Lower bound for a positive log interval, so running-time messages are at least one second
     * apart.
     */
    protected static final long MIN_LOG_RUNNING_FREQUENCY = DateUtils.SECOND_IN_MILLIS;

    private final String mServiceName;
    private final String mWakeLockName;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Zero turns running-time logging off; the two constructors without a frequency leave it at
     * zero.
     */
    private long mLogFrequencyMillis;
    /**
     * Reset on every start command, so logged durations count from the most recent start, not the
     * first.
     */
    private long mStartTime;
    private JSATickerRunnable mTickerRunnable;

    public JSAAwakeIntentService(final String serviceName, final String wakeLockName) {
        super(serviceName, 1);
        mServiceName = serviceName;
        mWakeLockName = wakeLockName;
    }

    public JSAAwakeIntentService(final String serviceName, final String wakeLockName, final int maxThreadCount) {
        super(serviceName, maxThreadCount);
        mServiceName = serviceName;
        mWakeLockName = wakeLockName;
    }

    public JSAAwakeIntentService(final String serviceName, final String wakeLockName, final int maxThreadCount,
                                   final long logFrequencyMillis) {
        super(serviceName, maxThreadCount);
        mServiceName = serviceName;
        mWakeLockName = wakeLockName;
        // Example: 200 ms becomes 1000 ms, 5000 ms stays 5000 ms, and 0 or a negative value gives
        // 0, disabling logging.
        mLogFrequencyMillis = (logFrequencyMillis > 0) ? Math.max(MIN_LOG_RUNNING_FREQUENCY, logFrequencyMillis) : 0;
    }

    public JSAAwakeIntentService(final String serviceName, final String wakeLockName, final int maxThreadCount,
                                   final long logFrequencyMillis, final long handlerThreadTimeout) {
        super(serviceName, maxThreadCount, handlerThreadTimeout);
        mServiceName = serviceName;
        mWakeLockName = wakeLockName;
        mLogFrequencyMillis = (logFrequencyMillis > 0) ? Math.max(MIN_LOG_RUNNING_FREQUENCY, logFrequencyMillis) : 0;
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);

        /* wake lock handling */
        if (!getWakeLock(getApplicationContext()).isHeld()) {
            getWakeLock(getApplication()).acquire();
        }
        JSALogUtil.i("acquiring wake lock (" + mServiceName + ")", JSAAwakeIntentService.class, getClass());

        /* logging handling */
        mStartTime = System.currentTimeMillis();
        if (mLogFrequencyMillis != 0) {
            // The previous ticker is stopped before it is replaced, so repeated starts do not
            // leave several tickers logging at once.
            if (mTickerRunnable != null) {
                mTickerRunnable.stop();
            }
            mTickerRunnable = constructTickerRunnable();
            mTickerRunnable.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /* wake lock handling */
        if (getWakeLock(getApplicationContext()).isHeld()) {
            getWakeLock(getApplicationContext()).release();
        }
        JSALogUtil.i("releasing wake lock (" + mServiceName + ")", JSAAwakeIntentService.class, getClass());

        /* logging handling */
        if (mLogFrequencyMillis != 0 && mStartTime != 0) {
            long currentTime = System.currentTimeMillis();
            String message = "service run for " + JSATimeUtil.humanReadableDuration(currentTime - mStartTime) +
                    " (" + mServiceName + ")";
            JSALogUtil.i(message, JSAAwakeIntentService.class, getClass());
            if (mTickerRunnable != null) {
                mTickerRunnable.stop();
            }
        }
    }

    protected String getServiceName() {
        return mServiceName;
    }

    /**
     * Synchronized and lazy: the context is used only on the first call, and every later call
     * returns the same lock whatever context is passed.
     */
    protected synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (mWakeLock != null) {
            return mWakeLock;
        } else {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, mWakeLockName);
            mWakeLock.setReferenceCounted(true);
            return mWakeLock;
        }
    }

    /**
     * Subclasses can override this to change the periodic message. Each tick reads mStartTime and
     * mServiceName from the enclosing service, so it reports time since the latest start.
     */
    protected JSATickerRunnable constructTickerRunnable() {
        return new JSATickerRunnable(mLogFrequencyMillis) {
            @Override
            public void tick() {
                long currentTime = System.currentTimeMillis();
                String message = "service running for "
                        + JSATimeUtil.humanReadableDuration(currentTime - JSAAwakeIntentService.this.mStartTime) +
                        " (" + JSAAwakeIntentService.this.mServiceName + ")";
                // Inside the anonymous class, getClass() returns the ticker's class, so the second
                // tag differs from the one used in onStart and onDestroy.
                JSALogUtil.v(message, JSAAwakeIntentService.class, getClass());
            }
        };
    }

}
