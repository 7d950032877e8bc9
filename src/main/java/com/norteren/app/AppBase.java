package com.norteren.app;

/**
 * Base of App: the app-wide attributes.
 */
public abstract class AppBase extends AppObject {
    private DrawableAttributeSource icon;

    /**
     * The icon node, or else the application's icon resource id; null when there is none.
     */
    public Object getAppIcon() {
        if (icon != null)
            return icon;
        int res = easy.context.getApplicationInfo().icon;
        if (res == 0)
            return null;
        return res;
    }
}
