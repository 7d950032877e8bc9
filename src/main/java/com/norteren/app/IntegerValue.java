/*
 * Holds one int from the image; running it puts the boxed value into the scope's result and
 * returns what the scope then holds.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * An integer value ("Integer" in the image).
 */
public class IntegerValue extends AppObject implements Action {
    private int value;

    public int getInteger() {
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
