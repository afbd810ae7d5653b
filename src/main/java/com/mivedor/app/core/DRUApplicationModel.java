/*
 * Keeps the app's session state in shared preferences: the login cookie, the search history, the
 * last resumed activity, and the user PIN with its time-out. The cookie, history and last activity
 * live in the default preferences, while the PIN and time-out go to the private preferences file
 * that DRUApplication opens. History is stored as one delimited string and loaded into the
 * in-memory list only when that list is null or empty. Writing the time-out starts or stops the
 * DRUApplication ticker, whose runnable calls notifyTimeOut when it fires.
 */
package com.mivedor.app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.mivedor.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

/**
 * Stores singular sessions of state data.
 */
public class DRUApplicationModel extends JSAModel {
    // ---------------------------------------------------------------------------------------------
    // Events

    public static final String EVENT_USER_CHANGED = "event_user_changed";

    /**
     * These event names are passed to setSharedPreference when the PIN or time-out is written,
     * while EVENT_USER_PIN_TIME_OUT is only dispatched by notifyTimeOut.
     */
    public static final String EVENT_USER_PIN_CHANGED = "event_user_pin_changed";
    public static final String EVENT_USER_PIN_TIME_OUT_CHANGED = "event_user_pin_time_out_changed";
    public static final String EVENT_USER_PIN_TIME_OUT = "event_user_pin_time_out";
    /**
     * Serialisation Identifier.
     */
    private static final long serialVersionUID = 602941304336603808L;
    /**
     * A delimiter that doesn't appear (hopefully) anywhere in search strings.
     */
    private static final String DELIMITER = "\ufffc";
    /**
     * The cookie, last-activity and history keys are read from the default preferences, and the
     * two PIN keys from the private file, so a key only makes sense with its own store.
     */
    private static final String PREF_COOKIE = "COOKIE";
    private static final String PREF_KEY_USER_PIN = "pref_key_user_pin";
    private static final String PREF_KEY_USER_PIN_TIMEOUT = "pref_key_user_pin_timeout";
    private static final String PREF_LAST_RESUMED_ACTIVITY = "pref_last_resumed_activity";
    private static final String HISTORY = "HISTORY";
    // ---------------------------------------------------------------------------------------------
    // Private Fields
    private transient List<String> history = new ArrayList<String>();
    /**
     * Replaced through setContext by DRUApplication.attachBaseContext, so the base model can read
     * preferences before the application's onCreate runs.
     */
    private transient Context mContext;
    /**
     * Kept only in memory and never written to preferences, so it is lost when the process ends.
     */
    private String mTempUserPin;

    // ---------------------------------------------------------------------------------------------
    // Constructors

    public DRUApplicationModel(Context context) {
        super(context);
        mContext = context;
    }

    void setContext(Context context) {
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    protected SharedPreferences getSharedPreferences() {
        return DRUApplication.getPublicSharedPreferences();
    }

    // ---------------------------------------------------------------------------------------------
    // Public Methods

    /**
     * Determines that {@link #PREF_COOKIE} has a value stored - a stored cookie is synonymous
     * with being logged in.
     *
     * @return A boolean that when true indicates that app is logged in, or if false if logged out.
     */
    public boolean isLoggedIn() {
        return (getCachedStringSharedPreference(PreferenceManager
                .getDefaultSharedPreferences(getContext()), PREF_COOKIE, null) != null);
    }

    public void setCookie(String cookie) {
        setSharedPreference(PreferenceManager.getDefaultSharedPreferences(getContext()), PREF_COOKIE, cookie, EVENT_USER_CHANGED, true);
    }

    /**
     * Runs on a new thread, so signOut and resetApp return before the web cookies, the stored
     * cookie and the cache files are gone, and setCookie(null) passes EVENT_USER_CHANGED from that
     * background thread.
     */
    private void clearCookie() {
        new Thread() {
            public void run() {
                CookieSyncManager.createInstance(DRUApplication.getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                setCookie(null);

                // clear cache by removing files
                File[] cacheFiles = DRUApplication.getContext().getCacheDir().listFiles();
                for (File cacheFile : cacheFiles) {
                    cacheFile.delete();
                }
            }
        }.start();
    }

    public void signOut() {
        // clear user cookie
        clearCookie();
        // clear history
        clearHistory();
    }

    /**
     * The order matters: signing out clears the cookie and history, and a time-out of 0 also stops
     * the ticker through setUserPinTimeOut.
     */
    public void resetApp() {
        // clear user cookie
        signOut();
        // remove any security
        setUserPin(null);
        // remove any time outs
        setUserPinTimeOut(0);
        // tell user
        Toast.makeText(getContext(), R.string.app_has_been_reset, Toast.LENGTH_LONG).show();
    }

    // region History Methods

    public List<String> getHistory() {
        // With nothing stored, this returns a new empty list without touching the in-memory field;
        // otherwise the field is replaced, for example a stored "a" DELIMITER "b" gives the list
        // [a, b].
        String storedHistory = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(HISTORY, null);
        if (storedHistory == null) {
            return new ArrayList<String>();
        }
        String[] historyWords = storedHistory.split(DELIMITER);
        history = JSAArrayUtil.toArrayList(historyWords);
        return history;
    }

    /**
     * The whole list is rewritten on every call, even for a duplicate: with [a, b], adding "b"
     * stores the same string again, and adding "c" stores a, b and c joined by DELIMITER.
     */
    public void addSearchWord(String word) {
        // Starts from the stored history when the in-memory list is null or empty.
        if (history == null || history.isEmpty()) {
            history = getHistory();
        }
        if (!history.contains(word)) {
            if (DRUApplication.isDebugging()) {
                Log.i(DRUConstants.TAG, "Adding to history: " + word);
            }
            history.add(word);
        }

        // convert to single string
        String historyStore = JSAArrayUtil.join(history, DELIMITER);

        // store
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(HISTORY, historyStore).commit();
    }

    /**
     * Row ids are list indexes and empty words are skipped, so ids can have gaps; for example, [a,
     * "", b] yields rows with ids 0 and 2. The "drug" and "ddc_id" columns both hold the word.
     */
    public Cursor getHistoryCursor() {
        if (history == null || history.isEmpty()) {
            history = getHistory();
        }

        if (history == null) {
            history = new ArrayList<String>();
        }

        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id",
                "drug",
                "ddc_id"
        }
        );
        for (int i = 0; i < history.size(); i++) {
            String word = history.get(i);
            if (TextUtils.isEmpty(word)) {
                continue;
            }
            cursor.addRow(new String[]{
                    Integer.toString(i),
                    word,
                    word
            });
        }

        return cursor;
    }

    /**
     * Setting the field to null makes the next addSearchWord or getHistoryCursor reload from
     * preferences, and putting a null string removes the key, so that reload yields an empty list.
     */
    public void clearHistory() {
        history = null;
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(HISTORY, null).commit();
    }

    // endregion

    public String getLastResumedActivityName() {
        return getCachedStringSharedPreference(PREF_LAST_RESUMED_ACTIVITY, null);
    }

    /**
     * Update the last resumed activity.
     *
     * @param activity
     */
    public void setLastResumedActivity(Activity activity) {
        setSharedPreference(PREF_LAST_RESUMED_ACTIVITY, activity.getClass().getSimpleName());
    }

    /**
     * Returns true when no name is stored yet, as on first launch. Only simple class names are
     * compared, so two activities with the same simple name in different packages count as equal.
     */
    public boolean isLastResumedActivity(Activity activity) {
        String lastResumedActivityName = getLastResumedActivityName();
        return (lastResumedActivityName == null) || JSAObjectUtil.equals(lastResumedActivityName, activity.getClass().getSimpleName());
    }

    public String getUserPin() {
        return getCachedStringSharedPreference(DRUApplication.getPrivateSharedPreferences(), PREF_KEY_USER_PIN, null);
    }

    public void setUserPin(String pin) {
        setSharedPreference(DRUApplication.getPrivateSharedPreferences(), PREF_KEY_USER_PIN, pin, EVENT_USER_PIN_CHANGED, true);
    }

    /**
     * A null or empty stored PIN both mean no PIN, so after resetApp's setUserPin(null) this
     * returns false.
     */
    public boolean userHasPin() {
        return (!TextUtils.isEmpty(getUserPin()));
    }

    public String getTempUserPin() {
        return mTempUserPin;
    }

    public void setTempUserPin(String pin) {
        mTempUserPin = pin;
    }

    public long getUserPinTimeOut() {
        return getCachedLongSharedPreference(DRUApplication.getPrivateSharedPreferences(), PREF_KEY_USER_PIN_TIMEOUT, 0L);
    }

    /**
     * The value is used as a postDelayed delay in milliseconds. A time-out of 0 cancels any
     * pending time-out, while 30000 reschedules it to fire in 30 seconds unless
     * DRUApplication.notifyAlive reschedules it first.
     */
    public void setUserPinTimeOut(long timeOut) {
        setSharedPreference(DRUApplication.getPrivateSharedPreferences(), PREF_KEY_USER_PIN_TIMEOUT, timeOut, EVENT_USER_PIN_TIME_OUT_CHANGED, true);

        if (timeOut == 0) {
            DRUApplication.stopTicking();
        } else {
            DRUApplication.startTicking(timeOut);
        }
    }

    /**
     * Only a positive stored value counts, so the default of 0 means no time-out and
     * DRUApplication.onCreate starts no ticker.
     */
    public boolean userHasPinTimeOut() {
        return getUserPinTimeOut() > 0;
    }

    /**
     * This is invoked by DRUApplication's time-out runnable, which is posted to the UI thread
     * handler, so listeners receive the event on that thread.
     */
    public void notifyTimeOut() {
        dispatchEvent(EVENT_USER_PIN_TIME_OUT, null);
    }
}
