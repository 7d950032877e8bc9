package com.norteren.ab.easy;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

/**
 * A scope of names for actions and scripts. A child scope sees the names of its parents (its
 * scriptable's parent scopes), so a script's undeclared assignment reaches the global one; the
 * global scope is Rhino's top level, holding the runtime as "easy".
 */
public class Scope {
    private final Easy easy;
    private final ScopeObject object;
    private Object result;

    /**
     * Keeps Java values as they were put, and wraps them for scripts when read.
     */
    static class ScopeObject extends NativeObject {
        @Override
        public Object get(String name, Scriptable start) {
            Object value = super.get(name, start);
            if (value == NOT_FOUND || value == null || value instanceof Scriptable
                    || value instanceof CharSequence || value instanceof Number || value instanceof Boolean)
                return value;
            return Context.javaToJS(value, this);
        }

        Object getRaw(String name) {
            return super.get(name, this);
        }
    }

    Scope(Easy easy, ScopeObject object) {
        this.easy = easy;
        this.object = object;
    }

    public Scope(Easy easy) {
        this(easy, easy.getGlobal());
    }

    public Scope(Easy easy, Scope parent) {
        this.easy = easy;
        object = new ScopeObject();
        object.setParentScope(parent.object);
    }

    public void put(String name, Object value) {
        // Rhino calls a property's setter (a Variable's) only inside a Context
        easy.enter();
        try {
            object.put(name, object, value);
        } finally {
            Context.exit();
        }
    }

    public Object get(String name) {
        for (Scriptable s = object; s != null; s = s.getParentScope()) {
            Object value = ((ScopeObject) s).getRaw(name);
            // A string that a script joined is a ConsString; nodes expect a String
            if (value != Scriptable.NOT_FOUND)
                return value instanceof ConsString ? value.toString() : value;
        }
        return null;
    }

    public boolean has(String name) {
        for (Scriptable s = object; s != null; s = s.getParentScope())
            if (s.has(name, s))
                return true;
        return false;
    }

    public Object result() {
        return result;
    }

    public void putResult(Object value) {
        result = value;
    }

    public void removeResult() {
        result = null;
    }

    public Scriptable newObject() {
        Context cx = easy.enter();
        try {
            return cx.newObject(object);
        } finally {
            Context.exit();
        }
    }

    public Scriptable toScriptable() {
        return object;
    }

    /**
     * Runs JavaScript in this scope; its value becomes the result.
     */
    public Object evaluate(String source, String sourceName) {
        Context cx = easy.enter();
        // Actions the script runs (an event it dispatches) are outermost: a Return cannot cross the script
        int depth = easy.depth;
        easy.depth = 0;
        try {
            result = cx.evaluateString(object, source, sourceName, 1, null);
            return result;
        } finally {
            easy.depth = depth;
            Context.exit();
        }
    }
}
