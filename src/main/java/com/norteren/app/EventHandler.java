package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

/**
 * A node that runs its action when something happens.
 */
public abstract class EventHandler extends AppObject {
    private LazyField<Action> action;

    /**
     * Without an action the result is null.
     */
    public Object runAction(String entry, Scope scope) {
        return executeBoxed(entry, action != null ? action.get() : null, scope);
    }
}
