package com.norteren.app;

/**
 * A color attribute value, such as "@color/accent".
 */
public interface ColorAttributeSource {
    String getAttributeValue();
}
