package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * A list of nodes; as an action its result is the list itself.
 */
public class List extends AppObject implements Action {
    private CommonNode[] items;

    public interface ListItemVisitor {
        /** Returns true to stop the visit. */
        boolean visit(Object item, int index, List list);
    }

    public CommonNode get(int index) {
        return items[index];
    }

    public int size() {
        return items == null ? 0 : items.length;
    }

    public int length() {
        return size();
    }

    public void visitItems(ListItemVisitor visitor) {
        int n = size();
        for (int i = 0; i < n; i++) {
            if (visitor.visit(items[i], i, this))
                return;
        }
    }

    @Override
    public Object execute(Scope scope) {
        scope.putResult(this);
        return this;
    }
}
