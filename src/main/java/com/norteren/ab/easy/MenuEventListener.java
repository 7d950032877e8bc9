/*
 * Callbacks for creating, preparing and selecting from a menu; MenuSource.setupMenu returns one.
 */
package com.norteren.ab.easy;

import android.view.Menu;
import android.view.MenuItem;

public interface MenuEventListener {
    void onCreate(Menu menu);
    void onPrepare(Menu menu);
    boolean onItemSelected(MenuItem item);
}
