package com.norteren.ab.easy;

/**
 * Thrown by a Return node; passes through nested executions up to the outermost Easy.execute.
 */
public class ReturnException extends RuntimeException {
    private final Object value;

    public ReturnException(Object value) {
        super(null, null, false, false);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
