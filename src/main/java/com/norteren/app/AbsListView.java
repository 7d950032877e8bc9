/*
 * A list view node that adds nothing to ViewGroup.
 */
package com.norteren.app;

public class AbsListView extends ViewGroup {
}
