/*
 * Turns a declared list of menu elements into native menu behaviour. setupMenu returns a listener
 * with three callbacks: onCreate inflates the generated menu resource and lets each Item bind
 * itself to its native MenuItem, onPrepare refreshes each native item that maps to an Item, and
 * onItemSelected routes clicks to the matching Item. The static overload that takes a native menu
 * does the inflate, bind and prepare steps at once, without an invalidator. Every lookup goes from
 * a native item id through getItemForId.
 */
package com.norteren.app;

import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.MenuEventListener;
import com.norteren.ab.easy.MenuInvalidator;
import com.norteren.ab.easy.Scope;
import com.norteren.app.menu.Element;
import com.norteren.app.menu.Item;

public class Menu extends AppObject implements MenuSource {

  private LazyField<List> items;

  @Override
  public void setup(Easy easy) {
    super.setup(easy);
    if (debug()) debug("Setup");
  }

  @Override
  public MenuEventListener setupMenu(Scope scope, MenuInvalidator invalidator) {
    // The menu resource id is derived from the node id. For example, node id 7 gives the reference
    // "@menu/_gen7", which is then resolved as a menu resource.
    int menuId = getIntRef();

    if (debug()) debug("SetupMenu");

    return setupMenu(this, menuId, this, scope, invalidator);
  }

  public static MenuEventListener setupMenu(
      AppObject node,
      final int menuId,
      final Menu menu,
      final Scope scope,
      MenuInvalidator invalidator) {

    return new MenuEventListener() {

      @Override
      public void onCreate(android.view.Menu menuNative) {
        Log.i("Menu", "onCreate");

        // Without an activity, an inflater built from the plain context is used instead.
        if (node.easy.activity != null) {
          node.easy.activity.getMenuInflater().inflate(menuId, menuNative);
        } else {
          MenuInflater inflater = new MenuInflater(node.easy.context);
          inflater.inflate(menuId, menuNative);
        }
        if (node.debug()) node.debug("Inflated the menu");

        // Binding must follow inflation, because each Item finds its native counterpart by id in
        // the inflated menu.
        menu.setupMenuElement(menu, menuNative, scope, invalidator);
      }

      @Override
      public void onPrepare(android.view.Menu menuNative) {
        Log.i("Menu", "onPrepare");

        if (node.debug()) node.debug("Prepare the menu");

        int count = menuNative.size();
        for (int i = 0; i < count; ++i) {
          MenuItem item = menuNative.getItem(i);
          int itemId = item.getItemId();

          // Native items with an id of 0 or less are skipped, as are all items when no Menu is
          // attached.
          if (itemId > 0 && menu != null) {
            Item mi = menu.getItemForId(itemId);
            if (mi != null) mi.onPrepare(item, invalidator);
          }
        }
      }

      @Override
      public boolean onItemSelected(MenuItem item) {
        if (node.debug()) node.debug("Item clicked");

        int itemId = item.getItemId();

        if (itemId > 0) {
          if (menu != null) {
            Item mi = menu.getItemForId(itemId);
            if (mi != null) {
              Object result = mi.onClick(item);
              // Only an explicit Boolean true from the item's click handler consumes the event.
              // Any other result, including null, falls through to false.
              if (Boolean.TRUE.equals(result)) return true;
            } else {
              if (node.debug()) node.debug("Item not found for id=" + itemId);
            }
          }
        } else {
          if (node.debug()) node.debug("Item does not have an id");
        }

        return false;
      }
    };
  }

  public static void setupMenu(
      AppObject node,
      int menuId,
      android.view.Menu menuNative,
      Menu menu,
      Scope scope) {

    if (node.easy.activity != null) {
      node.easy.activity.getMenuInflater().inflate(menuId, menuNative);
    } else {
      MenuInflater inflater = new MenuInflater(node.easy.context);
      inflater.inflate(menuId, menuNative);
    }
    if (node.debug()) node.debug("Inflated the menu");

    // Here items are bound and prepared with a null invalidator.
    menu.setupMenuElement(menu, menuNative, scope, null);

    if (node.debug()) node.debug("Prepare the menu");

    int count = menuNative.size();
    for (int i = 0; i < count; ++i) {
      MenuItem item = menuNative.getItem(i);
      int itemId = item.getItemId();

      if (itemId > 0 && menu != null) {
        Item mi = menu.getItemForId(itemId);
        if (mi != null) mi.onPrepare(item, null);
      }
    }
  }

  public void setupMenuElement(
      AppObject elem,
      final android.view.Menu menuNative,
      final Scope scope,
      final MenuInvalidator invalidator) {

    // Only entries that are Item instances are bound. Each is bound to the native item found by
    // its integer id, which is null when the inflated menu has no such id.
    items
        .get()
        .visitItems(
            new List.ListItemVisitor() {
              @Override
              public boolean visit(Object item, int index, List list) {

                if (item instanceof Item) {
                  MenuItem itemNative =
                      menuNative.findItem(((Item) item).getIntId());
                  ((Item) item)
                      .setupMenuElement(Menu.this, menuNative, itemNative, scope, invalidator);
                }
                return false;
              }
            });
  }

  @Override
  public Item getItemForId(int id) {
    List items = this.items.get();
    int n = items.length();
    for (int i = 0; i < n; ++i) {
      // Every entry is cast to Element, and the first element that answers for the id wins.
      Element elem = (Element) items.get(i);
      Item item = elem.getItemForId(id);
      if (item != null) return item;
    }
    return null;
  }

  @Override
  public Object execute(Scope scope) {
    // Executing a menu yields its resource id, so a menu can be used where an id value is
    // expected.
    scope.putResult(getIntRef());
    return scope.result();
  }

  @Override
  public String getAttributeValue() {
    return "@menu/_gen" + getNodeId();
  }

  @Override
  public int getIntRef() {
    return easy.getIntRef(getAttributeValue(), "menu");
  }

  public boolean canUpdate() {
    return true;
  }

  public boolean hasItem(Item item) {
    // True only when the lookup by this item's reference finds this same instance, compared by
    // identity.
    return item == getItemForId(item.getIntRef());
  }
}
