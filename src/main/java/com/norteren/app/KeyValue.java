package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * A key and a value, both evaluated when read.
 */
public class KeyValue extends AppObject {
    private Action key;
    private Action value;

    public String getKey(Scope scope) {
        return evalToString(key, null, scope);
    }

    public Object getValue(Scope scope) {
        return executeIfAction(value, scope);
    }
}
