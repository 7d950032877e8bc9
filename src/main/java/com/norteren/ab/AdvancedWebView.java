package com.norteren.ab;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web view of legacy mode: it comes with a WVClient. */
public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context) {
        super(context);
        setWebViewClient(new WVClient());
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WVClient());
    }
}
