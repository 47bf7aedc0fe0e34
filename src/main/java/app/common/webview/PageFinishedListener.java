/*
 * Callback given the URL of a page once it has finished loading.
 */
package app.common.webview;

public interface PageFinishedListener {
    void onPageLoaded(String url);
}
