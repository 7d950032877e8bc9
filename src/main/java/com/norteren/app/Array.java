/*
 * Action that builds a new JavaScript array from its items list, keeping each item's index. Items
 * that are Actions contribute their evaluated result; other items are stored as they are. With no
 * items the array is empty; it is set as the scope result and also returned directly.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import org.mozilla.javascript.Scriptable;

public class Array extends AppObject implements Action {
    private LazyField<List> items;

    @Override
    public Object execute(Scope global) {
        Scriptable array = easy.newArray();
        if(items != null) {
            List items = this.items.get();
            int l = items.size();
            for (int i = 0; i < l; i++) {
                Object value = items.get(i);
                value = executeIfAction(value, global);
                array.put(i, array, value);
            }
        }
        global.putResult(array);
        return array;
    }
}
