/*
 * Annotates pages inside a WebView when the shared preference keyed by this class name is true,
 * which is the default. A DelegatingWebViewClient is installed that forwards callbacks to whatever
 * client the app sets, and after each page finishes loading it calls
 * WebViewAnnotationProcessor.annotate. setWebViewClient is redirected so that an app client
 * becomes the delegate instead of replacing the wrapper. With the preference false, no wrapper
 * exists and clients pass straight through.
 */
package com.pelrara.android.common.livetext;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrara.android.common.LotusApplication;
import com.pelrara.android.common.ui.R;
import com.pelrara.android.common.widget.DeferrableTouchWebView;

public class AnnotatedWebView extends DeferrableTouchWebView {

    /**
     * Each overridden callback forwards to delegate with the same arguments and return value; only
     * onPageFinished adds work, annotating after the delegate has handled the event.
     */
    public class DelegatingWebViewClient extends WebViewClient {
        /**
         * Must be non-null while this client is installed, since every callback dereferences it;
         * setupAnnotation starts it as a plain WebViewClient and setWebViewClient swaps it.
         */
        public WebViewClient delegate;

        @Override
        public void doUpdateVisitedHistory(WebView view, String url,
                boolean isReload) {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                Message resend) {
            delegate.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            delegate.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            delegate.onPageFinished(view, url);
            // Runs after the delegate, so the app's own page-finished handling happens first.
            WebViewAnnotationProcessor.annotate(view);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            delegate.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            delegate.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg,
                Message continueMsg) {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            delegate.onUnhandledKeyEvent(view, event);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return delegate.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return delegate.shouldOverrideUrlLoading(view, url);
        }

    }

    /**
     * Null when annotation is disabled; setWebViewClient uses that to decide whether to wrap the
     * client.
     */
    public DelegatingWebViewClient delegateClient;

    public AnnotatedWebView(Context context) {
        super(context);
        setupAnnotation(context, null);
    }

    public AnnotatedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAnnotation(context, attrs);
    }

    public AnnotatedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupAnnotation(context, attrs);
    }

    /**
     * Called after the superclass constructor, so any setWebViewClient call made during that
     * constructor sees delegateClient null and passes through unwrapped.
     */
    public final void setupAnnotation(Context context, AttributeSet attrs) {
        String permission = null;
        if (attrs != null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                    R.styleable.AnnotatorView);
            permission = styledAttrs
                    .getString(R.styleable.AnnotatorView_android_permission);
            styledAttrs.recycle();
        }
        SharedPreferences prefs = LotusApplication
                .getSharedPreferences(context);
        if (prefs.getBoolean("AnnotatedWebView", true)) {
            delegateClient = new DelegatingWebViewClient();
            // A default client as delegate keeps forwarding working before the app supplies its
            // own client.
            delegateClient.delegate = new WebViewClient();
            super.setWebViewClient(delegateClient);
            WebViewAnnotationProcessor.init(this, permission);
        }
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        if (delegateClient != null) {
            delegateClient.delegate = client;
            // A null client replaces the delegating client directly.
            if (client == null) {
                // Passing null detaches the wrapper too, so page-finished annotation stops until a
                // non-null client is set, which reinstalls delegateClient.
                super.setWebViewClient(client);
            } else {
                super.setWebViewClient(delegateClient);
            }
        } else {
            super.setWebViewClient(client);
        }
    }
}
