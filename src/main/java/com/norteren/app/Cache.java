/*
 * Action that yields a script-visible object computing values per key on demand. A lookup of a
 * missing key binds "key" in the cache's own scope, runs onPrepare, stores the scope result in a
 * HashMap and returns it. Numeric lookups use the decimal string, so cache[3] and cache["3"] share
 * one entry. Each execute returns a new cache with empty data.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import java.util.HashMap;

import org.mozilla.javascript.Scriptable;

public class Cache extends AppObject implements Action {
    private LazyField<Action> onPrepare;

    private class TheCache implements Scriptable {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        /**
         * One scope is created per cache and reused by every prepare call, so "key" and anything
         * onPrepare leaves there are overwritten on the next miss.
         */
        final Scope scope;
        TheCache() {
            scope = makeNewScope();
        }
        private Object prepare(String key) {
            scope.put("key", key);
            executeBoxed("onPrepare", onPrepare.get(), scope);
            Object value = scope.result();
            data.put(key, value);
            return value;
        }
        private Object getValue(String key) {
            Object value = data.get(key);
            // A stored null counts as missing, so a key whose preparation yields null is prepared
            // again on each lookup.
            if(value == null) {
                value = prepare(key);
            }
            if(debug())
                debug("getValue key=" + key + ", returning " + value);
            return value;
        }
        public String getClassName() {
            return "Cache";
        }
        public Object get(String name, Scriptable start) {
            return getValue(name);
        }
        public Object get(int index, Scriptable start) {
            return getValue("" + index);
        }
        /**
         * Every name and index is reported as present, so any property a script reads is routed to
         * get and therefore to onPrepare.
         */
        public boolean has(String name, Scriptable start) {
            return true;
        }
        public boolean has(int index, Scriptable start) {
            return true;
        }
        /**
         * Writes and deletes from scripts are ignored; the data changes only through prepare.
         */
        public void put(String name, Scriptable start, Object value) {}
        public void put(int index, Scriptable start, Object value) {}
        public void delete(String name) {}
        public void delete(int index) {}
        public Scriptable getPrototype() {
            return null;
        }
        public void setPrototype(Scriptable prototype) {}
        public Scriptable getParentScope() {
            return null;
        }
        public void setParentScope(Scriptable parent) {}
        public Object[] getIds() {
            return new Object[] {};
        }
        public Object getDefaultValue(Class<?> hint) {
            return null;
        }
        public boolean hasInstance(Scriptable instance) {
            return instance instanceof TheCache;
        }
    }

    @Override
    public Object execute(Scope global) {
        global.newObject();
        global.putResult(new TheCache());
        return global.result();
    }
}
