/*
 * Gives an object's name; Component returns its name node's string or null.
 */
package com.norteren.ab.easy;

public interface Named {
    String getName();
}
