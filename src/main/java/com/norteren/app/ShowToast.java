/*
 * Shows the evaluated message as a toast, short unless displayLonger is true, and clears the scope
 * result afterwards.
 */
package com.norteren.app;

import android.util.Log;
import android.widget.Toast;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class ShowToast extends AppObject implements Action {
	private LazyField<Action> message;
	private LazyField<BooleanValue> displayLonger;

	public Object execute(Scope scope) {
		String message = evalToString(this.message, null, scope);
		// A null message is only logged as a warning; no toast appears and no error is raised.
		if (message != null) {
			boolean longer = evalToBoolean(displayLonger, false, scope);
			int duration = longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
			Toast.makeText(easy.context, message, duration).show();
		} else
			Log.w("ShowToast", "message is null");
		scope.removeResult();
		return null;
	}
}
