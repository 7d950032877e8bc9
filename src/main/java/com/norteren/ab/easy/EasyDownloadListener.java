/*
 * Turns a web view's download request into a DownloadManager request. The file is saved under the
 * public Downloads folder, with a notification shown during and after the download.
 */
package com.norteren.ab.easy;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

/** Hands a web view's downloads to the system's DownloadManager. */
public class EasyDownloadListener implements DownloadListener {

    private final WebView webView;

    public EasyDownloadListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        try {
            // The name is derived from the URL, the Content-Disposition header and the MIME type;
            // for example, a URL ending in report.pdf gives report.pdf.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            // The page's user agent is forwarded, so the server sees the same client as the web
            // view.
            if (userAgent != null)
                request.addRequestHeader("User-Agent", userAgent);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) webView.getContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } catch (RuntimeException ex) {
            Log.e("EasyDownloadListener", "cannot download " + url, ex);
        }
    }
}
