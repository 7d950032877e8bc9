/*
 * Sends native data into a page as a DOM CustomEvent: fireEvent builds the JavaScript text from
 * the event name and a JSON form of the data, then runs it on the main thread.
 */
package com.norteren.ab;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

public class WebViewHelper {

    /** Dispatches a CustomEvent named name on the page's document, with data as its detail. */
    public static void fireEvent(String name, Object data, final WebView webView) {
        final String script = "document.dispatchEvent(new CustomEvent(" + JSONObject.quote(name)
                + ", {detail: " + toJson(data) + "}));";
        // WebView calls must happen on the main thread, so a call from any other thread is posted
        // to the view's queue and runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
            webView.evaluateJavascript(script, null);
        else
            webView.post(new Runnable() {
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
    }

    /**
     * Turns data into a JavaScript literal. null stays null and text is quoted; anything
     * JSONObject.wrap turns into a collection, map, number or boolean is written as JSON, e.g. 3
     * gives 3. If wrap gives a string it is quoted; if wrap gives null, data's own toString is
     * quoted.
     */
    private static String toJson(Object data) {
        if (data == null)
            return "null";
        if (data instanceof CharSequence)
            return JSONObject.quote(data.toString());
        Object wrapped = JSONObject.wrap(data);
        if (wrapped == null || wrapped instanceof String)
            return JSONObject.quote(String.valueOf(wrapped == null ? data : wrapped));
        return String.valueOf(wrapped);
    }
}
