/*
 * Handles a back press. EasyActivity runs the default back behavior whenever the result is not 0.
 */
package com.norteren.ab.easy;

public interface BackButtonHandler {
    int onBackPressed();
}
