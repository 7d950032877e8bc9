package com.norteren.app;

/**
 * A dimension attribute value, such as "40dp".
 */
public interface DimensionSource {
    String getAttributeValue();
}
