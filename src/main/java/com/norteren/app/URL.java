package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class URL extends AppObject implements Action {
	private LazyField<StringValue> url;

	@Override
	public String toString() {
		return (url == null) ? "null" : url.get().toString();
	}

	public Object execute(Scope scope) {
		scope.putResult(getUrl());
		return scope.result();
	}

	public String getUrl() {
		String v = url.get().getString();
		if (v.contains(":")) // this is the case only if protocol is given
			return v;
		if (v.startsWith("/"))
			return "file://" + v;
		return "file:///assets/" + v;
	}
}
