package com.norteren.app.activity;

import com.norteren.app.app.Feature;

/**
 * A feature that an activity can hold.
 */
public interface ActivityFeature extends Feature {
}
