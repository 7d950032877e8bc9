/*
 * A spinner node that adds nothing to ViewGroup.
 */
package com.norteren.app;

public class AbsSpinner extends ViewGroup {
}
