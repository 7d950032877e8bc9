package com.norteren.app.activity;

import com.norteren.app.AppObject;

/**
 * Shows the activity full screen.
 */
public class FullScreen extends AppObject implements ActivityFeature {
}
