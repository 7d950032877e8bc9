/*
 * Logical negation. It evaluates one action, reduces its value to a truth value, and stores the
 * opposite as the scope result.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class Not extends AppObject implements Action {
  private LazyField<Action> value;

  @Override
  public Object execute(Scope scope) {

    Object theValue = executeIfAction(value, scope);

    // Truth value of the operand: null, undefined, false, zero and "" count as false
    boolean truth;
    if (theValue == null) truth = false;
    else if (!isDefined(theValue)) truth = false;
    else if (theValue instanceof Boolean) truth = (Boolean) theValue;
    else if (theValue instanceof Number) truth = ((Number) theValue).doubleValue() != 0;
    else if (theValue instanceof String) truth = theValue.toString().length() != 0;
    else truth = true;

    // For example, 0, "" or null give true, while "no" or 2.5 give false.
    boolean result = !truth;

    if (debug()) debug("result: " + result);

    scope.putResult(result);

    return scope.result();
  }
}
