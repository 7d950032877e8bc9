/*
 * Builds an ArrayAdapter for a Spinner from items evaluated in the given scope, using the list
 * view adapter's conversion and Android's standard spinner row layouts.
 */
package com.norteren.app.spinner;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.norteren.ab.easy.Scope;
import com.norteren.app.AppObject;

/**
 * A spinner's adapter over evaluated items, each shown by its string.
 */
public class Adapter extends AppObject {
    private Object items;

    public SpinnerAdapter create(Scope scope) {
        // The activity is preferred, and the app context is used when no activity is set.
        Context context = easy.activity != null ? easy.activity : easy.context;
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context, android.R.layout.simple_spinner_item,
                com.norteren.app.list_view.Adapter.toItems(this, items, scope));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
