/*
 * Keeps a process-wide list of weak references to web views and, as each one is registered, asks
 * the SDK's enterprise gateway service to attach to it. trackWebView prunes cleared references
 * before adding the new view, and getTrackedWebViews returns only the views still alive. Both
 * methods lock the single shared instance while they touch the list.
 */
package com.zalrenex.maas360sdk.util;

import android.webkit.WebView;

import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;

import app.logging.AppLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Remembers the secure web views (weakly), so the enterprise gateway can be attached to each.
 */
public final class MaaS360SecureWebViewTracker {

    public static final String LOG_TAG = MaaS360SecureWebViewTracker.class.getSimpleName();

    public static final MaaS360SecureWebViewTracker INSTANCE = new MaaS360SecureWebViewTracker();

    /**
     * Weak references let a destroyed web view be garbage-collected while it is still listed; its
     * cleared entry is removed only by the next trackWebView call.
     */
    public final List<WeakReference<WebView>> webViews = new ArrayList<WeakReference<WebView>>();

    public static MaaS360SecureWebViewTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void trackWebView(WebView webView) {
        // Drops entries whose view was already collected, so the list holds live views rather than
        // every view ever tracked.
        for (Iterator<WeakReference<WebView>> it = webViews.iterator(); it.hasNext();) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        // There is no duplicate check, so a view tracked twice is listed twice and
        // getTrackedWebViews returns it twice.
        webViews.add(new WeakReference<WebView>(webView));
        try {
            MaaS360SDK.getEnterpriseGatewayService().attachWebView(webView);
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logDebug(LOG_TAG, "Enterprise gateway not attached: " + e.getMessage());
        }
    }

    /**
     * Builds a fresh list of strong references that callers can iterate without holding the lock;
     * cleared entries are skipped here but not removed.
     */
    public synchronized List<WebView> getTrackedWebViews() {
        List<WebView> result = new ArrayList<WebView>();
        for (WeakReference<WebView> ref : webViews) {
            WebView view = ref.get();
            if (view != null) {
                result.add(view);
            }
        }
        return result;
    }
}
