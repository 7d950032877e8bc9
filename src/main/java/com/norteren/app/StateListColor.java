/*
 * Names a generated color resource after this object's integer id. When executed, it resolves that
 * reference to a resource id and stores it as the scope result.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;

public class StateListColor extends AppObject implements Action, DirectColorSource, ResourceReferenceProvider {
	private LazyField<ColorSelectorList> items;

	public String getResourceName() {
		// Example: an id of 7 gives _gen7, referenced as @color/_gen7.
		return "_gen" + getIntId();
	}

	public String getReference() {
		return "@color/" + getResourceName();
	}

	public String getAttributeValue() {
		return getReference();
	}

	public Object execute(Scope scope) {
		int resId = easy.getIntRef(getReference(), "color");
		scope.putResult(resId);
		return scope.result();
	}
}
