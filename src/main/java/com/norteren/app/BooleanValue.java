/*
 * Holds one boolean from the image; running it puts the boxed value into the scope's result and
 * returns what the scope then holds.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * A boolean value ("Boolean" in the image).
 */
public class BooleanValue extends AppObject implements Action {
    private boolean value;

    public boolean getBoolean() {
        return value;
    }

    @Override
    public Object execute(Scope scope) {
        scope.putResult(value);
        return scope.result();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
