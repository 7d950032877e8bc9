/*
 * Something held for a node that can release what it holds through cleanUp.
 */
package com.norteren.ab.easy;

public interface State {
    void cleanUp();
}
