/*
 * Routes field initialization. A name containing ":", such as "app:color", or a name with no
 * matching declared field goes into attrValues as a LazyField over the node reference, so its
 * value must then be an AppRuntime.ObjectRef. Any other name is handled by the normal field setup.
 */
package com.norteren.app;

import com.norteren.ab.easy.AppRuntime;
import com.norteren.ab.easy.LazyField;

import java.util.HashMap;
import java.util.Map;

public abstract class AttrFieldsObject extends AppObject {
    private final Map<String, LazyField<CommonNode>> attrValues = new HashMap();

    @Override
    public void initField(String name, Object value) {
        if (name.contains(":") || (getField(getClass(), name) == null))
            attrValues.put(name,
                    new LazyField(getNodeManager(), (AppRuntime.ObjectRef) value));
        else
            super.initField(name, value);
    }
}
