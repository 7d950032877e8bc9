package com.norteren.app;

import com.norteren.ab.easy.Scope;

/**
 * A string value ("String" in the image); a string such as "@layout/main" also serves as a
 * resource attribute value.
 */
public class StringValue extends AppObject implements Action, LayoutSource, StringAttributeSource,
        DrawableAttributeSource, DimensionSource, ColorAttributeSource {
    private String value;

    public String getString() {
        return value;
    }

    @Override
    public String getAttributeValue() {
        return value;
    }

    @Override
    public Object execute(Scope scope) {
        scope.putResult(value);
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
