/*
 * Action that assigns a local variable. It evaluates the name to a string, runs the value action,
 * stores the outcome under that name in the scope and also makes it the scope result, so a
 * following Get with the same name reads it back.
 */
package com.norteren.app.local_variable;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.StringValue;

public class Set extends AppObject implements Action {

    private LazyField<StringValue> name;
    private LazyField<Action> value;

    @Override
    public Object execute(Scope scope) {
        String theName = evalToString(name, null, scope);
        if (theName == null || theName.length() == 0) {
            throw new CommonNode.AppError("The name is null or empty",
                    "name");
        }
        // The value is evaluated only after the name check passes, so an empty name fails without
        // running the value action.
        Object theValue = executeIfAction(value, scope);
        scope.put(theName, theValue);
        scope.putResult(theValue);
        if (debug()) debug(theName + " = " + theValue);
        return theValue;
    }

}
