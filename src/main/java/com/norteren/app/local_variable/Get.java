/*
 * Action that reads a local variable. It evaluates its name to a string, looks that name up in the
 * scope, stores the value found as the scope result and returns that result.
 */
package com.norteren.app.local_variable;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.StringValue;

public class Get extends AppObject implements Action {

    private LazyField<StringValue> name;

    @Override
    public Object execute(Scope scope) {
        String theName = evalToString(name, null, scope);
        // A null or empty name is rejected with an error tied to the name field, before any lookup
        // is made.
        if (theName == null || theName.length() == 0) {
            throw new CommonNode.AppError("The name is null or empty",
                    "name");
        }
        Object value = scope.get(theName);
        scope.putResult(value);
        if (debug()) debug(theName + ": " + value);
        return scope.result();
    }

}
