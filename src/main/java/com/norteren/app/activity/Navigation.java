package com.norteren.app.activity;

import com.norteren.app.AppObject;

/**
 * The navigation of an activity.
 */
public class Navigation extends AppObject implements ActivityFeature {
}
