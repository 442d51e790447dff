/*
 * Configures a WebView and forwards its page events to one optional WebViewCallback. The
 * constructor only builds a WebChromeClient and a WebViewClient, and nothing is attached to the
 * view until init or initWithDefaults runs. Init applies the settings, the cookie policy, both
 * clients and an optional download listener. The clients read clientCallback when each event
 * arrives, so the callback can be set before or after init. The load methods use the MIME type and
 * encoding stored by init or by the setters.
 */
package com.elvivik.Meckano.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WebViewHelper {

    /**
     * handleEvent gets one of the EVENT_ constants plus that event's arguments in order.
     * handleUrlLoading's return value becomes the result of shouldOverrideUrlLoading.
     */
    public interface WebViewCallback {
        void handleEvent(String eventId, Object... params);
        void handlePageFinished(WebView view, String url);
        boolean handleUrlLoading(WebView view, String url);
    }

    /**
     * Event IDs for handleEvent. Their params are (view, progress), (view, errorCode, description,
     * failingUrl) and (view, title), in the order of the three constants.
     */
    public static final String EVENT_ONPROGRESSCHANGED = "onProgressChanged";
    public static final String EVENT_ONRECEIVEDERROR = "onReceivedError";
    public static final String EVENT_ONRECEIVEDTITLE = "onReceivedTitle";

    /**
     * Values that initWithDefaults passes to init.
     */
    protected static final boolean ACCEPT_COOKIES_DEFAULT = true;
    protected static final String CONTENT_ENCODING_DEFAULT = "UTF-8";
    protected static final String CONTENT_MIMETYPE_DEFAULT = "text/html";
    protected static final boolean DOWNLOAD_ENABLED_DEFAULT = true;
    protected static final boolean JAVASCRIPT_ENABLED_DEFAULT = true;
    protected static final boolean LOAD_WITH_OVERVIEW_DEFAULT = true;
    protected static final boolean OPEN_URL_ON_CREATE_DEFAULT = false;
    protected static final int SCROLLBAR_STYLE_DEFAULT = WebView.SCROLLBARS_OUTSIDE_OVERLAY;
    protected static final boolean USE_WIDEVIEWPORT_DEFAULT = true;

    protected String contentEncoding;
    protected String contentMimeType;
    /**
     * Created lazily by initCookieManagerAndSyncManager and replaced on every init.
     */
    protected CookieManager cookieManager;
    protected CookieSyncManager cookieSyncManager;
    protected Context context;
    protected boolean disableAnchorJump = true;
    protected int disableAnchorJumpScrollY = 0;
    protected boolean downloadEnabled;
    protected String errorLogTag;
    /**
     * Optional. While it is null, showProgress and hideProgress do nothing.
     */
    protected ProgressBar progress;
    protected WebView web;
    protected WebSettings webSettings;

    protected WebViewClient clientWebView;
    protected WebChromeClient clientWebChrome;
    protected WebViewCallback clientCallback = null;

    public WebViewHelper(Context context, WebView web) {
        this.clientWebChrome = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Every value below 100 shows the bar. For example, 35 shows it and the final 100
                // hides it.
                if (newProgress < 100)
                    showProgress(null);
                else
                    hideProgress();

                if (clientCallback != null) clientCallback.handleEvent(EVENT_ONPROGRESSCHANGED, view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (clientCallback != null) clientCallback.handleEvent(EVENT_ONRECEIVEDTITLE, view, title);
            }
        };

        this.clientWebView = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (clientCallback != null) clientCallback.handlePageFinished(view, url);
                // Hides the bar after the callback has run, whatever the progress events did.
                hideProgress();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (clientCallback != null) clientCallback.handleEvent(EVENT_ONRECEIVEDERROR, view, errorCode, description, failingUrl);
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When a callback is set, it alone decides whether the WebView loads the URL
                // itself. Otherwise the default behaviour applies.
                if (clientCallback != null) return clientCallback.handleUrlLoading(view, url);

                return super.shouldOverrideUrlLoading(view, url);
            }
        };

        // The download listener starts its viewer from this context, which setContext can replace
        // later.
        this.context = context;
        this.web = web;
    }

    public WebViewHelper(Context context, WebView web, boolean initWithDefaults) {
        this(context, web);
        // Passing false leaves the view unconfigured until init is called.
        if (initWithDefaults) initWithDefaults();
    }

    /**
     * Creates each manager only if it is missing, so the cookie methods work before init as well.
     */
    private void initCookieManagerAndSyncManager() {
        if (cookieSyncManager == null)
            cookieSyncManager = CookieSyncManager.createInstance(web.getContext());

        if (cookieManager == null)
            cookieManager = CookieManager.getInstance();
    }

    /**
     * CookieManager.getInstance returns a process-wide singleton, so clearing and disabling
     * cookies here affects every WebView in the app.
     */
    public void clearAndDisableCookies() {
        initCookieManagerAndSyncManager();
        clearCookies();
        disableCookies();
    }

    public void clearCache(boolean clearDiskFiles) {
        if (web == null) return;
        web.clearCache(clearDiskFiles);
    }

    public void clearCookies() {
        initCookieManagerAndSyncManager();
        cookieManager.removeAllCookie();
    }

    public void disableCookies() {
        initCookieManagerAndSyncManager();
        cookieManager.setAcceptCookie(false);
    }

    public void enableCookies() {
        initCookieManagerAndSyncManager();
        cookieManager.setAcceptCookie(true);
    }

    public WebViewCallback getClientCallback() {
        return clientCallback;
    }

    public WebChromeClient getClientWebChrome() {
        return clientWebChrome;
    }

    public WebViewClient getClientWebView() {
        return clientWebView;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public String getContentMimeType() {
        return contentMimeType;
    }

    public Context getContext() {
        return context;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public CookieSyncManager getCookieSyncManager() {
        return cookieSyncManager;
    }

    public String getErrorLogTag() {
        return errorLogTag;
    }

    public ProgressBar getProgress() {
        return progress;
    }

    public WebView getWeb() {
        return web;
    }

    public WebSettings getWebSettings() {
        return webSettings;
    }

    public void hideProgress() {
        if (progress != null) progress.setVisibility(View.GONE);
    }

    public void init(int scrollBarStyle, boolean javaScriptEnabled, boolean useWideViewPort, boolean loadWithOverviewMode, boolean acceptCookies, String mimeType, String encoding, boolean setDownloadListener) {
        // Without a WebView nothing is stored, including the MIME type and encoding that
        // loadByData uses later.
        if (web == null) return;
        this.contentMimeType = mimeType;
        this.contentEncoding = encoding;
        this.downloadEnabled = setDownloadListener;
        // Both cookie managers are fetched again here, replacing any that were set through the
        // setters.
        cookieSyncManager = CookieSyncManager.createInstance(web.getContext());

        webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(javaScriptEnabled);
        webSettings.setUseWideViewPort(useWideViewPort);
        webSettings.setLoadWithOverviewMode(loadWithOverviewMode);

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(acceptCookies);
        web.setScrollBarStyle(scrollBarStyle);
        // Attaches whatever client objects are current at this point, so clients stored with
        // setAfter false take effect here.
        web.setWebChromeClient(clientWebChrome);
        web.setWebViewClient(clientWebView);

        // The listener hands the download URL to whatever handles ACTION_VIEW. It does nothing
        // while context is null, or when no app handles the URL.
        if (setDownloadListener) {
            web.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    if (context == null) return;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        context.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
        }
    }

    public void initWithDefaults() {
        // Defaults: scrollbars overlaid outside the content, JavaScript on, wide viewport and
        // overview mode on, cookies accepted, text/html in UTF-8, and downloads handed to an
        // external viewer.
        init(SCROLLBAR_STYLE_DEFAULT, JAVASCRIPT_ENABLED_DEFAULT, USE_WIDEVIEWPORT_DEFAULT, LOAD_WITH_OVERVIEW_DEFAULT, ACCEPT_COOKIES_DEFAULT, CONTENT_MIMETYPE_DEFAULT, CONTENT_ENCODING_DEFAULT, DOWNLOAD_ENABLED_DEFAULT);
    }

    public boolean isErrorLogTagSet() {
        // An empty tag counts as unset.
        return (errorLogTag != null && !errorLogTag.isEmpty());
    }

    public void loadByData(String data) {
        // Before init, both values are null unless the setters have supplied them.
        web.loadData(data, contentMimeType, contentEncoding);
    }

    public void loadByData(String data, String baseUrl) {
        // An empty string is passed as the history URL.
        web.loadDataWithBaseURL(baseUrl, data, contentMimeType, contentEncoding, "");
    }

    public void loadByUrl(String url) {
        web.loadUrl(url);
    }

    public void setBuiltInZoomControls(boolean enabled) {
        if (web == null) return;
        web.getSettings().setBuiltInZoomControls(enabled);
    }

    public void setClientCallback(WebViewCallback clientCallback) {
        this.clientCallback = clientCallback;
    }

    public void setClientWebChrome(WebChromeClient clientWebChrome) {
        setClientWebChrome(clientWebChrome, false);
    }

    /**
     * With setAfter false the client is only stored and the next init applies it. With true it is
     * also attached to the current WebView.
     */
    public void setClientWebChrome(WebChromeClient clientWebChrome, boolean setAfter) {
        this.clientWebChrome = clientWebChrome;
        if (setAfter && web != null) web.setWebChromeClient(clientWebChrome);
    }

    public void setClientWebView(WebViewClient clientWebView) {
        setClientWebView(clientWebView, false);
    }

    public void setClientWebView(WebViewClient clientWebView, boolean setAfter) {
        this.clientWebView = clientWebView;
        if (setAfter && web != null) web.setWebViewClient(clientWebView);
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public void setContentMimeType(String contentMimeType) {
        this.contentMimeType = contentMimeType;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    public void setCookieSyncManager(CookieSyncManager cookieSyncManager) {
        this.cookieSyncManager = cookieSyncManager;
    }

    public void setErrorLogTag(String errorLogTag) {
        this.errorLogTag = errorLogTag;
    }

    public void setProgress(ProgressBar progress) {
        this.progress = progress;
    }

    /**
     * The new view gets no settings or clients until init runs again.
     */
    public void setWeb(WebView web) {
        this.web = web;
    }

    public void setWebSettings(WebSettings webSettings) {
        this.webSettings = webSettings;
    }

    public void showProgress(String msg) {
        if (progress != null) progress.setVisibility(View.VISIBLE);
    }
}
