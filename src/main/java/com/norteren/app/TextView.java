/*
 * Configures a TextView. Text and text color are bound to actions through valueSetup, whose
 * updaters re-evaluate them. Optional text-change and editor-action actions are wired as
 * listeners. setupView installs the listeners and setupValues registers the updaters.
 * populate_text sets the text directly from a supplied value.
 */
package com.norteren.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class TextView extends View {
	private LazyField<Action> textValue;
	private LazyField<Action> onTextChange;
	private LazyField<Action> onEditorAction;
	private LazyField<Action> textColorValue;

	private void textUpdate(final android.view.View view, Action value,
			final Scope scope) {
		// The textValue field is re-evaluated here, defaulting to an empty string.
		String text = evalToString(textValue, "", scope);
		if (debug())
			debug("textValue evaluated to '" + text + "'");
		((android.widget.TextView) view).setText(text);
	}

	private void textColorUpdate(final android.view.View view, Action value,
			final Scope scope) {
		// The color is evaluated with no default, so a missing value raises an AppError tagged
		// with textColorValue.
		Integer color = evalToIntColor(textColorValue, null, scope);
		if (debug())
			debug("textColorValue evaluated to " + color);
		if (color == null)
			throw new AppError("Color is null", "textColorValue");
		((android.widget.TextView) view).setTextColor(color);
	}

	@Override
	public void setupView(final android.view.View view, final Scope scope) {
		super.setupView(view, scope);
		final android.widget.TextView theView = (android.widget.TextView) view;
		// Only onTextChanged is forwarded to the script; the before and after callbacks do
		// nothing.
		if (onTextChange != null)
			theView.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Each edit gets a fresh scope that exposes the view under both view and
					// _ThisView_, plus the text and its start, before and count values.
					Scope scope = makeNewScope();
					scope.put("_ThisView_", view);
					scope.put("view", view);
					scope.put("text", s);
					scope.put("start", start);
					scope.put("before", before);
					scope.put("count", count);
					easy.execute(onTextChange, scope);
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
				}
			});
		if (onEditorAction != null)
			theView.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
				public boolean onEditorAction(android.widget.TextView v,
						int actionId, KeyEvent event) {
					Scope scope = makeNewScope();
					scope.put("_ThisView_", view);
					scope.put("view", view);
					scope.put("actionId", actionId);
					scope.put("event", event);
					easy.execute(onEditorAction, scope);
					// The action's result decides whether the editor action counts as handled,
					// defaulting to true, so the script must yield false to let the default
					// handling run.
					return evalToBoolean(scope.result(), true, scope);
				}
			});
	}

	@Override
	protected void setupValues(final android.view.View view, final Scope scope) {
		super.setupValues(view, scope);
		// Each bound value gets an Updater that calls back into textUpdate or textColorUpdate with
		// the view and scope.
		if (textValue != null)
			valueSetup(view, textValue.get(), new Updater() {
				public void update(android.view.View view, Action value,
						Scope scope) {
					textUpdate(view, value, scope);
				}
			}, scope);
		if (textColorValue != null)
			valueSetup(view, textColorValue.get(), new Updater() {
				public void update(android.view.View view, Action value,
						Scope scope) {
					textColorUpdate(view, value, scope);
				}
			}, scope);
	}

	public void populate_text(android.view.View view, Object value, Scope scope) {
		// Any view that is not a TextView raises an AppError; a null value clears the text.
		if (!(view instanceof android.widget.TextView))
			throw new AppError("Wrong view type: " + typeOf(view));
		((android.widget.TextView) view)
				.setText(value == null ? null : value.toString());
	}
}
