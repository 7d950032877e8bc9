package com.norteren.ab.easy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norteren.ab.Assets;
import com.norteren.easy.R;

import java.io.IOException;

/**
 * The default WebViewClient of a WebView node: decides where links open, drives the refresh
 * indicator and shows a plain error view when the main page fails.
 */
public class EasyWebViewClient extends WebViewClient {

    protected final Easy easy;
    protected final WebView webView;
    /**
     * With the defaults, every http and https link loads in the web view, and other schemes such
     * as mailto are swallowed.
     */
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
        // A return value of true means the web view does not load the URL itself.
        return overrideUrl(view, request.getUrl(), request.isForMainFrame());
    }

    private boolean overrideUrl(WebView view, Uri uri, boolean mainFrame) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        switch (scheme) {
            // Local and inline schemes always load in place.
            case "file": case "about": case "data": case "blob": case "javascript":
                return false;
        }
        boolean http = scheme.equals("http") || scheme.equals("https");
        // Subframe links always load. A main-frame link loads if external URLs are allowed or it
        // stays on the current page's host; for example, with allowExternalURLs false, a link from
        // a.test to b.test goes on to the app check below.
        if (http && (!mainFrame || allowExternalURLs || isSameHost(view, uri)))
            return false;
        if (allowAppsToHandleUrls) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_TASK lets this start an activity from easy.context even when that context is
                // not an activity.
                easy.context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ex) {
                // If no app handles the URL, the view still does not load it.
                Log.i("EasyWebViewClient", "no app handles " + uri);
            }
        }
        // Every URL that reaches this point is blocked in the view, whether or not an app took it.
        return true;
    }

    private static boolean isSameHost(WebView view, Uri uri) {
        String current = view.getUrl();
        if (current == null || uri.getHost() == null)
            return false;
        // Hosts are compared ignoring case and port. A current page without a URL, or a link
        // without a host, never counts as the same host.
        return uri.getHost().equalsIgnoreCase(Uri.parse(current).getHost());
    }

    /**
     * Serves asset URLs (file:///assets/..., see URL) through Assets, so a pushed copy wins.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Returning null for any other URL lets the web view load it normally.
        if (!url.startsWith("file:///assets/"))
            return null;
        String path = request.getUrl().getPath().substring("/assets/".length());
        try {
            // The encoding is left null. If neither a pushed copy nor a packaged asset exists,
            // IOException is thrown and answered with null, so the web view tries the URL itself.
            return new WebResourceResponse(easy.files.getFileMimeType(path), null, Assets.open(easy.context, path));
        } catch (IOException ex) {
            Log.i("EasyWebViewClient", "no asset " + path);
            return null;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A new load clears any error view left by a previous failed load.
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
        // Failures of subresources, such as images, leave the page as it is; only a main-frame
        // failure shows the error view.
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
            // The refresh layout becomes the anchor, so the error view goes right after it in the
            // grandparent.
            anchor = (View) parent;
            parent = parent.getParent();
        }
        // A view that is not inside a ViewGroup gets no error view.
        if (!(parent instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) parent;

        TextView errorView = new TextView(view.getContext());
        errorView.setText(description);
        errorView.setGravity(Gravity.CENTER);
        // Opaque white, so it hides the page wherever it overlaps it.
        errorView.setBackgroundColor(0xffffffff);
        // A copy of the anchor's own params keeps its place: weight, gravity, rules and margins
        ViewGroup.LayoutParams params = anchor.getLayoutParams();
        try {
            // Most LayoutParams classes have a copy constructor that takes their own type;
            // LinearLayout.LayoutParams, for example, keeps weight and gravity this way. Without
            // one, the base copy keeps only width and height.
            params = params.getClass().getConstructor(params.getClass()).newInstance(params);
        } catch (ReflectiveOperationException ex) {
            params = new ViewGroup.LayoutParams(params);
        }
        // Inserted just after the anchor, so in a FrameLayout it draws on top of the page.
        group.addView(errorView, group.indexOfChild(anchor) + 1, params);
        // The tag links the error view to the web view it covers.
        view.setTag(R.id._errorView_, errorView);
    }
}
