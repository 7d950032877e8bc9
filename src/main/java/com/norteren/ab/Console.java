package com.norteren.ab;

import android.content.Context;

/** The app's console, one per process; its lines go to a log the debugger shows. */
public abstract class Console {

    private static ConsoleImpl instance;

    public static synchronized Console getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new ConsoleImpl(appContext != null ? appContext : context);
        }
        return instance;
    }

    public abstract void log(String line);
}
