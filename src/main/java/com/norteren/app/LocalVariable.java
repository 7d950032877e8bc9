/*
 * Declares a named variable in the given scope. Its value is the evaluated init action, or null
 * when no init is given, and that value also becomes the scope's result and the return value.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class LocalVariable extends AppObject implements Action {
  private LazyField<Action> init;
  private LazyField<StringValue> name;

  @Override
  public Object execute(Scope scope) {

    // name is required, but init may be absent.
    if (name == null) throw new CommonNode.AppError("Missing name", "name");

    Object initValue = null;

    if (init != null) {
      initValue = executeIfAction(init, scope);
      if (debug()) debug(name.get() + "=" + initValue);
    } else {
      if (debug()) debug(name.get() + "=null (default value)");
    }

    scope.put(name.get().getString(), initValue);
    scope.putResult(initValue);

    return initValue;
  }

  public String getName() {
    return name.get().getString();
  }
}
