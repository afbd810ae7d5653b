/*
 * Holds constants shared by the app: the log tag, database name, endpoint and report strings, the
 * debug proxy host and port that DRUApplication.initialiseProxy writes into system properties, and
 * URL patterns.
 */
package com.mivedor.app.core;

import java.util.regex.Pattern;

/**
 * Constants local to this application.
 */
public class DRUConstants {
    // ---------------------------------------------------------------------------------------------
    // Public Fields

    public static final String TAG = "DRU";

    public static final String DATABASE_NAME = "drugs.db";
    public static final String SERVER_ENDPOINT_HTTP = "";

    public static final String QUANTCAST_API_KEY = "YOUR_QUANTCAST_API_KEY";

    public static final int DEBUG_PROXY_HOST_PORT = 8888;
    public static final String DEBUG_PROXY_HOST_IP = "192.168.6.9";
    public static final String DEBUG_EMAIL = "developer@mail.example";

    public static final String URL_PRIVACY_POLICY = "http://www.pharmacy.example/support/privacy.html";
    public static final String SUBMIT_REPORT_URL = "";

    /**
     * Both patterns start with .*, so a full match accepts any prefix; for example,
     * ".../mednotes/form2" matches both patterns, while ".../mednotes/drug" matches only the
     * first.
     */
    public static final Pattern MEDNOTES_URL_PATTERN = Pattern.compile(".*/mednotes/.*");
    public static final Pattern MEDNOTES_URL_EXCLUSION_PATTERN = Pattern.compile("(.*/mednotes/ping)|(.*/mednotes/form.*)");
}
