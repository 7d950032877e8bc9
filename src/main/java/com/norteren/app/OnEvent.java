/*
 * Registers, at setup time, a handler for one named event. The handler runs this node's action in
 * a fresh scope that holds the event name as "name" and the event parameters as a script array
 * "data". It returns whatever result the action left in that scope.
 */
package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.activity.ActivityFeature;

import org.mozilla.javascript.Scriptable;

public class OnEvent extends EventHandler implements ActivityFeature {

  private LazyField<StringValue> eventName;

  @Override
  public void setup(Easy easy) {
    super.setup(easy);

    // The name is evaluated once in a throwaway scope, so it stays fixed for the handler's
    // lifetime. A missing or empty name stops setup with an error.
    final String theName = evalToString(eventName, null, makeNewScope());

    if (theName == null || theName.length() == 0)
      throw new CommonNode.AppError("The event name is null or empty");

    easy.events.addHandler(
        theName,
        new Events.Handler() {
          @Override
          public Object onEvent(String name, Object... params) {

            if (debug())
              debug("Received event " + name + ", params.length=" + params.length);

            Scope scope = makeNewScope();
            scope.put("name", theName);
            Scriptable array = easy.newArray(params);
            scope.put("data", array);

            runAction("OnEvent name=" + theName, scope);

            return scope.result();
          }
        });
  }
}
