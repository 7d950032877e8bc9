/*
 * Process-wide holder of a SqliteLog named logcat. getInstance creates it on first use and hands
 * the same instance to every caller.
 */
package com.norteren.ab.debug;

import android.content.Context;

/** The process's logcat log, kept apart from the console's. */
public class Logcat {

    private static Logcat instance;

    private final SqliteLog logEntries;

    private Logcat(Context appContext) {
        logEntries = new SqliteLog(appContext, "logcat");
    }

    public static synchronized Logcat getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            // The application context is kept, so the singleton does not hold on to an activity.
            // The given context is used only when there is no application context.
            instance = new Logcat(appContext != null ? appContext : context);
        }
        return instance;
    }

    public SqliteLog getLogEntries() {
        return logEntries;
    }

    /**
     * log and clear lock the same instance, so a clear never runs in the middle of an add.
     */
    public synchronized void log(String line) {
        logEntries.addItem(line);
    }

    public synchronized void clear() {
        logEntries.clear();
    }
}
