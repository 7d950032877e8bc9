/*
 * A WebViewClient that forwards each page start and finish to every registered listener, after the
 * base class has handled the event.
 */
package com.norteren.ab;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A WebViewClient that tells its listeners when a page starts and finishes loading. */
public class WVClient extends WebViewClient {

    public interface OnPageChangeListener {
        void onPageLoadStarted(WebView view, String url);
        void onPageLoadFinished(WebView view, String url);
    }

    /**
     * A copy-on-write list lets listeners be added while a callback loop runs; the running loop
     * keeps iterating the list as it was when it began.
     */
    private final List<OnPageChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * There is no duplicate check, so a listener added twice is called twice per event.
     */
    public void addPageListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        for (OnPageChangeListener listener : listeners)
            listener.onPageLoadStarted(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (OnPageChangeListener listener : listeners)
            listener.onPageLoadFinished(view, url);
    }
}
