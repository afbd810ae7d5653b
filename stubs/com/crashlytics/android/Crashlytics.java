package com.crashlytics.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Crashlytics crash-reporting service, which is not rebuilt here: it reports
 * nothing and only keeps what it is given.
 */
public class Crashlytics {

    private static Context sContext;
    private static final Map<String, String> sValues = new HashMap<String, String>();

    public static synchronized void start(Context context) {
        sContext = context;
    }

    public static synchronized void setString(String key, String value) {
        sValues.put(key, value);
    }
}
