/*
 * Supplies a resource reference as a string.
 */
package com.norteren.ab.easy;

public interface ResourceReferenceProvider {
    String getReference();
}
