package com.norteren.app;

/**
 * The items of a StateListColor.
 */
public class ColorSelectorList extends List {
}
