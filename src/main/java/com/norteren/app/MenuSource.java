package com.norteren.app;

import com.norteren.ab.easy.MenuEventListener;
import com.norteren.ab.easy.MenuInvalidator;
import com.norteren.ab.easy.Scope;
import com.norteren.app.menu.Item;

/**
 * A menu that an activity or a navigation view shows.
 */
public interface MenuSource extends Action {
    String getAttributeValue();

    MenuEventListener setupMenu(Scope scope, MenuInvalidator invalidator);

    Item getItemForId(int id);

    int getIntRef();
}
