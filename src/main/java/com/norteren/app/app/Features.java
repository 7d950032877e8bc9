package com.norteren.app.app;

import com.norteren.app.List;

/**
 * The features of the app.
 */
public class Features extends List {
}
