/*
 * Sets a native progress bar's progress from a declared value action. The action is registered
 * through valueSetup with an updater that writes the progress.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.progress_bar.Type;

public class ProgressBar extends View {
  private LazyField<Action> progressValue;
  private LazyField<Type> type;

  @Override
  protected void setupValues(android.view.View view, Scope scope) {
    super.setupValues(view, scope);
    if (progressValue != null)
      valueSetup(
          view,
          progressValue.get(),
          new Updater() {
            @Override
            public void update(android.view.View view, Action value, Scope scope) {
              populate_progress(view, progressValue, scope);
            }
          },
          scope);
  }

  public void populate_progress(android.view.View view, Object value, Scope scope) {
    // The value is converted to an integer, and 0 is used when there is no usable value.
    int v = evalToInteger(value, 0, scope);

    ((android.widget.ProgressBar) view).setProgress(v);

    if (debug()) debug("progress set to " + v);
  }
}
