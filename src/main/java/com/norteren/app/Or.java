/*
 * Short-circuit OR of two actions that must both evaluate to booleans: b is evaluated only when a
 * is false. A non-boolean operand raises an error naming it.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class Or extends AppObject implements Action {
  private LazyField<Action> a, b;

  @Override
  public Object execute(Scope scope) {

    Boolean theA = evalToBoolean(a, null, scope);
    if (theA == null) throw new CommonNode.AppError("Invalid argument", "a");

    if (theA) scope.putResult(true);
    else {
      Boolean theB = evalToBoolean(b, null, scope);
      if (theB == null) throw new CommonNode.AppError("Invalid argument", "b");

      scope.putResult(theB);
    }

    return scope.result();
  }
}
