/*
 * A node type that adds no fields or behavior to View.
 */
package com.norteren.app;

public class ViewGroup extends View {
}
