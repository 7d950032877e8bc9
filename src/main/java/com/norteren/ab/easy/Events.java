/*
 * Keeps a list of handlers for each event name and runs them in list order when that event is
 * dispatched. addFirstHandler puts a handler ahead of those already added. Any lookup for a name
 * with no list creates an empty one, even a removal or a dispatch.
 */
package com.norteren.ab.easy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Events {
    public interface Handler {
        Object onEvent(String name, Object... params);
    }

    private final HashMap<String, List<Handler>> handlers = new HashMap<String, List<Handler>>();

    private List<Handler> list(String name) {
        List<Handler> list = handlers.get(name);
        if (list == null) {
            list = new ArrayList<Handler>();
            handlers.put(name, list);
        }
        return list;
    }

    public void addHandler(String name, Handler handler) {
        list(name).add(handler);
    }

    public void addFirstHandler(String name, Handler handler) {
        list(name).add(0, handler);
    }

    public void removeHandler(String name, Handler handler) {
        list(name).remove(handler);
    }

    /**
     * Runs every handler of the event in order and returns the first non-null result.
     */
    public Object dispatchEvent(String name, Object... params) {
        Object result = null;
        // Iterates over a copy, so a handler can add or remove handlers for this event while the
        // loop runs.
        for (Handler handler : new ArrayList<Handler>(list(name))) {
            Object r = handler.onEvent(name, params);
            // Every handler still runs after a result is found; for example, results null, "a",
            // "b" give "a".
            if (result == null)
                result = r;
        }
        return result;
    }
}
