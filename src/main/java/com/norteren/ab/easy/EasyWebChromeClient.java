/*
 * Passes each progress change, from 0 to 100, to the WebView node's updateProgress after the base
 * class handles it. easy and webView are kept for subclasses.
 */
package com.norteren.ab.easy;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** The default WebChromeClient of a WebView node: shows load progress. */
public class EasyWebChromeClient extends WebChromeClient {

    protected final Easy easy;
    protected final WebView webView;

    public EasyWebChromeClient(Easy easy, WebView webView) {
        this.easy = easy;
        this.webView = webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        com.norteren.app.WebView.updateProgress(view, newProgress);
    }
}
