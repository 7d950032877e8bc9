package com.norteren.app;

/**
 * A drawable attribute value, such as "@drawable/icon".
 */
public interface DrawableAttributeSource {
    String getAttributeValue();
}
