/*
 * Evaluates the intent field and broadcasts it through the app context, rejecting any value that
 * is not an Android Intent.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class SendBroadcast extends AppObject implements Action {
	private LazyField<Action> intent;

	public Object execute(Scope scope) {
		Object value = executeIfAction(intent, scope);
		if (!(value instanceof android.content.Intent))
			throw new AppError("Invalid type of intent: " + typeOf(value));
		easy.context.sendBroadcast((android.content.Intent) value);
		return scope.result();
	}
}
