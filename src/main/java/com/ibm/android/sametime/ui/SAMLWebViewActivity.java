package com.ibm.android.sametime.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ibm.android.sametime.R;

import org.json.JSONObject;

import app.log.AppLogger;

/**
 * Loads the identity provider page in a WebView and returns the page markup that carries the
 * SAMLResponse as the activity result.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SAMLWebViewActivity extends AppCompatActivity {

	/** The extras bundle key whose String value gives the target IDPURL. (*) */
	public static final String TARGET_URL = "SAMLWebViewActivity.TARGET_URL";
	
	/** The extras bundle key whose String value gives the suggested username. */
	public static final String USERNAME = "SAMLWebViewActivity.USERNME";
	
	/** The result extra key given the String from the SAMLResponse field. */
	public static final String SAML_RESPONSE = "SAMLWebViewActivity.SAML_RESPONSE";

	/** ExtId to pre-populate the web view. */
	public String username;
	/** Target idpURL to load into web view. */
	public String targetUrl;

	/** Web view for showing the rendered login pages. */
	public WebView webView;

	/** Indeterminate progress dialog shown at start of login render */
	public ProgressDialog progressDialog;
	
	/** Set to true after SAMLResponse submitted to avoid multiple submissions. */
	public boolean samlSubmitted = false;

	/**
	 * Bridge to allow JavaScript code in the web pages to load back into here.
	 */
	public class HtmlBridge {
		/**
		 * Called from JavaScript on a WebView background thread, not on the UI thread.
		 */
		@JavascriptInterface
		public void showHTML(String html){ 
			// Only the first page whose markup contains "SAMLResponse" finishes the activity;
			// later pages are ignored because samlSubmitted stays true.
			if (html.contains("SAMLResponse")) {
				if (!samlSubmitted) {
				  samlSubmitted = !samlSubmitted;
				  finishWithResponse(html);
				}
			}
		}
	}

	/** Loaded extras and signalled this activity finished. */
	public final void finishWithResponse(String samlResponse) {
		AppLogger.fine("Found the required cookies");
		Intent intent = new Intent();
		// The whole captured markup is returned rather than only the field value, so the caller
		// has to extract the field.
		intent.putExtra(SAML_RESPONSE, samlResponse);
		setResult(RESULT_OK, intent);
		finish();
	}
	

	/** Could not load extras or signalled this activity finished. */
	public final void finishWithError(String message) {
		AppLogger.fine(message);
		setResult(RESULT_CANCELED);
		finish();
	}

	/** @return The ID of the layout to inflate. */
	public int getLayoutId() {
		return R.layout.samlwebview_main;
	}

	public final WebView getWebView() {
		return webView;
	}

	/**
	 * Initialize the webview. It will load the IDPURL web page, render it and
	 * then detect the SAMLResponse with a JavaScript bridge method.
	 */
	public final void setupWebView() {
		getWebView().getSettings().setJavaScriptEnabled(true);
		getWebView().setWebViewClient(new WebViewClient() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				view.loadUrl(request.getUrl().toString());				
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPageFinished(WebView view, String url) {				
				// After every page load, the rendered document is sent back through the HTMLOUT
				// bridge so that each page is checked for the response.
				view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+" + "document.getElementsByTagName('html')[0].innerHTML+'</head>');"); 
				
				// evaluateJavascript exists only from API 19, so older devices skip the username
				// prefill.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					view.evaluateJavascript(buildFillScript(username), null);
				}
				
				// The progress dialog is dismissed after the first finished page; later pages find
				// it already hidden.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});

		getWebView().getSettings().setJavaScriptEnabled(true);
		getWebView().getSettings().setDomStorageEnabled(true);
		// Allow JS code in webpage to load strings back into Java via fake
		// Javascript interface
		getWebView().addJavascriptInterface(new HtmlBridge(), "HTMLOUT");
		// Cookies are cleared before the first load so that a previous session's sign-in is not
		// reused.
		clearCookies(getApplicationContext());
		// Start loading the idpURL and auto-render the login page.
		getWebView().loadUrl(getTargetUrl());
	}

	public void clearCookies(Context context) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookies(null);
	}

	/**
	 * Initialize the UI objects. This should be the first thing onCreate does.
	 */
	public final void initViews() {
		setContentView(getLayoutId());
		webView = (WebView) findViewById(R.id.webview_saml);
		if (webView == null) {
			finishWithError("Unable to find WebView");
		}
		progressDialog = ProgressDialog.show(this, "", "Loading...");
	}

	/** Read the intent. Will finish with canceled if a (*) extra is bad or empty. */
	public final void readExtras(Intent intent) {
		targetUrl = intent.getStringExtra(SAMLWebViewActivity.TARGET_URL);
		if (TextUtils.isEmpty(targetUrl))
			finishWithError("TARGET_URL String extra not set");
		username = intent.getStringExtra(SAMLWebViewActivity.USERNAME);
	}

	public final void handleIntent(Intent intent) {
		readExtras(intent);
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first and cancels only from the first page.
		if (getWebView().canGoBack()) {
			getWebView().goBack();
		} else {
			finishWithError("User backed out of the WebView");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.launch_icon);
		}

		// initViews must run before setupWebView, which uses webView and progressDialog.
		initViews();
		handleIntent(getIntent());
		setupWebView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			finishWithError("User tapped back");
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	public String getTargetUrl() {
		return targetUrl;
	}
	
	/** The username is quoted as a JavaScript string literal so that it cannot break out of the script. */
	public String buildFillScript(String extId) {
		// JSONObject.quote escapes quotes and backslashes. For example, a"b becomes "a\"b", which
		// keeps the value inside the string literal.
		return "javascript:document.getElementById('i0116').value = " + JSONObject.quote(extId) + ";";
	}
}
