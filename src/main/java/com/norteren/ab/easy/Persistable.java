/*
 * Saves a state as a string and restores it from such a string.
 */
package com.norteren.ab.easy;

public interface Persistable {
    String persistToString();
    void restoreFromString(String value);
}
