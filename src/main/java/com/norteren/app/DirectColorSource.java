package com.norteren.app;

/**
 * A color defined in the app itself (a Color or a StateListColor).
 */
public interface DirectColorSource extends ColorAttributeSource {
}
