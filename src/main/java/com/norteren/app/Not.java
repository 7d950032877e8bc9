package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class Not extends AppObject implements Action {
  private LazyField<Action> value;

  @Override
  public Object execute(Scope scope) {

    Object theValue = executeIfAction(value, scope);

    // Truth value of the operand: null, undefined, false, zero and "" count as false
    boolean v;
    if (theValue == null) v = false;
    else if (!isDefined(theValue)) v = false;
    else if (theValue instanceof Boolean) v = (Boolean) theValue;
    else if (theValue instanceof Number) v = ((Number) theValue).doubleValue() != 0;
    else if (theValue instanceof String) v = theValue.toString().length() != 0;
    else v = true;

    boolean result = !v;

    if (debug()) debug("result: " + result);

    scope.putResult(result);

    return scope.result();
  }
}
