package com.norteren.app;

/**
 * A string attribute value.
 */
public interface StringAttributeSource {
    String getAttributeValue();
}
