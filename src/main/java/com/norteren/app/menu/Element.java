package com.norteren.app.menu;

import com.norteren.app.AppObject;

/**
 * An entry of a menu.
 */
public abstract class Element extends AppObject {
    public abstract Item getItemForId(int id);
}
