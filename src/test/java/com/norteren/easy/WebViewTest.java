/*
 * Checks how a WebView node is set up inside a launched EasyActivity: settings, client objects,
 * URL loading, link rules, back-button logic, refresh and progress, error views, script
 * interfaces, legacy listeners and downloads. The fields hold one image under construction (w,
 * node) and, after go, the launched activity, its WebView and that view's shadow. A test
 * configures node, calls go, then drives the clients through the shadow. Calling fresh resets the
 * image and must come before a second go in the same test.
 */
package com.norteren.easy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.*;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norteren.ab.easy.*;
import com.norteren.builder.ImageWriter;
import com.norteren.builder.ImageWriter.Obj;
import com.norteren.easy.R.id;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * go registers an activity named after the class's simple name; Wv is the one that fails in
     * legacy mode.
     */
    public static class Wv extends EasyActivity {
    }

    /**
     * The activity class that legacyPageListeners launches, and under which legacy mode is
     * accepted.
     */
    public static class Wvl extends EasyActivity {
    }

    ImageWriter w;
    Obj node;
    EasyActivity act;
    WebView view;
    ShadowWebView s;

    { fresh(); }

    /**
     * The WebView is created first and the ProgressBar second, matching the _gen1 and _gen2 names
     * that go and refreshAndProgress look up.
     */
    private void fresh() {
        w = new ImageWriter();
        node = w.object("WebView");
        w.object("ProgressBar");
    }

    /**
     * Unlike ServicesTest.js, this takes the asset name from the caller and adds no helper code.
     */
    private Obj js(String file, String code) throws Exception {
        Apps.push(file, code);
        return w.object("ScriptFile").set("file", w.object("AssetFile").set("name", w.str(file)));
    }

    private Obj var() {
        return w.object("Variable").set("name", w.str("u"));
    }

    /**
     * Reads the global variable u declared by var through the activity's scripting scope.
     */
    private Object u() {
        return act.getEasy().getGlobal().get("u");
    }

    /**
     * Features must be attached to the activity before launch. The view and shadow are cached here
     * for the helpers below.
     */
    private void go(Class<? extends EasyActivity> cls, Obj... features) throws Exception {
        Apps.activity(w, cls.getSimpleName(), "features", w.list("activity.Features", features));
        act = Apps.launch(w, cls);
        view = (WebView) act.findViewByName("_gen1");
        s = shadowOf(view);
    }

    /**
     * A dynamic proxy answers getUrl with the parsed URL; every other method, such as
     * isForMainFrame, returns the main flag.
     */
    private static WebResourceRequest req(String url, boolean main) {
        return (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(WebViewTest.class.getClassLoader(),
                new Class[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : main);
    }

    /**
     * True means the client took over the navigation, so the WebView does not load the URL itself.
     */
    private boolean link(String url) {
        return s.getWebViewClient().shouldOverrideUrlLoading(view, req(url, true));
    }

    /**
     * Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh, as a user
     * pull would.
     */
    private void refresh() throws Exception {
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(view.getParent())).onRefresh();
    }

    private String error(Class<? extends EasyActivity> cls) {
        return assertThrows(Throwable.class, () -> go(cls)).getMessage();
    }

    @Test
    public void setsUpAndLoads() throws Exception {
        node.set("zoom", w.bool(true)).set("url", w.object("URL").set("url", w.str("a.html")));
        go(Wv.class);
        WebSettings ws = view.getSettings();
        assertTrue(ws.getJavaScriptEnabled() && ws.getDomStorageEnabled() && ws.getAllowFileAccess()
                && ws.getBuiltInZoomControls());
        assertFalse(ws.getAllowFileAccessFromFileURLs() || ws.getAllowUniversalAccessFromFileURLs());
        assertTrue(s.getWebViewClient() instanceof EasyWebViewClient);
        assertTrue(s.getWebChromeClient() instanceof EasyWebChromeClient);
        assertTrue(s.getDownloadListener() instanceof EasyDownloadListener);
        // The clients and the surrounding refresh layout are also stored as view tags under
        // generated ids.
        assertSame(s.getWebViewClient(), view.getTag(id._WebViewClient_));
        assertSame(s.getWebChromeClient(), view.getTag(id._WebChromeClient_));
        assertSame(view.getParent(), view.getTag(id._refresh_));
        assertEquals("file:///assets/a.html", s.getLastLoadedUrl());
        Apps.push("a.html", "<p>pushed");
        // The asset is pushed after loading, yet the intercepted request serves it as text/html,
        // so content is read at request time.
        WebResourceResponse page = s.getWebViewClient().shouldInterceptRequest(view, req(s.getLastLoadedUrl(), true));
        assertEquals("text/html <p>pushed", page.getMimeType() + " " + new String(page.getData().readAllBytes()));
    }

    @Test
    public void clientsFromValuesAndWrongTypes() throws Exception {
        node.set("webViewClient", js("c.js", "new Packages.android.webkit.WebViewClient()"))
                .set("webChromeClient", js("d.js", "new Packages.android.webkit.WebChromeClient()"));
        go(Wv.class);
        assertEquals(WebViewClient.class, s.getWebViewClient().getClass());
        assertEquals(WebChromeClient.class, s.getWebChromeClient().getClass());
        fresh();
        node.set("webViewClient", w.str("x"));
        // A value that does not evaluate to a client fails the launch, and the message names both
        // the property and the actual type.
        assertEquals("webViewClient evaluated to a wrong type: java.lang.String", error(Wv.class));
        fresh();
        node.set("webChromeClient", w.integer(1));
        assertEquals("webChromeClient evaluated to a wrong type: java.lang.Integer", error(Wv.class));
    }

    @Test
    public void urlValueReloadsOnChange() throws Exception {
        Obj v = var().set("init", w.object("URL").set("url", w.str("/sdcard/a")));
        node.set("urlValue", v);
        go(Wv.class, v);
        assertEquals("file:///sdcard/a", s.getLastLoadedUrl());
        act.getEasy().getGlobal().evaluate("u = 'http://b/'", "t");
        assertEquals("http://b/", s.getLastLoadedUrl());
    }

    @Test
    public void linksStayOrGoToApps() throws Exception {
        node.set("allowExternalURLs", w.bool(false)).set("allowAppsToHandleURLs", w.bool(true));
        go(Wv.class);
        // Asset pages stay in the view, while an external URL with allowAppsToHandleURLs is sent
        // out as an ACTION_VIEW intent.
        assertFalse(link("file:///assets/b.html"));
        assertTrue(link("http://x/"));
        Intent i = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://x/", i.getDataString());
    }

    @Test
    public void linkRules() throws Exception {
        go(Wv.class);
        // By default external URLs are allowed and load in the view.
        assertFalse(link("http://y/"));
        fresh();
        node.set("allowExternalURLs", w.bool(false)).set("url", w.object("URL").set("url", w.str("http://x/")));
        go(Wv.class);
        assertEquals("http://x/", s.getLastLoadedUrl());
        // With external URLs disallowed, the starting page's host (x) still stays in the view, but
        // other hosts and non-HTTP schemes are blocked. No activity is started because apps are
        // not allowed to handle them.
        assertFalse(link("http://x/b"));
        assertTrue(link("http://y/"));
        assertTrue(link("tel:1"));
        assertNull(shadowOf(act.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backButtonFiresEvent() throws Exception {
        node.set("backButton", w.object("webView.BackButtonLogic").set("value", "fireEvent"));
        go(Wv.class);
        act.onBackPressed();
        // fireEvent sends the press to the page as JavaScript and keeps the activity open.
        assertTrue(s.getLastEvaluatedJavascript().contains("\"backButtonPressed\""));
        assertFalse(act.isFinishing());
    }

    @Test
    public void backButtonLogics() throws Exception {
        go(Wv.class);
        BackButtonHandler h = (BackButtonHandler) view.getTag(id._backButtonHandler_);
        // Default logic with no history returns 2; with history it returns 0, and goBack has then
        // been called once (415). Setting "none" returns 1 without going back.
        assertEquals(2, h.onBackPressed());
        s.setCanGoBack(true);
        assertEquals(0, h.onBackPressed());
        view.setTag(id._backButtonLogic_, "none");
        assertEquals(1, h.onBackPressed());
        assertEquals(1, s.getGoBackInvocations());
        view.setTag(id._backButtonLogic_, "useHistory");
        s.setCanGoBack(false);
        // useHistory returns 0 even with no history, and the activity does not finish, while
        // "none" lets the press finish it.
        assertEquals(0, h.onBackPressed());
        act.onBackPressed();
        assertFalse(act.isFinishing());
        view.setTag(id._backButtonLogic_, "none");
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void refreshAndProgress() throws Exception {
        node.set("loadProgressBar", w.object("view.Reference").set("id", w.str("@id/_gen2")));
        go(Wv.class);
        SwipeRefreshLayout r = (SwipeRefreshLayout) view.getParent();
        ProgressBar p = act.findViewById(id._gen2);
        s.getWebViewClient().onPageStarted(view, "http://x/", null);
        assertTrue(r.isRefreshing());
        s.getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(40, p.getProgress());
        // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE; the bar shows while loading and
        // hides at 100.
        assertEquals(0, p.getVisibility());
        s.getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(4, p.getVisibility());
        s.getWebChromeClient().onProgressChanged(view, 1);
        s.getWebChromeClient().onProgressChanged(view, 0);
        // After progress 1 and then 0, the bar is left invisible.
        assertEquals(4, p.getVisibility());
        s.getWebViewClient().onPageFinished(view, "http://x/");
        assertFalse(r.isRefreshing());
        refresh();
        // The pull-to-refresh listener reloads the view.
        assertEquals(1, s.getReloadInvocations());
    }

    @Test
    public void errorViewShownThenRemoved() throws Exception {
        go(Wv.class);
        ViewGroup g = (ViewGroup) view.getParent().getParent();
        WebResourceError e = new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "down";
            }
        };
        s.getWebViewClient().onReceivedError(view, req("http://x/a.png", false), e);
        // An error for a non-main-frame request adds no view; only main-frame errors add the error
        // text.
        assertEquals(2, g.getChildCount());
        s.getWebViewClient().onReceivedError(view, req("http://x/", true), e);
        assertEquals("down", ((TextView) g.getChildAt(2)).getText().toString());
        g.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(101, View.MeasureSpec.EXACTLY));
        // The group is measured at 101 px high, and the error view is expected to take 50 px of
        // it.
        assertEquals(50, g.getChildAt(2).getMeasuredHeight());
        refresh();
        // Refreshing removes the error view, and so does a back press (471).
        assertEquals(2, g.getChildCount());
        s.getWebViewClient().onReceivedError(view, req("http://x/", true), e);
        act.onBackPressed();
        assertEquals(2, g.getChildCount());
    }

    @Test
    public void scriptInterfacesAndApi() throws Exception {
        node.set("interfaces", w.list("List", w.object("webView.Interface").set("name", w.str("n"))
                .set("object", w.str("hi")))).set("includeApi", w.object("webView.Api"));
        Obj v = var();
        go(Wv.class, v, w.object("OnEvent").set("eventName", w.str("ev")).set("action", js("e.js", "u = data[0]")));
        assertEquals("hi", s.getJavascriptInterface("n"));
        ((com.norteren.app.web_view.Api.Bridge) s.getJavascriptInterface("easy")).dispatchEvent("ev", "d");
        ShadowLooper.idleMainLooper();
        assertEquals("d", u());
    }

    @Test
    public void nullInterfaceObjectFails() throws Exception {
        node.set("interfaces", w.list("List", w.object("webView.Interface").set("name", w.str("n"))));
        assertEquals("The interface object is null", error(Wv.class));
    }

    @Test
    public void legacyPageListeners() throws Exception {
        // One script serves both listeners and reads the page URL from the url variable.
        Obj a = js("l.js", "u = url");
        node.set("legacy", w.bool(true)).set("onPageStarted", a).set("onPageFinished", a);
        go(Wvl.class, var());
        s.getWebViewClient().onPageStarted(view, "a", null);
        assertEquals("a", u());
        s.getWebViewClient().onPageFinished(view, "b");
        assertEquals("b", u());
    }

    @Test
    public void legacyNeedsAdvancedWebView() throws Exception {
        node.set("legacy", w.bool(true));
        // Legacy mode under Wv fails the launch with a "Wrong WebView class" message.
        assertTrue(error(Wv.class).startsWith("Wrong WebView class"));
    }

    @Test
    public void downloadsGoToDownloadManager() throws Exception {
        go(Wv.class);
        s.getDownloadListener().onDownloadStart("http://x/f.pdf", "ua", null, "application/pdf", 9);
        DownloadManager dm = act.getSystemService(DownloadManager.class);
        // Each download start becomes one DownloadManager request for the given URL.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("http://x/f.pdf", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }
}
