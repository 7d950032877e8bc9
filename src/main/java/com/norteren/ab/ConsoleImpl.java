/*
 * Backs the console singleton with a SqliteLog named console. log is synchronized, so lines from
 * several threads are added one at a time.
 */
package com.norteren.ab;

import android.content.Context;

import com.norteren.ab.debug.SqliteLog;

public class ConsoleImpl extends Console {

    private final SqliteLog logEntries;

    ConsoleImpl(Context appContext) {
        logEntries = new SqliteLog(appContext, "console");
    }

    public SqliteLog getLogEntries() {
        return logEntries;
    }

    @Override
    public synchronized void log(String line) {
        logEntries.addItem(line);
    }
}
