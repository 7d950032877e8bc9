/*
 * Binds optional script actions to a SeekBar widget's progress-change, start-touch and stop-touch
 * events. Each callback builds a fresh scope that exposes the widget and the event data. It then
 * runs its action boxed, under a label naming the event.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class SeekBar extends AbsSeekBar {
	private LazyField<Action> onChange;
	private LazyField<Action> onStartTrackingTouch;
	private LazyField<Action> onStopTrackingTouch;

	@Override
	public void setupView(android.view.View view, final Scope scope) {
		super.setupView(view, scope);
		final android.widget.SeekBar sb = (android.widget.SeekBar) view;
		// A listener is installed only when at least one action is set; with none, any listener
		// already on the view is left in place.
		if (onChange != null || onStartTrackingTouch != null
				|| onStopTrackingTouch != null)
			sb.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(android.widget.SeekBar seekBar,
						int progress, boolean fromUser) {
					if (onChange != null) {
						// This fresh scope shadows the setupView scope parameter, and the action
						// sees progress and fromUser in it.
						Scope scope = makeNewScope();
						scope.put("view", seekBar);
						scope.put("progress", progress);
						scope.put("fromUser", fromUser);
						scope.put("easyView", SeekBar.this);
						executeBoxed("SeekBar.onChange", onChange.get(), scope);
					}
				}

				public void onStartTrackingTouch(
						android.widget.SeekBar seekBar) {
					if (onStartTrackingTouch != null) {
						Scope scope = makeNewScope();
						scope.put("view", seekBar);
						scope.put("easyView", SeekBar.this);
						executeBoxed("SeekBar.onStartTrackingTouch",
								onStartTrackingTouch.get(), scope);
					}
				}

				public void onStopTrackingTouch(
						android.widget.SeekBar seekBar) {
					if (onStopTrackingTouch != null) {
						Scope scope = makeNewScope();
						scope.put("view", seekBar);
						scope.put("easyView", SeekBar.this);
						executeBoxed("SeekBar.onStopTrackingTouch",
								onStopTrackingTouch.get(), scope);
					}
				}
			});
	}
}
