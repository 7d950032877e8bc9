package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

/**
 * Compares a and b and fires the corresponding event.
 * Returns integer, negative if a < b, 0 if equal, positive if a > b.
 *
 * If none of the events are bound, it is NOT an error.
 * That allows using this object instead of if...else if...else if...
 */
public class Compare extends AppObject implements Action {
    private LazyField<Action> a, b;
    private LazyField<Action> onLess, onGreater, onEqual, onNotEqual, onLessOrEqual, onGreaterOrEqual, onWrongType;
    private LazyField<BooleanValue> ignoreCase; // for string comparison only

    @Override
    public Object execute(Scope scope) {
        // Both operands are always evaluated, a before b, before any type check.
        Object theA = easy.execute(a, scope);
        Object theB = easy.execute(b, scope);
        int result;
        if (theA instanceof Number && theB instanceof Number) {
            Number xA = (Number) theA, xB = (Number) theB;
            // Double.compare returns -1, 0 or 1. It orders -0.0 below 0.0 and NaN above every
            // number, so NaN equals only NaN.
            result = Double.compare(xA.doubleValue(), xB.doubleValue());
        } else if (theA instanceof String && theB instanceof String) {
            // Any mix of types, such as a number against a string, goes to onWrongType below, or
            // throws without it.
            String sA = (String)theA, sB = (String)theB;
            if (ignoreCase != null && ignoreCase.get().getBoolean())
                result = sA.compareToIgnoreCase(sB);
            else
                result = sA.compareTo(sB);
        } else if (onWrongType != null)
            return executeBoxed("onWrongType", onWrongType.get(), scope);
        else
            throw new AppError("Cannot compare these types: "+typeOf(theA)+" and "+typeOf(theB));
        // Several handlers can fire for one result in this fixed order. For equal values that is
        // onEqual, then onLessOrEqual, then onGreaterOrEqual.
        if (result == 0 && onEqual != null)
            executeBoxed("onEqual", onEqual.get(), scope);
        if (result == 0 && onLessOrEqual != null)
            executeBoxed("onLessOrEqual", onLessOrEqual.get(), scope);
        if (result == 0 && onGreaterOrEqual != null)
            executeBoxed("onGreaterOrEqual", onGreaterOrEqual.get(), scope);
        if (result != 0 && onNotEqual != null)
            executeBoxed("onNotEqual", onNotEqual.get(), scope);
        if (result < 0 && onLess != null)
            executeBoxed("onLess", onLess.get(), scope);
        if (result < 0 && onLessOrEqual != null)
            executeBoxed("onLessOrEqual", onLessOrEqual.get(), scope);
        if (result > 0 && onGreater != null)
            executeBoxed("onGreater", onGreater.get(), scope);
        if (result > 0 && onGreaterOrEqual != null)
            executeBoxed("onGreaterOrEqual", onGreaterOrEqual.get(), scope);
        // Set after the handlers run, so it overwrites any result they put in the scope.
        scope.putResult(result);
        return scope.result();
    }
}
