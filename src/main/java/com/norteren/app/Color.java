/*
 * Holds one ARGB color, returns it from execute and getIntColor, and names it as a generated color
 * resource derived from the node id.
 */
package com.norteren.app;

import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;

public class Color extends AppObject implements Action, DirectColorSource, ResourceReferenceProvider {
    private int color_; // color including alpha

    public static int toIntColor(String value, double alpha) {
        int color = Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16);
        // Alpha in 0..1 is scaled into the top byte and ORed in: "#FF0000" with alpha 0.5 gives
        // 0xFF0000 | (128<<24) = 0x80FF0000, since Math.round(127.5) is 128.
        return color | (((int) Math.round(255*alpha))<<24);
    }

    public Integer getIntColor(Scope scope) {
        return color_;
    }

    public String getReference() {
        return "@color/"+getResourceName();
    }

    public String getResourceName() {
        // Node id 42 gives "_gen42", so getReference returns "@color/_gen42".
        return "_gen"+getIntId();
    }

    public Object execute(Scope scope) {
        scope.putResult(color_);
        return scope.result();
    }

    @Override
    public String getAttributeValue() {
        return getReference();
    }
}
