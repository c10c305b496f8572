/*
 * Static counters, never reset here, accumulate over the whole process.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent (com.flurry.android.e), which no package registry
 * serves. It sends nothing; it only counts the sessions the app opens and closes, so a run can see
 * them.
 */
public final class e {

    /** Sessions started and ended so far. */
    public static int started, ended;

    /** Set-up call made before each session start: nothing to set here. */
    public static void a() {
    }

    /** Starts a session for the given context and API key. */
    public static void a(final Context context, final String apiKey) {
        started++;
    }

    /** Ends the context's session. */
    public static void a(final Context context) {
        ended++;
    }
}
