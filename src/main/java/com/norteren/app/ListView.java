/*
 * Binds a native list view to declared settings: it resolves an optional empty view by resource
 * id, installs an adapter produced by an action, and wires item clicks to a lazily fetched action
 * that runs in a fresh scope. The adapter action may yield a platform ListAdapter directly, or an
 * Adapter description that builds one for the current scope. When the view leaves its window, an
 * adapter of the framework's own list adapter type is told to clean up.
 */
package com.norteren.app;

import android.widget.ListAdapter;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.list_view.Adapter;

public class ListView extends AbsListView {
  private Action adapter;
  private Action emptyView;
  private LazyField<Action> onItemClick;

  @Override
  public void setupView(android.view.View view, Scope scope) {
    super.setupView(view, scope);

    android.widget.ListView listView = (android.widget.ListView) view;

    // A null reference means no empty view was declared. A non-null one must resolve to an id that
    // exists in the activity's current layout, otherwise setup stops with an error naming the
    // emptyView attribute.
    String theEmpty = evalToResourceReference(emptyView, null, scope);
    if (theEmpty != null) {
      int intRef = easy.getIntRef(theEmpty, "id");
      if (intRef == 0)
        throw new CommonNode.AppError(
            "The emptyView id not found: " + theEmpty, "emptyView");

      android.view.View theEmptyView = easy.activity.findViewById(intRef);
      if (theEmptyView == null)
        throw new CommonNode.AppError(
            "The emptyView not found for id=" + intRef + " (" + theEmpty + ")",
            "emptyView");

      listView.setEmptyView(theEmptyView);
    }

    // A null adapter result is accepted and leaves the list without an adapter. Any other type
    // stops setup with an error.
    Object theAdapter = executeIfAction(adapter, scope);
    if (theAdapter instanceof ListAdapter)
      listView.setAdapter((ListAdapter) theAdapter);
    else if (theAdapter instanceof Adapter)
      listView.setAdapter(((Adapter) theAdapter).create(scope));
    else if (theAdapter != null)
      throw new CommonNode.AppError(
          "Unexpected type of adapter: " + theAdapter.getClass().getName(),
          "adapter");

    if (onItemClick != null)
      listView.setOnItemClickListener(
          new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {

              // Each click gets its own scope, so values put here do not carry over between clicks
              // or into the setup scope.
              Scope scope = makeNewScope();
              scope.put("parent", parent);
              scope.put("_ThisView_", view);
              scope.put("view", view);
              scope.put("pos", position);
              scope.put("id", id);
              scope.put("adapter", theAdapter);
              // The item is read from the adapter set on the list at click time, not from the
              // captured setup value.
              scope.put("item", listView.getAdapter().getItem(position));

              executeBoxed("ListView.onItemClick", onItemClick.get(), scope);
            }
          });

    view.addOnAttachStateChangeListener(
        new android.view.View.OnAttachStateChangeListener() {
          @Override
          public void onViewAttachedToWindow(android.view.View view) {}

          @Override
          public void onViewDetachedFromWindow(android.view.View view) {
            ListAdapter listAdapter = ((android.widget.ListView) view).getAdapter();
            // Only adapters of the framework's own list adapter type are cleaned up. Platform
            // adapters set directly are left untouched.
            if (listAdapter instanceof Adapter.TheListAdapter)
              ((Adapter.TheListAdapter) listAdapter).cleanup();
          }
        });
  }
}
