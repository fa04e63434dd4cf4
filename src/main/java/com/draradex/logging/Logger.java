package com.draradex.logging;

import android.util.Log;

/**
 * Error logging for the SDK, on top of android.util.Log.
 */
public final class Logger {

    public static final void error(final String tag, final Exception e) {

        Log.e(tag, String.valueOf(e.getMessage()), e);
    }

    /**
     * Logs an exception caught while notifying a listener; the caller goes on with the next one.
     */
    public static final void logException(final String tag, final Exception e) {

        Log.w(tag, "listener failed: " + e, e);
    }
}
