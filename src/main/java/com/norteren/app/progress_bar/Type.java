package com.norteren.app.progress_bar;

import com.norteren.app.StringValue;

/**
 * The kind of a progress bar.
 */
public class Type extends StringValue {
}
