package com.norteren.app.app;

import com.norteren.ab.easy.Named;
import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

/**
 * A named part of the app: an activity, a receiver, a widget.
 */
public abstract class Component extends AppObject implements Feature, Named {
    private StringValue name;

    @Override
    public String getName() {
        return name != null ? name.getString() : null;
    }
}
