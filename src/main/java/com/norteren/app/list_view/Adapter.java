/*
 * Turns a node's items, row layout and optional onBind action into a ListView adapter. create
 * evaluates the items once into a list and resolves the layout id. The resulting TheListAdapter
 * inflates or reuses a row for each position, then either runs onBind in a fresh scope that holds
 * the item, the position and the views, or writes the item's string into the row's text view.
 * cleanup empties the list and drops the scope.
 */
package com.norteren.app.list_view;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.LayoutSource;
import com.norteren.app.List;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Rows of a ListView over evaluated items. Without onBind a row's TextView shows the item's string.
 */
public class Adapter extends AppObject implements Action {
    /**
     * May be a List node, an action, an array or a collection; toItems evaluates it.
     */
    private Object items;
    /**
     * A LayoutSource, an action whose result is a layout reference or a resource id, or null for
     * the platform's one-line list item.
     */
    private Object itemLayout;
    private LazyField<Action> onBind;

    public Object execute(Scope scope) {
        scope.putResult(this);
        return this;
    }

    public TheListAdapter create(Scope scope) {
        // The items are evaluated once here, so later changes to their source are seen only when
        // create is called again.
        return new TheListAdapter(toItems(this, items, scope), getLayoutId(scope), scope);
    }

    private int getLayoutId(Scope scope) {
        if (itemLayout == null)
            return android.R.layout.simple_list_item_1;
        // A LayoutSource's value is used as given; any other value is run in a new child scope.
        Object ref = itemLayout instanceof LayoutSource
                ? ((LayoutSource) itemLayout).getAttributeValue()
                : executeIfAction(itemLayout, makeNewScope(scope));
        // A numeric result is taken to be the layout resource id itself.
        if (ref instanceof Number)
            return ((Number) ref).intValue();
        // Any other result is resolved by its string form as a layout reference. A result of 0,
        // including from a null ref, throws an AppError on itemLayout.
        int id = ref == null ? 0 : easy.getIntRef(ref.toString(), "layout");
        if (id == 0)
            throw new AppError("Cannot resolve layout reference: " + ref, "itemLayout");
        return id;
    }

    /**
     * Evaluates a List node, node list, Java array or Collection (a Rhino array too) into its items,
     * running the items that are actions.
     */
    public static java.util.List<Object> toItems(CommonNode node, Object value, Scope scope) {
        // Every item action shares this one child scope.
        Scope s = node.makeNewScope(scope);
        value = node.executeIfAction(value, s);
        java.util.List<Object> result = new ArrayList<Object>();
        // A null value gives an empty list, not an error.
        if (value == null)
            return result;
        // Each item of a List node or a Java array passes through executeIfAction. A Collection,
        // including a Rhino array, is copied as is, and any other type throws an AppError that
        // names the type.
        if (value instanceof List) {
            List list = (List) value;
            for (int i = 0; i < list.size(); i++)
                result.add(node.executeIfAction(list.get(i), s));
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value)
                result.add(node.executeIfAction(item, s));
        } else if (value instanceof Collection)
            result.addAll((Collection<?>) value);
        else
            throw node.new AppError("Unexpected type of items: " + typeOf(value), "items");
        return result;
    }

    public class TheListAdapter extends BaseAdapter {
        private final java.util.List<Object> items;
        private final int layoutId;
        /**
         * Not final, so that cleanup can drop it.
         */
        private Scope scope;

        public TheListAdapter(java.util.List<Object> items, int layoutId, Scope scope) {
            this.items = items;
            this.layoutId = layoutId;
            this.scope = scope;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            // The ids are positions, so the same item gets a new id if it moves.
            return position;
        }

        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            // Reuses a recycled row; otherwise inflates one without attaching it, because the
            // ListView attaches rows itself.
            android.view.View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            Object item = items.get(position);
            if (onBind != null) {
                // Each bind gets its own child scope, so the names set for one row never reach
                // another; the row is put both as "view" and as "_ThisView_".
                Scope s = makeNewScope(scope);
                s.put("item", item);
                s.put("pos", position);
                s.put("view", row);
                s.put("_ThisView_", row);
                s.put("parent", parent);
                // Run boxed under the entry name "Adapter.onBind".
                executeBoxed("Adapter.onBind", onBind.get(), s);
            } else {
                // Uses the row itself if it is a TextView, otherwise its child with id text1, as
                // in simple_list_item_1; a layout with neither shows no text.
                android.view.View text = row instanceof android.widget.TextView ? row : row.findViewById(android.R.id.text1);
                if (text instanceof android.widget.TextView)
                    ((android.widget.TextView) text).setText(item == null ? "" : item.toString());
            }
            return row;
        }

        /** Drops the items and the scope once the list is gone. */
        public void cleanup() {
            // Clears the list the adapter reads, so getCount becomes 0, and the notify call then
            // makes the ListView show no rows.
            items.clear();
            scope = null;
            notifyDataSetChanged();
        }
    }
}
