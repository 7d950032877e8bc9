/*
 * A frame layout node that adds nothing to ViewGroup.
 */
package com.norteren.app;

public class FrameLayout extends ViewGroup {
}
