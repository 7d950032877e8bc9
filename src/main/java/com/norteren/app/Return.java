/*
 * Ends script execution early: evaluates the value field and unwinds by throwing a ReturnException
 * that carries it.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.ReturnException;
import com.norteren.ab.easy.Scope;

public class Return extends AppObject implements Action {
	private LazyField<Action> value;

	public Object execute(Scope scope) {
		Object theValue = executeIfAction(value, scope);
		if (debug())
			debug("Returning type: " + typeOf(theValue) + ", value: "
					+ theValue);
		// The result is stored before the throw, so it is still in the scope after the unwind.
		scope.putResult(theValue);
		throw new ReturnException(theValue);
	}
}
