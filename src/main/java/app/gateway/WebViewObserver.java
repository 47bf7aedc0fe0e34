package app.gateway;

import android.webkit.WebView;

/**
 * Implemented by components that configure proxy settings on a web view.
 *
 */
public interface WebViewObserver {

    /**
     * Attach the proxy to a web view.
     *
     * @param webView the WebView instance to proxy
     */
    void attachWebView(WebView webView);

}
