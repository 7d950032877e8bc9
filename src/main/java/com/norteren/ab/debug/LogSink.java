/*
 * Declares a single callback that accepts one piece of text per call.
 */
package com.norteren.ab.debug;

public interface LogSink {
    void addItem(String text);
}
