/*
 * Action that performs an HTTP request off the main thread and hands the outcome to the app's
 * onSuccess or onFailure actions. execute evaluates url, method, headers, body and timeout in the
 * caller's scope. It then gives them to a single-thread executor running doRequest, which posts a
 * RequestResult to the MutableLiveData from getMLD. When a view model exists, setup observes that
 * live data with the activity as lifecycle owner; otherwise execute observes it forever.
 * processResult copies the result into scope variables and picks the success or failure action,
 * which runs on the main thread.
 */
package com.norteren.app.network;

import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.norteren.ab.IOUtils;
import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.KeyValue;
import com.norteren.app.List;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HttpRequest extends AppObject implements Action {

    /**
     * Timeout in milliseconds used when no positive timeout is given. It is shared by all
     * instances and applied to both connect and read.
     */
    public static int defaultTimeout = 5000;

    private Action url;
    private Action method;
    private Action onSuccess;
    private Action onFailure;
    private Action timeout;
    private List headers;
    private Action data;
    /**
     * One worker thread per request object, so requests from the same instance run one after
     * another, in the order they were submitted.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void setup(Easy easy) {
        super.setup(easy);
        if (easy.viewModel != null) {
            MutableLiveData<RequestResult> mld = getMLD();
            listenToResult(mld);
        }
    }

    private void listenToResult(MutableLiveData<RequestResult> mld)
    {
        // The value is cleared after it is handled, so a value LiveData delivers again to a new
        // observer, e.g. after the activity is recreated, is not processed twice; the null check
        // skips that cleared value.
        mld.observe(easy.activity, result -> {
            if (result != null) {
                mld.setValue(null);
                if (onSuccess != null || onFailure != null)
                    processResult(result);
            }
        });
    }

    /**
     * Holder filled on the worker thread and read on the main thread after postValue. exception
     * marks failures, and code stays 0 when no response code was read.
     */
    public static class RequestResult {
        public String contentType;
        public String mimeType;
        public int code;
        public long lastModified;
        public int contentLength;
        public byte[] array;
        public String text;
        public Throwable exception;
    }

    private void processResult(RequestResult result)
    {

        Log.i("HttpRequest", "processResult");
        // Each result field is exposed under a fixed name in a fresh scope, and the whole object
        // is exposed as result.
        Scope newScope = makeNewScope();
        newScope.put("contentType", result.contentType);
        newScope.put("mimeType", result.mimeType);
        newScope.put("responseCode", result.code);
        newScope.put("lastModified", result.lastModified);
        newScope.put("contentLength", result.contentLength);
        newScope.put("data", result.array);
        newScope.put("text", result.text);
        newScope.put("exception", result.exception);
        newScope.put("result", result);
        // Success needs no exception and a code under 300: 200 and 204 succeed, while 301 or 404
        // go to onFailure, as does a failed connection whose code stayed 0 but whose exception is
        // set.
        if (result.exception == null && result.code < 300) {
            if (onSuccess != null) {
                Log.i("HttpRequest", "onSuccess");
                easy.executeOnMainThread(onSuccess, newScope);
            }
        } else if (onFailure != null) {
            Log.i("HttpRequest", "onFailure");
            // exceptionMessage is only present when there is an exception; plain error responses
            // leave it unset.
            if (result.exception != null)
                newScope.put("exceptionMessage", result.exception.getMessage());
            // An error answer has no exception; its message names the response code.
            newScope.put("errorMessage", result.exception != null
                    ? result.exception.getMessage() : "HTTP " + result.code);
            easy.executeOnMainThread(onFailure, newScope);
        }
    }

    /**
     * Runs on the executor thread. Both try blocks end in the outer finally, so each call posts
     * exactly one result, failed or not.
     */
    private void doRequest(MutableLiveData<RequestResult> mld, URL url, int timeout, String method, Map<String, String> headerMap, byte[] byteData)
    {
        RequestResult result = new RequestResult();
        try {
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(timeout);
            http.setReadTimeout(timeout);
            // The inner try covers the work once a connection object exists and always
            // disconnects; the outer try also covers openConnection itself.
            try {
                // With a null method, HttpURLConnection keeps its default of GET.
                if (method != null) http.setRequestMethod(method);
                if (headerMap != null && !headerMap.isEmpty()) {
                    Iterator<String> hIter = headerMap.keySet().iterator();
                    while (hIter.hasNext()) {
                        String name = hIter.next();
                        String value = headerMap.get(name);
                        http.setRequestProperty(name, value);
                    }
                }

                if (debug()) debug("Connecting");

                // A request body can only be written when output is enabled before connecting
                if (byteData != null && byteData.length != 0) http.setDoOutput(true);

                http.connect();

                // The body is written after connect and before the response code is read, because
                // reading the code completes the request.
                if (byteData != null && byteData.length != 0) {
                    OutputStream os = http.getOutputStream();
                    os.write(byteData);
                }
                result.code = http.getResponseCode();

                // Codes of 300 and above are read from the error stream, so the body of an error
                // response is still kept in array.
                InputStream is = new BufferedInputStream(result.code < 300 ?
                        http.getInputStream() : http.getErrorStream());

                if (debug()) debug("Got input stream");

                result.array = IOUtils.readStream(is);
                result.contentLength = http.getContentLength();
                result.lastModified = http.getLastModified();
                result.contentType = http.getContentType();
                // The mime type is the content type up to the first semicolon, e.g. text/html;
                // charset=UTF-8 gives text/html.
                result.mimeType = result.contentType != null ? result.contentType.split(";")[0].trim() : null;
                boolean logText = false;
                if (result.mimeType != null && (result.mimeType.startsWith("text/") || result.mimeType.equals("application/json"))) {
                    result.text =
                            new String(result.array);
                }

                if (debug()) debug("responseCode=" + result.code
                        + ", contentType=" + result.contentType
                        + ", data.length=" + result.array.length
                        + ", contentLength=" + result.contentLength
                        + ", lastModified=" + result.lastModified);
                if (debug() && logText && result.text != null) debug("text=" +
                        (result.text.length() > 1000 ?
                                result.text.substring(0, 1000) + "..."
                                : result.text));
            } catch (Throwable ex) {
                if (debug())
                    debug("Failure responseCode=" + http.getResponseCode()
                            + ", exception=" + ex.toString()
                            + ", exceptionMessage=" + ex.getMessage());
                // A failure here keeps whatever fields were already filled, such as the response
                // code, alongside the exception.
                result.exception = ex;
            } finally {
                http.disconnect();
            }
        } catch (Throwable ex) {
            result.exception = ex;
        } finally {
            mld.postValue(result);
            Log.i("HttpRequest", "result posted");
        }
    }

    /**
     * Errors thrown here happen on the caller's thread inside execute, before any request is
     * queued.
     */
    private URL makeURL(Scope scope)
    {
        Object theUrl = executeIfAction(url, scope);
        if (theUrl == null) throw new CommonNode.AppError("The url is null",
                "url");
        String anUrl = theUrl.toString();
        try {
            return new URL(anUrl);
        } catch (MalformedURLException e) {
            // A malformed string is reported with the offending text against the url field.
            throw new CommonNode.AppError("Malformed URL: " + anUrl, "url");
        }
    }

    private HashMap<String, String> makeHeaders(Scope scope)
    {
        // The evaluated headers are treated as a List of KeyValue entries; each key and value is
        // evaluated in the caller's scope.
        Object theHeaders = executeIfAction(this.headers, scope, true);
        if (theHeaders != null) {
            HashMap<String, String> headerMap = new HashMap<>();
            List hdList = (List) theHeaders;
            int n = hdList.size();
            for (int i = 0; i < n; i++) {
                KeyValue kv = (KeyValue) hdList.get(i);
                String theName = kv.getKey(scope);
                String theValue = evalToString(kv.getValue(scope), null, scope);
                // Entries with a null name or value are dropped, and a repeated name keeps its
                // last value. An empty map is returned as null, so doRequest sets no headers.
                if (theName != null && theValue != null) {
                    headerMap.put(theName, theValue);
                }
            }
            if (!headerMap.isEmpty()) return headerMap;
        }
        return null;
    }

    private byte[] makeData(Scope scope)
    {
        Object theData = executeIfAction(data, scope);
        // Any value other than a byte array is sent as its string form, encoded in the platform
        // default charset; e.g. the string abc becomes three bytes. A byte array is sent
        // unchanged, and null means no body.
        if (theData != null && !(theData instanceof byte[])) {
            theData = theData.toString().getBytes();
        }
        return (byte[]) theData;
    }

    private int makeTimeout(Scope scope)
    {
        int theTimeout = 0;
        if (timeout != null) {
            theTimeout = evalToInteger(timeout, 0, scope);
        }
        // A missing, zero or negative value falls back to defaultTimeout before the seconds check
        // below.
        if (theTimeout <= 0) {
            theTimeout = defaultTimeout;
        }
        // Values under 1000 are taken as seconds: a timeout of 5 becomes 5000 ms, while 1500 stays
        // 1500 ms.
        if (theTimeout < 1000) {
            theTimeout = theTimeout * 1000;
        }
        return theTimeout;
    }

    @Override
    public Object execute(Scope scope) {
        // All inputs are evaluated on the calling thread before the executor runs, so the worker
        // never touches the caller's scope.
        URL finalURL = makeURL(scope);
        String theMethod = evalToString(method, null, scope);
        Log.i("HttpRequest", "Method: "+theMethod);
        HashMap<String, String> headerMap = makeHeaders(scope);
        byte[] byteData = makeData(scope);
        int finalTimeout = makeTimeout(scope);
        MutableLiveData<RequestResult> mld = getMLD();
        // The request is only queued here. execute returns at once with the current scope result,
        // and the response arrives later through the live data.
        executor.execute(() -> doRequest(mld, finalURL, finalTimeout,
                theMethod, headerMap, byteData));
        // Without a view model, setup registered no lifecycle-bound observer, so an observer with
        // no lifecycle is added here instead.
        if (easy.viewModel == null) {
            Log.i("HttpRequest", "No viewModel, observing immediately");
            mld.observeForever(result -> {
                processResult(result);
            });
        }
        return scope.result();
    }

}
