/*
 * Converts the evaluated value to text, decoding byte arrays with the platform default charset and
 * turning null into the string "null".
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class ToString extends AppObject implements Action {
	private LazyField<Action> value;

	public Object execute(Scope scope) {
		Object obj = executeIfAction(value, scope);
		if (obj instanceof byte[])
			obj = new String((byte[]) obj);
		String text = (obj != null ? obj.toString() : "null");
		scope.putResult(text);
		return text;
	}
}
