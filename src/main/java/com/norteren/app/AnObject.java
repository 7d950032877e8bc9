/*
 * Action that builds a JavaScript object from a list of key/value nodes. Each key and value is
 * evaluated in the given scope, and each value is converted with easy.javaToJS before it is
 * stored. The object becomes the scope's result; subclasses can override createObject to start
 * from another object.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import org.mozilla.javascript.Scriptable;

public class AnObject extends AppObject implements Action {
    private LazyField<List> fields;

    protected Scriptable createObject(Scope global) {
        return global.newObject();
    }
    @Override
    public Object execute(Scope global) {
        Scriptable theObject = createObject(global);
        if(fields != null) {
            List fields = this.fields.get();
            int l = fields.size();
            for (int i = 0; i < l; i++) {
                // Every list item must be a KeyValue; when two items have the same key, the later
                // put overwrites the earlier one.
                KeyValue kv = (KeyValue) fields.get(i);
                String key = kv.getKey(global);
                Object value = kv.getValue(global);
                theObject.put(key, theObject, easy.javaToJS(value));
            }
        }
        global.putResult(theObject);
        return global.result();
    }
}
