package com.norteren.app;

/**
 * Base of AppObject.
 */
public abstract class ParentNode extends CommonNode {
}
