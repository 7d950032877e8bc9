package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * A node that can run. It puts its result into the scope and returns it.
 */
public interface Action {
    Object execute(Scope scope);
}
