package com.norteren.app.web_view;

import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norteren.ab.easy.Easy;
import com.norteren.app.AppObject;

/**
 * Gives the page a JavaScript object "easy" whose dispatchEvent(name, data) fires an app event.
 */
public class Api extends AppObject {

    public void addInterfaces(WebView webView, WebViewClient client, WebChromeClient chromeClient) {
        webView.addJavascriptInterface(new Bridge(easy), "easy");
    }

    public static class Bridge {
        private final Easy easy;

        public Bridge(Easy easy) {
            this.easy = easy;
        }

        /** Called from the page's thread; the event runs on the main thread. */
        @JavascriptInterface
        public void dispatchEvent(final String name, final String data) {
            easy.runLater(() -> easy.events.dispatchEvent(name, data));
        }
    }
}
