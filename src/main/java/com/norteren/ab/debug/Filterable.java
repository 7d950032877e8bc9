/*
 * A single method that yields a LogEntries for a filter text.
 */
package com.norteren.ab.debug;

public interface Filterable {
    LogEntries filter(String text);
}
