/*
 * Runs body like a try block. A failure other than ReturnException runs onError with the exception
 * in scope as error, or propagates when onError is unset. onDone runs afterwards through finally.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.ReturnException;
import com.norteren.ab.easy.Scope;

public class Try extends AppObject implements Action {
	private LazyField<Action> body;
	private LazyField<Action> onError;
	private LazyField<Action> onDone;

	public Object execute(Scope scope) {
		try {
			if (body != null) {
				if (debug())
					debug("Executing the body");
				executeBoxed("body", body.get(), scope);
				if (debug())
					debug("The body execution finished, result="
							+ scope.result());
			} else if (debug())
				debug("The body is null");
		} catch (Throwable ex) {
			// ReturnException is rethrown untouched, so a return from inside body is not treated
			// as an error, and onDone still runs.
			if (ex instanceof ReturnException)
			{
				throw ex;
			}
			if (debug())
				debug("Caught: " + ex.toString());
			if (onError == null) {
				if (debug())
					debug("onError is null, throwing the exception");
				throw ex;
			}
			if (debug())
				debug("Executing onError");
			// error goes into the caller's scope, not a new one, so it stays visible after this
			// action.
			scope.put("error", ex);
			executeBoxed("onError", onError.get(), scope);
			if (debug())
				debug("onError execution finished, result=" + scope.result());
		} finally {
			if (onDone != null) {
				if (debug())
					debug("Executing onDone");
				executeBoxed("onDone", onDone.get(), scope);
				if (debug())
					debug("onDone execution finished, result=" + scope.result());
			}
		}
		return scope.result();
	}
}
