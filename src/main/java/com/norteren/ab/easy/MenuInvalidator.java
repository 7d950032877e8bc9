/*
 * Asked to refresh a given menu; MenuSource.setupMenu is given one.
 */
package com.norteren.ab.easy;

import android.view.Menu;

public interface MenuInvalidator {
    void invalidate(Menu menu);
}
