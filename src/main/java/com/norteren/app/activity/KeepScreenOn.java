package com.norteren.app.activity;

import com.norteren.app.AppObject;

/**
 * Keeps the screen on while the activity shows.
 */
public class KeepScreenOn extends AppObject implements ActivityFeature {
}
