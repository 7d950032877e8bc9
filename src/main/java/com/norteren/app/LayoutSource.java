package com.norteren.app;

/**
 * A layout, such as "@layout/main".
 */
public interface LayoutSource {
    String getAttributeValue();
}
