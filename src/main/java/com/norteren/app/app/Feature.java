package com.norteren.app.app;

/**
 * A node that the image's feature index can find by name.
 */
public interface Feature {
}
