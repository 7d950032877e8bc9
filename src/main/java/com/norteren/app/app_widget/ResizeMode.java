package com.norteren.app.app_widget;

import com.norteren.app.StringValue;

/**
 * How a widget can be resized, such as "horizontal|vertical".
 */
public class ResizeMode extends StringValue {
}
