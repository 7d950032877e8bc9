/*
 * Configures an Android WebView from this node's attributes: cookie policy, a WebViewClient and a
 * WebChromeClient that are either evaluated from actions or defaulted, web settings, script
 * interfaces and the initial URL. The chosen clients, back-button logic and refresh layout are
 * stored as view tags, so the static helpers further down can work from the platform WebView
 * alone. Those helpers also use View.getEasyView to find the owning node for pull-to-refresh and
 * the load progress bar. When the legacy flag is set, setup stops early and only page start and
 * finish actions are wired onto an AdvancedWebView's WVClient.
 */
package com.norteren.app;

import android.util.Log;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.norteren.ab.AdvancedWebView;
import com.norteren.ab.WVClient;
import com.norteren.ab.WebViewHelper;
import com.norteren.ab.easy.BackButtonHandler;
import com.norteren.ab.easy.EasyDownloadListener;
import com.norteren.ab.easy.EasyWebChromeClient;
import com.norteren.ab.easy.EasyWebViewClient;
import com.norteren.ab.easy.Events;
import com.norteren.ab.easy.Scope;
import com.norteren.app.view.Reference;
import com.norteren.app.web_view.Api;
import com.norteren.app.web_view.BackButtonLogic;
import com.norteren.app.web_view.Interface;
import com.norteren.easy.R;

public class WebView extends View {

	/**
	 * Only items that are Interface instances are set up against the WebView; any other items in
	 * the list are skipped.
	 */
	private List interfaces;
	/**
	 * A null flag means the attribute was not given. legacy, zoom and clearOnDetach then act as
	 * false, and the two URL flags leave the client's own defaults in place.
	 */
	private BooleanValue legacy, zoom, allowExternalURLs, allowAppsToHandleURLs, clearOnDetach;
	private URL url;
	private Reference swipeRefreshLayout, loadProgressBar;
	private Api includeApi;
	private Action webViewClient, webChromeClient, urlValue, onPageStarted, onPageFinished;
	private BackButtonLogic backButton;
	private Events.Handler backButtonHandler;
	

	/**
	 * A value of 0 means no progress bar id is known yet; updateProgress resolves it lazily from
	 * loadProgressBar and caches it here.
	 */
	private int loadProgressBarId;
	
	public void setLoadProgressBar(int value) {
		loadProgressBarId = value;
		Log.i("WebView", "setLoadProgressBar, id=" + value + ", this=" + this);
	}

	public void setupView(android.view.View view, Scope scope) {
		Log.i("WebView", "setupView");
		if (debug()) debug("setting up WebView: "+view);
		
		// Throws ClassCastException if the inflated view is not a platform WebView.
		final android.webkit.WebView webView = (android.webkit.WebView) view;
		
		final CookieManager cookieManager = CookieManager.getInstance();
		// Cookie settings come before the legacy branch, so both setup paths get them.
		CookieManager.setAcceptFileSchemeCookies(true);
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(webView, true);
		
		// "view" goes into the scope before the client actions are evaluated, so those actions can
		// refer to the WebView.
		scope.put("view", webView);
		
		// The legacy path returns right after initLegacy. None of the client, settings, interface,
		// tag or back-button steps below run for it.
		if (legacy != null && legacy.getBoolean()) {
			super.setupView(view, scope);
			initLegacy(webView, scope);
			return;
		}
		
        
    	// 0 is a fully transparent colour, so whatever sits behind the WebView shows through until
    	// the page paints.
    	webView.setBackgroundColor(0);
		
		WebViewClient theWVClient;
		
		if (webViewClient != null) {
			// A null result also fails the instanceof test, so an action that yields nothing
			// raises AppError instead of leaving the default client.
			Object wvClient = executeIfAction(webViewClient, scope);
			if (wvClient instanceof WebViewClient) theWVClient = (WebViewClient) wvClient;
			else throw new CommonNode.AppError("webViewClient evaluated to a wrong type: " + typeOf(wvClient));
		}
		else theWVClient = new EasyWebViewClient(easy, webView);
		
        webView.setWebViewClient(theWVClient);
        if (debug()) debug("WebViewClient: "+typeOf(theWVClient));
        
        // The URL-handling flags apply only to EasyWebViewClient; a custom client from the
        // webViewClient action never receives them.
        if (theWVClient instanceof EasyWebViewClient) {
        	EasyWebViewClient easyWebViewClient = (EasyWebViewClient) theWVClient; 
			if (allowExternalURLs != null) easyWebViewClient.setAllowExternalURLs(allowExternalURLs.getBoolean());
			if (allowAppsToHandleURLs != null) easyWebViewClient.setAllowAppsToHandleUrls(allowAppsToHandleURLs.getBoolean());
        }
		
		WebChromeClient theWCClient;
		
		if (webChromeClient != null) {
			Object wcClient = executeIfAction(webChromeClient, scope);
			if (wcClient instanceof WebChromeClient) theWCClient = (WebChromeClient) wcClient;
			else throw new CommonNode.AppError("webChromeClient evaluated to a wrong type: " + typeOf(wcClient));
		}
		else theWCClient = new EasyWebChromeClient(easy, webView);
        
 	   	webView.setWebChromeClient(theWCClient);
 	   	if (debug()) debug("WebChromeClient: "+typeOf(theWCClient));
 	   	
 	   
        final WebSettings webSettings = webView.getSettings();
        
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Local file loading stays allowed, but the next two settings stop file-scheme pages from
        // reading other files or cross-origin content.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        
        // Pinch zoom is turned on while the on-screen zoom buttons stay hidden.
        if (zoom != null && zoom.getBoolean()) {
        	webSettings.setBuiltInZoomControls(true);
        	webSettings.setDisplayZoomControls(false);
        }

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        
        webView.setDownloadListener(new EasyDownloadListener(webView));
        
        if (interfaces != null) {
	        // Copied into a final local so the anonymous visitor can pass the chosen client to
	        // each interface.
	        final WebViewClient client = theWVClient;
	        interfaces.visitItems(new List.ListItemVisitor() {
				public boolean visit(Object item, int index, List list) {
					if (item instanceof Interface) {
						Interface inter = (Interface) item;
						inter.setup(webView, scope, client);
					}
					// Returns false for each item visited.
					return false;
				}
			});
		}
        
		webView.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
			public void onViewDetachedFromWindow(android.view.View v) {
				// Loading about:blank on detach stops the current page's content whenever
				// clearOnDetach is true.
				if (clearOnDetach != null && clearOnDetach.getBoolean()) {
					webView.loadUrl("about:blank");
				}
			}
			
			public void onViewAttachedToWindow(android.view.View v) {
				// Runs on every attach, so the refresh listener is bound to whichever
				// SwipeRefreshLayout is found at that time.
				attachRefresh(webView);
			}
		});

        
        // Runs after both clients are installed, so the API gets the final client instances.
        if (includeApi != null) includeApi.addInterfaces(webView, theWVClient, theWCClient);
        
        if (url != null) webView.loadUrl(url.getUrl());

        super.setupView(view, scope);
        
        webView.setTag(R.id._WebViewClient_, theWVClient);
        webView.setTag(R.id._WebChromeClient_, theWCClient);
        
        // The tag lets getSwipeRefreshLayout still find this layout when the direct parent is no
        // longer a SwipeRefreshLayout.
        if (webView.getParent() instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
        	webView.setTag(R.id._refresh_, webView.getParent());
        
        if (backButton != null) webView.setTag(R.id._backButtonLogic_, backButton.getAttributeValue());
        
        setupBackButtonHandler(webView);
	}
	


	private void setupBackButtonHandler(final android.webkit.WebView webView) {
		// Returns 0 when the press was handled here, 1 for "none" or an unknown value, and 2 only
		// when the logic is "useHistoryOrDefault" or unset and there is no history. For example,
		// an unset tag with an empty back stack returns 2.
		webView.setTag(R.id._backButtonHandler_, new BackButtonHandler() { 
			public int onBackPressed() {
				String backButtonLogic = (String) webView.getTag(R.id._backButtonLogic_);
				if ("none".equals(backButtonLogic)) return 1;
				else if ("fireEvent".equals(backButtonLogic)) {
					WebViewHelper.fireEvent("backButtonPressed", null, webView);
					return 0;
				} else if ("useHistory".equals(backButtonLogic)) {
					// The error overlay stored under _errorView_ is removed before navigating, so
					// it does not cover the previous page.
					removeErrorView(webView);
					if (webView.canGoBack()) webView.goBack();
					
					// Under "useHistory" the press counts as handled even when there is no history
					// to go back to, unlike the default case.
					return 0;
				}
				else if (backButtonLogic != null && !backButtonLogic.equals("useHistoryOrDefault")) {
					Log.i("WebView", "Invalid backButtonLogic: " + backButtonLogic);
					return 1;
				}
				else {
					// case "useHistoryOrDefault" or not set
					removeErrorView(webView);
					if (webView.canGoBack()) {
						webView.goBack();
						return 0;
					}
					else return 2;
				}
			}
		});
	}



	private void setupBackButton(final android.webkit.WebView webView) {
		// The handler acts only while the WebView has focus. Returning false leaves the press to
		// other handlers; true means it was consumed.
		final Events.Handler backButtonHandler = new Events.Handler() {
			public Object onEvent(String event, Object... args) {
				if (!webView.hasFocus()) return false;
				
				String backButtonLogic = (String) webView.getTag(R.id._backButtonLogic_);
				Log.i("WebView", "using backButtonLogic=" + backButtonLogic);
				
				if (backButtonLogic != null && !backButtonLogic.equals("useHistoryOrDefault")) {
					if (backButtonLogic.equals("useHistory")) {
						if (webView.canGoBack()) webView.goBack();
						return true;
					}
					else if (backButtonLogic.equals("fireEvent")) {
						WebViewHelper.fireEvent("backButtonPressed", null, webView);
						return true;
					}
					else return false;
				}
				else {
					// case "useHistoryOrDefault" or not set
					if (webView.canGoBack()) {
						webView.goBack();
						return true;
					}
					else return false;
				}
			}
		};
		// The handler is registered first on attach and removed on detach, so only attached
		// WebViews take part in back handling.
		webView.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
			public void onViewDetachedFromWindow(android.view.View v) {
				easy.events.removeHandler("onBackPressed", backButtonHandler);
			}
			
			public void onViewAttachedToWindow(android.view.View v) {
				easy.events.addFirstHandler("onBackPressed", backButtonHandler);
			}
		});

		if (backButton != null) webView.setTag(R.id._backButtonLogic_, backButton.getAttributeValue());
	}



	private void initLegacy(final android.webkit.WebView webView_, Scope scope) {
		// Legacy mode needs an AdvancedWebView, and its client is cast to WVClient to attach page
		// listeners.
		if (!(webView_ instanceof AdvancedWebView)) throw new CommonNode.AppError("Wrong WebView class: "+typeOf(webView_));
		final AdvancedWebView aWebView = (AdvancedWebView) webView_;
		 
		if (onPageStarted != null || onPageFinished != null) {
			WVClient wvc = (WVClient) aWebView.getWebViewClient();
			wvc.addPageListener(new WVClient.OnPageChangeListener() {
				@Override
				public void onPageLoadStarted(android.webkit.WebView view, String url) {
					if (onPageStarted != null) {
						// Each event gets a fresh scope that exposes the WebView under both
						// "_ThisView_" and "view", along with the URL and this node.
						Scope scope = makeNewScope(); 
						scope.put("_ThisView_", view);
						scope.put("url", url);
						scope.put("view", view);
						scope.put("easyView", WebView.this);
						if (debug()) debug("onPageStarted url="+url);
						executeBoxed("onPageStarted", onPageStarted, scope);
					}
				}
				
				@Override
				public void onPageLoadFinished(android.webkit.WebView view, String url) {
					if (onPageFinished != null) {
						Scope scope = makeNewScope(); 
						scope.put("_ThisView_", view);
						scope.put("url", url);
						scope.put("view", view);
						scope.put("easyView", WebView.this);
						if (debug()) debug("onPageFinished url="+url);
						executeBoxed("onPageFinished", onPageFinished, scope);
					}
				}
			});
		}
	}
	
	
	/**
	 * Checks the direct parent first, then falls back to the _refresh_ tag saved in setupView, and
	 * returns null if neither is a SwipeRefreshLayout.
	 */
	private androidx.swiperefreshlayout.widget.SwipeRefreshLayout getSwipeRefreshLayout(android.webkit.WebView webView) {
		ViewParent parent = webView.getParent();
        if (parent instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
            return (androidx.swiperefreshlayout.widget.SwipeRefreshLayout)parent;
        else {
        	Object refresh = webView.getTag(R.id._refresh_);
        	if (refresh instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout) return (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) refresh;
        	else {
        		if (debug()) debug("No SwipeRefreshLayout for this WebView: "+webView);
        	}
        }
		return null;
	}
	
	private void attachRefresh(final android.webkit.WebView webView) {
		final androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = getSwipeRefreshLayout(webView);
	    if (refresh != null) {
		    refresh.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {
		    	@Override
				public void onRefresh() {
					// Any error overlay is removed before reloading, so the reloaded page is not
					// hidden under it.
					removeErrorView(webView);
					webView.reload();
				}
			});
	    }
	}
	
	/**
	 * Any failure, such as a parent that is not a ViewGroup, is caught and logged, and the tag is
	 * then left in place.
	 */
	public static void removeErrorView(android.webkit.WebView webView) {
		Object ew = webView.getTag(R.id._errorView_);
		if (ew != null) {
			try {
				android.view.View errorView = (android.view.View) ew;
				((android.view.ViewGroup)errorView.getParent()).removeView(errorView);
				webView.setTag(R.id._errorView_, null);
			}
			catch (Throwable ex) {
				Log.e("WebView", "failed to remove error view", ex);
			}
		}
	}
	
	public static void notifyRefresh(android.webkit.WebView view, boolean refreshing) {
		// Does nothing if the view has no owning WebView node or no refresh layout can be found.
		WebView wv = (WebView) View.getEasyView(view, null);
		if (wv!= null) {
			androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = wv.getSwipeRefreshLayout(view);
	        if (refresh != null) refresh.setRefreshing(refreshing);
		}
	}
	
	
	public static void updateProgress(android.webkit.WebView view, int progress) {
		
		final WebView wv = (WebView) View.getEasyView(view, null);
		if (wv != null) {
			// Example: if the id is 0 and getIntRef yields 42, then 42 is cached and later calls
			// skip this lookup. If getIntRef yields 0, the method returns and tries again on the
			// next progress update.
			if (wv.loadProgressBar != null && wv.loadProgressBarId == 0) {
				wv.loadProgressBarId = wv.loadProgressBar.getIntRef();
				if (wv.loadProgressBarId == 0) {
					Log.i("WebView", "Progress bar field present, but the progress bar id could not be obtained");
					return;
				}
			}
			
			if (wv.loadProgressBarId == 0) {
				Log.i("WebView", "loadProgressBar is not present");
				return;
			}
			
			// The bar is looked up in the activity's whole view hierarchy, not only among the
			// WebView's own parents.
			android.widget.ProgressBar pb = wv.easy.activity.findViewById(wv.loadProgressBarId);
			if (pb != null) {
				Log.i("WebView", "ProgressBar found, updating with value "+progress);
				pb.setProgress(progress);
				// The bar is hidden at 0 and 100 and shown in between; for example, 55 makes it
				// visible.
				if (progress == 0 || progress == 100)
					pb.setVisibility(android.view.View.INVISIBLE);
				else pb.setVisibility(android.view.View.VISIBLE);
			}
			else Log.i("WebView", "ProgressBar not found");
		}
	}
	
	
	@Override
	protected void setupValues(final android.view.View view, Scope scope) {
		super.setupValues(view, scope);
		
		// Binds urlValue so that each update re-evaluates it and loads the resulting URL through
		// urlUpdate.
		if (urlValue != null) {
			valueSetup(view, urlValue, new View.Updater() {
				public void update(android.view.View view, Action value, Scope scope) {
					urlUpdate(view, value, scope);
				}
			}, scope);
		}
	}
	
	private void urlUpdate(android.view.View view, Action value, Scope scope) {
        // The expression is evaluated with "" as its default, and the resulting text is loaded by
        // populate_url.
        String text = evalToString(urlValue, "", scope);
        if (debug()) debug("urlValue evaluated to '"+text+"'");
		populate_url(view, text, scope);
	}

	public void populate_url(android.view.View view, Object value, Scope scope) {
		if (!(view instanceof android.webkit.WebView)) throw new CommonNode.AppError("Wrong view type: "+typeOf(view));
		android.webkit.WebView webView = (android.webkit.WebView) view;
		// A null value is passed through to loadUrl as null rather than as the string "null".
		webView.loadUrl(value == null ? null : value.toString());
	}
	

	public static void evaluate(android.webkit.WebView view, String source) {
		// The null callback means the script's result is discarded.
		view.evaluateJavascript(source, null);
	}

	/**
	 * Returns the static url attribute only, not the page currently loaded.
	 */
	public String getInitialUrl() {
		if (url == null) return null;
		else return url.getUrl();
	}



	public static WebViewClient getWebViewClient(android.webkit.WebView view) {
		return view.getWebViewClient();
	}



	public static WebChromeClient getWebChromeClient(android.webkit.WebView view) {
		return view.getWebChromeClient();
	}
}
