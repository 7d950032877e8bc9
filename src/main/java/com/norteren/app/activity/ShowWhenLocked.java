package com.norteren.app.activity;

import com.norteren.app.AppObject;

/**
 * Shows the activity over the lock screen.
 */
public class ShowWhenLocked extends AppObject implements ActivityFeature {
}
