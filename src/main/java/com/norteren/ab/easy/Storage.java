/*
 * Stores values in the private preferences file "easy_storage". Each value is a string made of a
 * one-letter type tag, a colon and the value's text, and it is decoded by that tag when read.
 * Writes commit while a flag is raised, so this instance's listeners ignore the change events
 * fired by its own commits.
 */
package com.norteren.ab.easy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Persisted values in the app's preferences. Observers hear changes made through another
 * Storage (another Easy), not the writes of their own.
 */
public class Storage {
    private final SharedPreferences prefs;
    private final ArrayList<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<>();
    /**
     * True only while this instance commits.
     */
    private boolean writing;

    public Storage(Context context) {
        prefs = context.getSharedPreferences("easy_storage", Context.MODE_PRIVATE);
    }

    public boolean has(String name) {
        return prefs.contains(name);
    }

    public Object getJava(String name) {
        String s = prefs.getString(name, null);
        // A missing key, or a string too short to hold a tag and a colon, gives null.
        if (s == null || s.length() < 2)
            return null;
        String v = s.substring(2);
        // The tag picks the type: "i:42" gives Integer 42 and "d:1.5" gives Double 1.5. An unknown
        // tag, "s" included, gives the text after the colon. A malformed number throws
        // NumberFormatException.
        switch (s.charAt(0)) {
            case 'n': return null;
            case 'b': return Boolean.valueOf(v);
            case 'i': return Integer.valueOf(v);
            case 'l': return Long.valueOf(v);
            case 'd': return Double.valueOf(v);
            default: return v;
        }
    }

    public void set(String name, Object value) {
        String s;
        // Any Number other than Integer or Long is stored as a double, so a Float reads back as a
        // Double. A value of any other type is stored by its toString and reads back as a String.
        if (value == null) s = "n:";
        else if (value instanceof Boolean) s = "b:" + value;
        else if (value instanceof Integer) s = "i:" + value;
        else if (value instanceof Long) s = "l:" + value;
        else if (value instanceof Number) s = "d:" + ((Number) value).doubleValue();
        else s = "s:" + value;
        write(prefs.edit().putString(name, s));
    }

    public void delete(String name) {
        write(prefs.edit().remove(name));
    }

    private void write(SharedPreferences.Editor editor) {
        writing = true;
        try {
            editor.commit();
        } finally {
            writing = false;
        }
    }

    public void observe(final String name, final Observer observer) {
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
            // Only changes to this name that arrive outside this instance's own writes reach the
            // observer, which is given the name, not the value.
            if (!writing && name.equals(key))
                observer.objectChanged(name);
        };
        // Holds each listener strongly, because preferences keep their registered listeners only
        // weakly.
        listeners.add(listener);
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
}
