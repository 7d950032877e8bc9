package com.norteren.app.activity;

import com.norteren.app.AppObject;

/**
 * The splash screen of an activity.
 */
public class SplashScreen extends AppObject implements ActivityFeature {
}
