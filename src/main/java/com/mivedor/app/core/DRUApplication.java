package com.mivedor.app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.mivedor.app.eo.DRUDbHelper;
import com.mivedor.app.eo.receiver.ScreenStateBroadcastReceiver;

import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.model.JSAModel;

/**
 * Application subclass that owns the process-wide singletons (database helper, model, preferences)
 * and the PIN time-out timer, which runs on the UI thread handler.
 */
public final class DRUApplication extends JSAApplication {
    // ---------------------------------------------------------------------------------------------
    // Public Static Constants

    /**
     * Turn off for Release
     */
    public static final boolean DEBUG = false;
    /**
     * Turn off for Release
     */
    public static final boolean DEBUG_PROXY = DEBUG;
    /**
     * Whether app is Dev Mode. Use same connections a release but display error messages.
     */
    public static final boolean DEV = false;
    // ---------------------------------------------------------------------------------------------
    // Private Static Fields

    private static DRUApplication sInstance;
    private static DRUDbHelper sDbHelper;
    private static DRUApplicationModel sApplicationModel;
    private static SharedPreferences sPublicSharedPrefs;
    private static SharedPreferences sPrivateSharedPrefs;

    /**
     * A single shared instance, so stopTicking can remove it by identity. Because startTicking
     * always cancels first, at most one time-out is pending.
     */
    private static Runnable sTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            getApplicationModel().notifyTimeOut();
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Fields

    private ScreenStateBroadcastReceiver mScreenStateReceiver;

    // ---------------------------------------------------------------------------------------------
    // Public Constructors

    public DRUApplication() {
        super();
        // Set in the constructor so the static getters already work in attachBaseContext, before
        // onCreate runs.
        sInstance = this;

        // Proxy system properties must be set before any connection is opened. This runs only when
        // DEBUG and DEBUG_PROXY are both true, so never with DEBUG false.
        if (isDebuggingProxy()) {
            initialiseProxy();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // connect the application model to the base context
        // so that the base application model (JSAModel) may use this base context
        // for retrieving shared preferences
        getApplicationModel();
        // The model may already exist, created around this Application. Handing it the base
        // context gives JSAModel a context it can use for preferences.
        sApplicationModel.setContext(base);
    }

    // ---------------------------------------------------------------------------------------------
    // Public Static Methods

    /**
     * Accessible Application Context.
     * @return
     */
    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    // ---------------------------------------------------------------------------------------------
    // Public Methods

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        // strict mode
        if (isDebugging() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The StrictMode builder calls need API 9. Violations are only logged, and only while
            // debugging.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        }

        // start crash analytics
        if (!isDebugging()) {
            // Crash reporting starts only in non-debug builds.
            Crashlytics.start(this);
        }

        // check if user has time out
        boolean userHasPinTimeOut = getApplicationModel().userHasPinTimeOut();
        // A saved time-out re-arms the timer on process start. The value is in milliseconds,
        // because postDelayed takes milliseconds.
        if (userHasPinTimeOut) {
            // application just started, get active
            startTicking(getApplicationModel().getUserPinTimeOut());
        }

        // track screen state
        mScreenStateReceiver = new ScreenStateBroadcastReceiver();
        // Screen-off broadcasts can only be received by a receiver registered at runtime, so it is
        // registered here rather than declared statically.
        registerReceiver(mScreenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // The field is nulled so a second call doesn't unregister twice, which would throw
        // IllegalArgumentException.
        if (mScreenStateReceiver != null) {
            unregisterReceiver(mScreenStateReceiver);
            mScreenStateReceiver = null;
        }
    }

    /**
     * Checks constant values whether we are in a debugging state.
     * @return
     */
    public static boolean isDebugging() {
        return DEBUG;
    }

    public static boolean isDebuggingProxy() {
        return isDebugging() && DEBUG_PROXY;
    }

    private static void initialiseProxy() {
        System.getProperties().put("proxySet", "true");
        System.getProperties().put("proxyHost", DRUConstants.DEBUG_PROXY_HOST_IP);
        System.getProperties().put("proxyPort", Integer.toString(DRUConstants.DEBUG_PROXY_HOST_PORT));
    }

    // ---------------------------------------------------------------------------------------------
    // Public Static Methods

    /**
     * @return The singular instance of this {@link nz.co.meldavia.android.app.JSAApplication} class
     */
    public static DRUApplication getInstance() {
        return sInstance;
    }

    /**
     * Retrieves the singular instance of {@link android.database.sqlite.SQLiteOpenHelper} class
     *
     * @return
     */
    public static synchronized DRUDbHelper getDbHelper() {
        // Created lazily under the class lock. This relies on sInstance, so it must not run before
        // the constructor.
        if (sDbHelper == null) {
            sDbHelper = new DRUDbHelper(getInstance());
        }
        return sDbHelper;
    }

    /**
     * Lazy and synchronized. The first call may come from attachBaseContext.
     */
    public static synchronized DRUApplicationModel getApplicationModel() {
        if (sApplicationModel != null) {
            return sApplicationModel;
        }
        sApplicationModel = new DRUApplicationModel(getInstance());
        return sApplicationModel;
    }

    @Override
    protected JSAModel constructModel() {
        // Returns a new instance, not the one held in sApplicationModel.
        return new DRUApplicationModel(this);
    }

    /**
     * Returns the default {@link android.content.SharedPreferences} of this application.
     *
     * @return
     */
    public static synchronized SharedPreferences getPublicSharedPreferences() {
        if (sPublicSharedPrefs == null) {
            sPublicSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getInstance());
        }
        return sPublicSharedPrefs;
    }

    /**
     * Returns the private {@link android.content.SharedPreferences} named after this class.
     *
     * @return
     */
    public static synchronized SharedPreferences getPrivateSharedPreferences() {
        if (sPrivateSharedPrefs == null) {
            // The file is named after this class.
            sPrivateSharedPrefs = getInstance().getSharedPreferences(DRUApplication.class.getSimpleName(), Context.MODE_PRIVATE);
        }
        return sPrivateSharedPrefs;
    }

    /**
     * Retrieve the associated constant {@link #DEV} value.
     *
     * @return
     */
    public static boolean isDev() {
        return DEV;
    }

    // ---------------------------------------------------------------------------------------------
    // Public Static Methods

    public static void notifyAlive() {
        // stop tick
        stopTicking();
        // check pin
        if (getApplicationModel().userHasPinTimeOut()) {
            // User activity restarts the countdown with the full interval. The timer is only
            // re-armed when a positive time-out is saved.
            getInstance().getUiThreadHandler().postDelayed(sTimeOutRunnable, getApplicationModel().getUserPinTimeOut());
        }
    }

    /**
     * Interval is in milliseconds. Any pending time-out is cancelled first.
     */
    public static void startTicking(long interval) {
        stopTicking();
        getInstance().getUiThreadHandler().postDelayed(sTimeOutRunnable, interval);
    }

    public static void stopTicking() {
        // Removes every pending post of the runnable. Has no effect when none is pending.
        getInstance().getUiThreadHandler().removeCallbacks(sTimeOutRunnable);
    }

    @Override
    protected boolean isForceActionBarOverflow() {
        return true;
    }
}
