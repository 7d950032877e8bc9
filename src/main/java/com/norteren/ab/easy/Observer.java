/*
 * Told that an object changed; Storage passes the name of the changed key.
 */
package com.norteren.ab.easy;

public interface Observer {
    void objectChanged(Object obj);
}
