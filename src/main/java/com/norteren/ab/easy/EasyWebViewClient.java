package com.norteren.ab.easy;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norteren.easy.R;

/**
 * The default WebViewClient of a WebView node: decides where links open, drives the refresh
 * indicator and shows a plain error view when the main page fails.
 */
public class EasyWebViewClient extends WebViewClient {

    protected final Easy easy;
    protected final WebView webView;
    private boolean allowExternalURLs = true;
    private boolean allowAppsToHandleUrls = false;

    public EasyWebViewClient(Easy easy, WebView webView) {
        this.easy = easy;
        this.webView = webView;
    }

    public void setAllowExternalURLs(boolean value) {
        allowExternalURLs = value;
    }

    public void setAllowAppsToHandleUrls(boolean value) {
        allowAppsToHandleUrls = value;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return overrideUrl(view, request.getUrl(), request.isForMainFrame());
    }

    private boolean overrideUrl(WebView view, Uri uri, boolean mainFrame) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        switch (scheme) {
            case "file": case "about": case "data": case "blob": case "javascript":
                return false;
        }
        boolean http = scheme.equals("http") || scheme.equals("https");
        if (http && (!mainFrame || allowExternalURLs || isSameHost(view, uri)))
            return false;
        if (allowAppsToHandleUrls) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                easy.context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ex) {
                Log.i("EasyWebViewClient", "no app handles " + uri);
            }
        }
        return true;
    }

    private static boolean isSameHost(WebView view, Uri uri) {
        String current = view.getUrl();
        if (current == null || uri.getHost() == null)
            return false;
        return uri.getHost().equalsIgnoreCase(Uri.parse(current).getHost());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        com.norteren.app.WebView.removeErrorView(view);
        com.norteren.app.WebView.notifyRefresh(view, true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        com.norteren.app.WebView.notifyRefresh(view, false);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request.isForMainFrame()) {
            showErrorView(view, error.getDescription());
            com.norteren.app.WebView.notifyRefresh(view, false);
        }
    }

    private static void showErrorView(WebView view, CharSequence description) {
        com.norteren.app.WebView.removeErrorView(view);

        // A SwipeRefreshLayout lays out only its one child, so the error view goes beside it instead.
        View anchor = view;
        ViewParent parent = view.getParent();
        if (parent instanceof SwipeRefreshLayout) {
            anchor = (View) parent;
            parent = parent.getParent();
        }
        if (!(parent instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) parent;

        Context context = view.getContext();
        TextView errorView = new TextView(context);
        errorView.setText(description);
        errorView.setGravity(Gravity.CENTER);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        errorView.setPadding(padding, padding, padding, padding);
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)
                && background.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && background.type <= TypedValue.TYPE_LAST_COLOR_INT)
            errorView.setBackgroundColor(background.data);
        else
            errorView.setBackgroundColor(0xffffffff);

        group.addView(errorView, group.indexOfChild(anchor) + 1, copyLayoutParams(anchor.getLayoutParams()));
        view.setTag(R.id._errorView_, errorView);
    }

    private static ViewGroup.LayoutParams copyLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp instanceof FrameLayout.LayoutParams)
            return new FrameLayout.LayoutParams((FrameLayout.LayoutParams) lp);
        if (lp instanceof RelativeLayout.LayoutParams)
            return new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) lp);
        if (lp instanceof LinearLayout.LayoutParams)
            return new LinearLayout.LayoutParams((LinearLayout.LayoutParams) lp);
        if (lp instanceof ViewGroup.MarginLayoutParams)
            return new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) lp);
        if (lp != null)
            return new ViewGroup.LayoutParams(lp);
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
