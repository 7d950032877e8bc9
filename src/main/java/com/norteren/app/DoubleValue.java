/*
 * Holds one double from the image; running it puts the boxed value into the scope's result and
 * returns what the scope then holds.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * A floating point value ("Float" in the image).
 */
public class DoubleValue extends AppObject implements Action {
    private double value;

    public double getDouble() {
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
