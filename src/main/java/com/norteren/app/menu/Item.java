/*
 * Menu element that binds one native Android MenuItem to app actions. setupMenuElement, given the
 * native menu and an invalidator, registers observers on the checked, enabled, visible and title
 * actions so that a change invalidates the native menu. onPrepare then re-evaluates those actions
 * into the MenuItem, applies the icon tint, runs the onPrepare script and may attach a click
 * listener. onClick runs the click action in a fresh scope. getReference and getIntRef derive the
 * item's numeric id, which getItemForId matches before searching the submenu.
 */
package com.norteren.app.menu;

import android.view.MenuItem;

import com.norteren.ab.easy.MenuInvalidator;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.BooleanValue;
import com.norteren.app.ColorAttributeSource;
import com.norteren.app.CommonNode;
import com.norteren.app.DrawableAttributeSource;
import com.norteren.app.Menu;
import com.norteren.app.StringAttributeSource;
import com.norteren.app.StringValue;

import org.json.JSONException;
import org.json.JSONObject;

/** Android menu item */
public class Item extends Element implements ResourceReferenceProvider {

    private StringValue id;
    private StringAttributeSource title;
    private ColorAttributeSource iconTintList;
    private BooleanValue enabled;
    private BooleanValue visible;
    private BooleanValue checkable;
    private DrawableAttributeSource icon;
    /**
     * Optional actions re-evaluated on every prepare; when present, they override the native
     * item's title, enabled, visible and checked states.
     */
    private Action titleValue;
    private Action enabledValue;
    private Action visibleValue;
    private Action checkedValue;
    /**
     * Script run near the end of onPrepare, with menuItem and easyMenuItem in its scope.
     */
    private Action onPrepare;
    /**
     * Click handler; its scope result decides whether the click counts as handled.
     */
    private Action action;
    private Menu subMenu;
    private ShowAsAction showAsAction;

    private void updateMenu(String name, String prop, Action action, Item item) {
        Scope scope = makeNewScope();
        Object value;
        if (prop.equals("title")) {
            value = evalToString(action, "", scope);
        } else if (prop.equals("icon")) {
            value = evalToResourceReference(action, null, scope);
        } else {
            value = evalToBoolean(action, true, scope);
        }
        try {
            easy.events.dispatchEvent("MenuItemUpdated", item, prop, value);
            JSONObject obj = new JSONObject();
            JSONObject itemObj = new JSONObject();
            itemObj.put(prop, value);
            obj.put(name, itemObj);
            String json = obj.toString();
            easy.activity.getJSActivity().updateMenu(json);
        } catch (JSONException ex) {
            throw new CommonNode.AppError(ex);
        }
    }

    /**
     * The action is cast to AppObject so it can be observed, so an action of another type fails
     * with ClassCastException. A change only invalidates the native menu; the new value itself is
     * read later by onPrepare.
     */
    private void addValueHandler(Action action, android.view.Menu menu, Scope scope, MenuInvalidator invalidator) {
        ((AppObject) action).observe(
                obj -> {
                    invalidator.invalidate(menu);
                    if (debug()) debug("item value changed: " + getReference());
                },
                scope);
    }

    /**
     * The submenu is set up first, with itself passed as owner. Only the four value actions get
     * observers; the icon tint and the onPrepare script are not watched.
     */
    public void setupMenuElement(Menu owner, android.view.Menu menuNative, MenuItem itemNative, Scope scope, MenuInvalidator invalidator) {
        if (debug()) debug("Setup");
        if (subMenu != null) {
            subMenu.setupMenuElement(subMenu, menuNative, scope, invalidator);
        }
        if (checkedValue != null) {
            addValueHandler(checkedValue, menuNative, scope, invalidator);
        }
        if (enabledValue != null) {
            addValueHandler(enabledValue, menuNative, scope, invalidator);
        }
        if (visibleValue != null) {
            addValueHandler(visibleValue, menuNative, scope, invalidator);
        }
        if (titleValue != null) {
            addValueHandler(titleValue, menuNative, scope, invalidator);
        }
    }

    public void update(MenuItem menuItem, String prop, Object value) {
    }

    /**
     * Each present value action is evaluated with the item's current state as fallback, so an
     * action that yields nothing leaves, e.g., a checked item checked.
     */
    public void onPrepare(MenuItem item, MenuInvalidator invalidator) {
        if (debug()) debug("onPrepare " + getReference());
        Scope scope = makeNewScope();
        if (checkedValue != null) {
            item.setChecked(evalToBoolean(checkedValue, item.isChecked(), scope));
        }
        if (enabledValue != null) {
            item.setEnabled(evalToBoolean(enabledValue, item.isEnabled(), scope));
        }
        if (visibleValue != null) {
            item.setVisible(evalToBoolean(visibleValue, item.isVisible(), scope));
        }
        if (titleValue != null) {
            item.setTitle(evalToString(titleValue, item.getTitle() == null ? null : item.getTitle().toString(),
                    scope));
        }
        // The tint is a resource name looked up as a color in the app's package; getIdentifier
        // returns 0 when it is not found, and the tint is then left unchanged.
        if (iconTintList != null) {
            String tintList = evalToResourceReference(iconTintList, null,
                    makeNewScope());
            if (tintList != null) {
                int resId = easy.resources.getIdentifier(tintList, "color",
                        easy.appContext.getPackageName());
                if (resId > 0) {
                    item.setIconTintList(easy.resources.getColorStateList(resId));
                    if (debug()) debug("iconTintList applied");
                } else if (debug()){
                    debug("iconTintList resource not found, ref=" + tintList);
                }
            } else if (debug()) debug("tintList evaluated to null or wrong type");
        }
        // The script runs in the same scope used for the value actions, with both the native item
        // and this app item added.
        if (onPrepare != null) {
            scope.put("menuItem", item);
            scope.put("easyMenuItem", this);
            executeBoxed("onPrepare MenuItem title=" + item.getTitle(),
                    onPrepare, scope);
        }
        // setOnMenuItemClickListener replaces any earlier listener, so repeated prepares do not
        // stack listeners.
        if (action != null && invalidator == null) {
            item.setOnMenuItemClickListener(
                    it -> onClickBoolean(it));
        }
    }

    /**
     * Turns the script's result into the listener's handled flag: a Boolean is passed through, and
     * anything else, including null, counts as handled (true).
     */
    public boolean onClickBoolean(MenuItem item) {
        Object result = onClick(item);
        if (result instanceof Boolean) return (Boolean) result;
        return true;
    }

    /**
     * With no action this returns false, which onClickBoolean passes on as not handled.
     */
    public Object onClick(MenuItem item) {
        if (debug()) debug("onClick " + getReference());
        if (action != null) {
            Scope scope = makeNewScope();
            scope.put("menuItem", item);
            scope.put("easyMenuItem", this);
            executeBoxed("MenuItem title="+item.getTitle(), action, scope);
            return scope.result();
        }
        return false;
    }

    @Override
    public String getReference() {
        // An item without an id gets a reference built from its node id, e.g. node 7 yields
        // @id/_gen7, while an id of save yields @id/save.
        if (id == null || id.getString().length() == 0)
            return "@id/_gen" + getNodeId();
        return "@id/" + id.getString();
    }

    /**
     * Resolves the reference to an integer of resource type id through easy.getIntRef;
     * getItemForId compares against this value.
     */
    public int getIntRef() {
        return easy.getIntRef(getReference(), "id");
    }

    /**
     * This item is matched first, then the search goes on into the submenu; the result is null
     * when neither matches.
     */
    @Override
    public Item getItemForId(int id) {
        if (getIntRef() == id) return this;
        if (subMenu != null) return subMenu.getItemForId(id);
        return null;
    }

}
