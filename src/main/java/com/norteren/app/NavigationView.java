/*
 * Attaches a menu source to a Material NavigationView. It obtains a listener from the source,
 * creates and prepares the native menu at once, and forwards navigation selections to that
 * listener.
 */
package com.norteren.app;

import android.util.Log;
import android.view.MenuItem;

import com.norteren.ab.easy.MenuEventListener;
import com.norteren.ab.easy.Scope;

public class NavigationView extends FrameLayout {
  private MenuSource menu;

  public MenuSource getMenu() {
    return menu;
  }

  @Override
  public void setupView(android.view.View view, final Scope scope) {
    super.setupView(view, scope);
    if (menu != null) {
      final com.google.android.material.navigation.NavigationView nv =
          (com.google.android.material.navigation.NavigationView) view;
      // A one-element array lets the invalidator lambda reach a listener that is assigned only
      // after setupMenu returns. If the lambda ran during setupMenu, it would find the slot still
      // empty.
      final MenuEventListener[] listenerArray = new MenuEventListener[1];

      Log.i("NavigationView", "menu.setupMenu()");
      listenerArray[0] =
          menu.setupMenu(
              scope,
              (menu) -> {
                Log.i("NavigationView", "invalidator called");
                listenerArray[0].onPrepare(nv.getMenu());
                if (debug()) debug("Menu invalidated");
              });
      android.view.Menu menuNative = nv.getMenu();
      MenuEventListener listener = listenerArray[0];
      // onCreate comes before onPrepare, since preparation works on the items that inflation
      // creates.
      listener.onCreate(menuNative);
      listener.onPrepare(menuNative);
      nv.setNavigationItemSelectedListener((item) -> onItemSelected(item, listener, nv));
      Log.i("NavigationView", "setNavigationItemSelectedListener " + listener);
    } else {
      Log.i("NavigationView", "No menu provided");
      if (debug()) debug("No menu provided");
    }
  }

  public boolean onItemSelected(
      MenuItem item,
      MenuEventListener listener,
      com.google.android.material.navigation.NavigationView nv) {
    Log.i("NavigationView", "onItemSelected");
    // The listener's boolean tells the navigation view whether the selection was handled.
    return listener.onItemSelected(item);
  }
}
