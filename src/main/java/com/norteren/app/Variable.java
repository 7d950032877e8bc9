/*
 * Backs a named script variable held in the global scope under a hidden key, with the Variable
 * itself under _Variable_ plus the name. It is exposed to JavaScript as a global property whose
 * getter and setter route to getValue and setValue. setup must run first: it evaluates init,
 * optionally deletes or restores a persisted value, and subscribes to storage changes. Each
 * setValue re-observes Observable values, persists when enabled, runs onChange and notifies
 * observers. Changes inside an observed value arrive through objectChanged.
 */
package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Observable;
import com.norteren.ab.easy.Observer;
import com.norteren.ab.easy.Persistable;
import com.norteren.ab.easy.Scope;
import com.norteren.app.activity.ActivityFeature;

import java.util.HashSet;
import java.util.Iterator;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Variable extends AppObject implements Observer, ActivityFeature, Action {
	private StringValue name;
	private Action init;
	private BooleanValue persist;
	private BooleanValue removePersistedValue;
	/**
	 * Takes 'value' as a parameter
	 */
	private LazyField<Action> onChange;

	private String hiddenName() {
		return "_var_" + name;
	}

	private String hiddenSelfName() {
		return hiddenSelfName(name.getString());
	}

	public static String hiddenSelfName(String name) {
		return "_Variable_" + name;
	}

	private Object restoreValue(Object value) {
		// A stored string is loaded in place into a current value that is Persistable; any other
		// stored value replaces the current one.
		Object stored = easy.storage.getJava(name.getString());
		if (stored instanceof String && value instanceof Persistable) {
			((Persistable) value).restoreFromString((String) stored);
			// Restore into the existing object instead of 
			// replacing it
		} else value = stored;
		if (debug())
			debug("Restored persisted value, name=" + name);
		return value;
	}

	@Override
	public void setup(Easy easy) {
		super.setup(easy);
		Object value = null;
		if (init != null) {
			Scope scope = makeNewScope();
			value = executeIfAction(init, scope);
		}
		if (removePersistedValue != null) {
			Scope scope = makeNewScope();
			boolean theRemove = evalToBoolean(removePersistedValue, false,
					scope);
			// Deletion runs before the persist check below, so the init value is used instead of
			// the deleted one.
			if (theRemove)
				easy.storage.delete(name.getString());
		}
		if (persist != null && persist.getBoolean()) {
			if (easy.storage.has(name.getString()))
				value = restoreValue(value);
			else if (debug())
				debug("No persisted value for name=" + name);
			// Observing the value lets edits inside it reach objectChanged, which reruns onChange
			// and persists again.
			if (value instanceof Observable)
				((Observable) value).observe(this, makeNewScope());
			easy.storage.observe(name.getString(), new Observer() {
				public void objectChanged(Object obj) {
					Object value = getValue();
					// A storage change is restored into the current value and set without
					// persisting, so the write is not echoed back into storage.
					value = restoreValue(value);
					setValue(value, false);
				}
			});
		}
		Scope global = easy.getGlobal();
		global.put(hiddenSelfName(), this);
		global.put(hiddenName(), value);
		if (debug())
			debug("name=" + name + ", initial value=" + value);
		// Expose the variable as a property of the global scope
		ScriptableObject obj = (ScriptableObject) global.toScriptable();
		// getter and setter are looked up reflectively by name and parameter types, so renaming
		// them or changing their signatures makes setup throw an internal AppError.
		Class cls = getClass();
		try {
			obj.defineProperty(name.getString(), this, cls.getMethod("getter",
					Scriptable.class), cls.getMethod("setter", Scriptable.class,
					Object.class), 0);
		} catch (Throwable ex) {
			throw new AppError("Internal error: " + ex.toString());
		}
	}

	public Object getter(Scriptable obj) {
		return getValue();
	}

	public void setter(Scriptable obj, Object v) {
		setValue(v);
	}

	/**
	 * As an action its result is the value, so a view or menu value can be bound to the variable.
	 */
	public Object execute(Scope scope) {
		scope.putResult(getValue());
		return scope.result();
	}

	public Object getValue() {
		Scope global = easy.getGlobal();
		Object value = global.get(hiddenName());
		if (debug())
			debug("get value, name=" + name + ", value=" + value);
		return value;
	}

	public void setValue(Object v) {
		setValue(v, true);
	}

	public void setValue(Object v, boolean doPersist) {
		Scope global = easy.getGlobal();
		Object oldValue = global.get(hiddenName());
		// The old value is unobserved first, so its later changes no longer trigger this variable.
		if (oldValue instanceof Observable)
			((Observable) oldValue).unobserve(this, makeNewScope());
		global.put(hiddenName(), v);
		if (v instanceof Observable)
			((Observable) v).observe(this, makeNewScope());
		if (debug())
			debug("set value, name=" + name + ", value=" + v + ", old value="
					+ oldValue);
		// Persistence runs before onChange and observer notification; passing false skips it, as
		// the storage observer does.
		if (doPersist && persist != null && persist.getBoolean())
			persistValue();
		executeOnChange();
		notifyObservers();
	}

	@Override
	protected boolean needToObserveChildren() {
		return true;
	}

	@Override
	protected boolean needToSaveObservers() {
		return true;
	}

	@Override
	public Iterator<Observable> getObservableChildren() {
		HashSet<Observable> children = new HashSet<Observable>();
		Scope global = easy.getGlobal();
		Object child = global.get(hiddenName());
		// Values wrapped by Rhino are unwrapped, so an Observable Java object inside still counts
		// as a child.
		if (child instanceof NativeJavaObject) {
			child = ((NativeJavaObject) child).unwrap();
		}
		if (child instanceof Observable)
			children.add((Observable) child);
		return children.iterator();
	}

	private void persistValue() {
		Scope global = easy.getGlobal();
		Object value = global.get(hiddenName());
		if (value instanceof Persistable)
			value = ((Persistable) value).persistToString();
		// Persistable values are stored in their string form, which restoreValue later feeds back
		// to restoreFromString.
		easy.storage.set(name.getString(), value);
		if (debug())
			debug("Persisted " + name + ", value=" + value);
	}

	public void objectChanged(Object obj) {
		executeOnChange();
		if (persist != null && persist.getBoolean())
			persistValue();
	}

	private void executeOnChange() {
		if (onChange != null) {
			if (debug())
				debug("Executing onChange");
			Scope scope = makeNewScope();
			// onChange reads the value fresh from the global scope and exposes it as value.
			scope.put("value", getValue());
			executeBoxed("onChange", onChange.get(), scope);
		} else if (debug())
			debug("No onChange action");
	}
}
