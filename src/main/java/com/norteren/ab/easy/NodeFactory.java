/*
 * Finds, creates and readies nodes by id; NodeManager implements it and sets up a node only when
 * it has an Easy.
 */
package com.norteren.ab.easy;

import com.norteren.app.CommonNode;

public interface NodeFactory {
    CommonNode getExistingNode(int id);
    CommonNode createNode(String type, int id);
    void nodeIsReady(CommonNode node);
}
