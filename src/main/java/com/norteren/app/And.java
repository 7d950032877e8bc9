/*
 * Short-circuit AND. When a evaluates to false the result is false and b is never evaluated;
 * otherwise the result is b's value, e.g. a=true, b=false gives false. Either operand that does
 * not evaluate to a Boolean raises AppError naming that argument.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class And extends AppObject implements Action {
    private LazyField<Action> a;
    private LazyField<Action> b;

    @Override
    public Object execute(Scope global) {
        Boolean theA = evalToBoolean(this.a, null, global);
        if(theA == null) throw new AppError("Invalid argument", "a");
        if(!theA) {
            global.putResult(false);
        } else {
            Boolean theB = evalToBoolean(this.b, null, global);
            if(theB == null) throw new AppError("Invalid argument", "b");
            global.putResult(theB);
        }
        return global.result();
    }
}
