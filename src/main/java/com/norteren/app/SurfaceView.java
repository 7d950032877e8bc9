/*
 * A surface view node that adds nothing to View.
 */
package com.norteren.app;

public class SurfaceView extends View {
}
