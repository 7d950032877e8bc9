/*
 * Sets up a Spinner widget. It installs an adapter created from the adapter field. When the
 * selection changes, it runs the onItemSelected action with the chosen item, the spinner and the
 * position.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.spinner.Adapter;

public class Spinner extends AbsSpinner {
	private LazyField<Adapter> adapter;
	private LazyField<Action> onItemSelected;

	@Override
	public void setupView(android.view.View view, final Scope scope) {
		super.setupView(view, scope);
		final android.widget.Spinner spinner = (android.widget.Spinner) view;
		if (adapter != null)
			spinner.setAdapter(adapter.get().create(scope));
		if (onItemSelected != null)
			spinner
					.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

						public void onItemSelected(
								android.widget.AdapterView<?> parent,
								android.view.View view, int position, long id) {
							// The child scope is made from the setup scope, so the action sees
							// setup-time variables as well as item, parent and pos.
							Scope s = makeNewScope(scope);
							s.put("item", spinner.getAdapter().getItem(
									position));
							s.put("parent", spinner);
							s.put("pos", position);
							executeBoxed("onItemSelected", onItemSelected.get(),
									s);
						}

						public void onNothingSelected(
								android.widget.AdapterView<?> parent) {
						}
					});
	}
}
