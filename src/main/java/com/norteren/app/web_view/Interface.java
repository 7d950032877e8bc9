/*
 * Evaluates an action in a new scope made from the given one and registers its result on the
 * WebView as a JavaScript interface under the given name.
 */
package com.norteren.app.web_view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

/**
 * Exposes a Java object to the page's JavaScript under a name.
 */
public class Interface extends AppObject {
    private StringValue name;
    private Action object;

    public void setup(WebView webView, Scope scope, WebViewClient client) {
        Object obj = executeIfAction(object, makeNewScope(scope));
        // A null result is refused with an error that names the object field.
        if (obj == null)
            throw new AppError("The interface object is null", "object");
        webView.addJavascriptInterface(obj, name.getString());
    }
}
