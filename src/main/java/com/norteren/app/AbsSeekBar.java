/*
 * A seek bar node that adds nothing to ProgressBar.
 */
package com.norteren.app;

public class AbsSeekBar extends ProgressBar {
}
