package com.norteren.app.activity;

import com.norteren.app.List;

/**
 * The features of an activity.
 */
public class Features extends List {
}
