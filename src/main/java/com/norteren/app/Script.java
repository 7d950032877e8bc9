/*
 * Subclasses supply the script text and its source name; executeCommon evaluates the text in the
 * scope and returns the scope's result, which evaluate sets to the script's value.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;
import com.norteren.app.app.Feature;

/**
 * JavaScript run with Rhino in the given scope.
 */
public abstract class Script extends AppObject implements Action, Feature {

    public abstract String getText();

    public abstract String getSourceName();

    public Object executeCommon(Scope scope) {
        scope.evaluate(getText(), getSourceName());
        return scope.result();
    }
}
