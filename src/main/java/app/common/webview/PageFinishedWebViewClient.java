/*
 * Loads every clicked link inside the same WebView and passes each finished page load on to an
 * optional listener set through setListener.
 */
package app.common.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PageFinishedWebViewClient extends WebViewClient {
    public PageFinishedListener listener;

    public void setListener(PageFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) {
            listener.onPageLoaded(url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // load every link in this same view
        view.loadUrl(url);
        // loadUrl was already called above, so returning true stops the WebView from handling the
        // URL a second time.
        return true;
    }
}
