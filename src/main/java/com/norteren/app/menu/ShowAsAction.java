package com.norteren.app.menu;

import com.norteren.app.StringValue;

/**
 * How a menu item shows in the app bar, such as "ifRoom".
 */
public class ShowAsAction extends StringValue {
}
