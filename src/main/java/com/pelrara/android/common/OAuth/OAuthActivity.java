/*
 * Shows a web page in a WebView and finishes as cancelled when the user backs out or taps cancel.
 * The page's URL comes from the launching intent's data. onCreate inflates the layout, reads that
 * URL, clears session cookies, then attaches the web view client and loads the page. Subclasses
 * can replace the layout, WebView id and client through the overridable getters.
 */
package com.pelrara.android.common.OAuth;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrara.android.common.authentication.R;

import app.log.AppLogger;
import app.common.lib.core.web.USSOWebViewClient;

public class OAuthActivity extends AppCompatActivity
{
	public WebView webView;
	public USSOWebViewClient webViewClient;

	public String targetUrl;

	public int getLayoutId()
	{
		return R.layout.advanced_form_activity;
	}

	public int getWebViewId()
	{
		return R.id.AdvancedFormWebView;
	}

	public final void readUrlFromIntent()
	{
		Intent intent = getIntent();

		if (intent != null && intent.getData() != null)
		{
			targetUrl = intent.getData().toString();
		}
	}

	public final void initWebView()
	{
		// With no intent data, or empty data, the activity is cancelled before a client is
		// created, so nothing is loaded.
		if (TextUtils.isEmpty(this.targetUrl)) {
			cancelAndFinish("Target url not set.");
			return;
		}

		webViewClient = createWebViewClient();

		webView.setWebViewClient(webViewClient);
		webView.loadUrl(targetUrl);
		webView.getSettings().setJavaScriptEnabled(true);
	}

	public USSOWebViewClient createWebViewClient() {
		return new USSOWebViewClient();
	}

	public final void initViews()
	{
		setContentView(getLayoutId());

		webView = (WebView) findViewById(getWebViewId());

		if (webView == null) {
			cancelAndFinish("Unable to find WebView");
		}

		setupCancelButton();
	}

	public void setupCancelButton()
	{
		Button cancelButton = (Button) findViewById(R.id.cancelButton);

		if (cancelButton != null)
		{
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelAndFinish("User tapped cancel");
				}
			});
		}
	}

	public final void cancelAndFinish(String message) {
		AppLogger.fine(message);

		// RESULT_CANCELED is the only result this class sets itself.
		setResult(RESULT_CANCELED);

		finish();
	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView's own history, and cancels only when there is no earlier
		// page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			cancelAndFinish("User backed out of the WebView");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initViews must run first, because initWebView uses webView, and the URL must be read
		// before initWebView checks targetUrl.
		initViews();
		readUrlFromIntent();

		// Clear session cookies before the first load so no earlier session carries over.
		CookieManager.getInstance().removeSessionCookie();
		initWebView();
	}

}
