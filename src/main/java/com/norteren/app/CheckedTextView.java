/*
 * Makes a checkable text view toggle on click: setupView adds a listener only when the view has
 * none, and that listener flips the check state and, if onCheckedChange is bound, runs it in a
 * fresh scope holding the view and its new state.
 */
package com.norteren.app;

import android.view.View;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

/**
 * android.widget.CheckedTextView with extended capabilities.
 * The box is clickable.
 */
public class CheckedTextView extends TextView {
    private BooleanValue checkMarkOnLeft;
    private LazyField<Action> onCheckedChange;

    @Override
    public void setupView(final View view, Scope scope) {
        super.setupView(view, scope);
        // An existing click listener is kept, and then clicks neither toggle the box nor fire
        // onCheckedChange.
        if (!view.hasOnClickListeners())
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.widget.CheckedTextView ctv = (android.widget.CheckedTextView)v;
                    ctv.toggle();
                    if (onCheckedChange != null) {
                        Scope scope = makeNewScope();
                        scope.put("_ThisView_", v);
                        scope.put("view", v);
                        // Read after toggle, so the handler sees the new state, not the one before
                        // the click.
                        scope.put("isChecked", ctv.isChecked());
                        executeBoxed("onCheckedChange", onCheckedChange.get(), scope);
                    }

                }
            });
    }
}
