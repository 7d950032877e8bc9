/*
 * Makes an object on request; WeakStateHolder calls it for a key with no state.
 */
package com.norteren.ab.easy;

public interface InstanceCreator {
    Object createInstance();
}
