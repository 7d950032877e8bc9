package com.norteren.app.spinner;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.norteren.ab.easy.Scope;
import com.norteren.app.AppObject;
import com.norteren.app.LayoutSource;

/**
 * A spinner's adapter over evaluated items, each shown by its string.
 */
public class Adapter extends AppObject {
    private Object items;
    private Object itemLayout;

    public SpinnerAdapter create(Scope scope) {
        Context context = easy.activity != null ? easy.activity : easy.context;
        int layoutId = itemLayout == null ? android.R.layout.simple_spinner_item : getLayoutId(scope);
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context, layoutId,
                com.norteren.app.list_view.Adapter.toItems(this, items, scope));
        if (itemLayout == null)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private int getLayoutId(Scope scope) {
        Object ref = itemLayout instanceof LayoutSource
                ? ((LayoutSource) itemLayout).getAttributeValue()
                : executeIfAction(itemLayout, makeNewScope(scope));
        if (ref instanceof Number)
            return ((Number) ref).intValue();
        int id = ref == null ? 0 : easy.getIntRef(ref.toString(), "layout");
        if (id == 0)
            throw new AppError("Cannot resolve layout reference: " + ref, "itemLayout");
        return id;
    }
}
