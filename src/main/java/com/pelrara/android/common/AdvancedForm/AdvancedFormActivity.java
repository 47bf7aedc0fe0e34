package com.pelrara.android.common.AdvancedForm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.common.webview.PageFinishedListener;
import app.common.webview.PageFinishedWebViewClient;
import app.log.AppLogger;

import com.pelrara.android.common.authentication.R;

import java.util.ArrayList;

/**
 * Support activity for web login forms that deal with advanced things like 
 * password change forms.
 * 
 */
public class AdvancedFormActivity extends AppCompatActivity implements PageFinishedListener
{
    public WebView webView;
    public PageFinishedWebViewClient webViewClient;
    
    public String[] requiredCookies;
    public String targetUrl;
    public android.os.Bundle passthroughValues;
	
    /**
     * cookieNames and cookieValues are parallel lists: index i of one matches index i of the
     * other. Both are rebuilt on every page load.
     */
    public ArrayList <String> cookieNames = new ArrayList <String> ();
    public ArrayList <String> cookieValues = new ArrayList <String> ();
    
    /**
     * The key for a String[] extra which holds an array of 
     * cookie names which are needed to determine a successfuly 
     * login (redirect).
     */
    public static final String REQUIRED_COOKIES = "AdvancedFormActivity.REQUIRED_COOKIES";
    
    /**
     * The key for a String extra specifying the targeted URL 
     * of the form to load.
     */
    public static final String TARGET_URL = "AdvancedFormActivity.TARGET_URL";

    /**
     * The key for a String[] extra specifying the cookie names, which set 
     * in the login process as a result of success.
     */
    public static final String COOKIE_NAMES = "AdvancedFormActivity.COOKIE_NAMES";

    /**
     * The key for a String[] extra specifying the cookie values that were 
     * output for the cookie names, specified by COOKIE_NAMES
     */
    public static final String COOKIES_VALUES = "AdvancedFormActivity.COOKIES_VALUES";

    /**
     * The key for an optional Bundle extra specifying a bundle of values to 
     * pass to the result handler  
     */
    public static final String PASSTHROUGH_VALUES = "AdvancedFormActivity.PASSTHROUGH_VALUES";

    /**
     * Returns the resource id of the layout to use for this activity. The layout must contain a 
     * WebView object with an ID of @+id/AdvancedFormWebView
     * @return resource id of the layout to use
     */
    public int getLayoutId()
    {
        return R.layout.advanced_form_activity;
    }
    
    /**
     * An empty required array returns true, so the first page that finishes loading ends the
     * activity.
     */
    public final boolean hasAllRequiredCookies()
    {
    	for(String cookie : requiredCookies)
    		if(! hasCookie(cookie))
    			return false;
    	return true;
    }

    /**
     * Runs once, from onCreate: it installs the client and loads targetUrl.
     */
    public final void setupWebView()
    {
        webViewClient = createWebViewClient();
        webViewClient.setListener(this);

        webView.setWebViewClient(webViewClient);
        webView.loadUrl(targetUrl);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Subclasses may override to supply their own WebViewClient instance
     * Default returns a normal PageFinishedWebViewClient
     * @return The WebViewClient to use
     */
    public PageFinishedWebViewClient createWebViewClient()
    {
    	return new PageFinishedWebViewClient();
    }
    
    public final void readIntentExtras()
    {
    	Intent intent = getIntent();
        readTargetUrl(intent);
    	readRequiredCookies(intent);
    	readPassthroughValues(intent);
    }
    
    public final void initViews()
    {
        setContentView(getLayoutId());
        webView = (WebView)findViewById(R.id.AdvancedFormWebView);
        if (webView == null)
        {
            finishWithError("Unable to find WebView");
        }
        setupCancelButton();
    }
    
    /**
     * Hooks up the Cancel button, if the layout has one
     */
    public void setupCancelButton()
    {
    	Button cancelButton = (Button)findViewById(R.id.cancelButton);
        if (cancelButton != null)
        {
        	cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithError("User tapped cancel");
				}
			});
        }
    }
	
    @Override
    public void onPageLoaded(String url)
    {
        CookieManager cookieManager = CookieManager.getInstance();
        // Holds the cookies for this URL as one "name=value; name=value" string, or null when
        // there are none.
        String cookies = cookieManager.getCookie(url);
        parseCookies(cookies);
        if (hasAllRequiredCookies())
        {
            returnCookies();
        }
    }
	
    /**
     * Parses a cookie string received from the CookieManager and fills the cookieNames and cookieValues lists.
     * Subsequent calls to hasCookie() will use these values
     * @param cookies The string to parse
     */
	public void parseCookies(String cookies)
	{
		cookieNames.clear();
		cookieValues.clear();
		if (TextUtils.isEmpty(cookies))
		{
            AppLogger.fine("No cookies found");
		}
		else
		{
		    // For example, "a=1; b=x=y; junk" gives names [a, b] and values [1, x=y]. The limit of
		    // 2 keeps any later '=' inside the value, and entries without '=' are only logged.
		    String[] nameValuePairs = cookies.split(";");
		    for (String nameValuePair : nameValuePairs)
		    {
			    String[] nameValue = nameValuePair.split("=", 2);
			    if (nameValue.length == 2)
			    {
		            String name = nameValue[0].trim();
		            String value = nameValue[1].trim();
		            cookieNames.add(name);
		            cookieValues.add(value);
			    }
			    else
			    {
                    AppLogger.fine("Got a badly formatted cookie %s", nameValuePair);
			    }
		    }
		}
	}
    
	/**
	 * Checks the intent passed into this Activity to emit passthrough values to pass to the 
	 * launching Activity 
	 * @param intent The Intent to read from
	 */
	public final void readPassthroughValues(Intent intent)
	{
		// May be null. returnCookies then leaves the extra out.
		passthroughValues = intent.getBundleExtra(PASSTHROUGH_VALUES);
	}

	public final void readRequiredCookies(Intent intent)
	{
		requiredCookies = intent.getStringArrayExtra(REQUIRED_COOKIES);
    	if (requiredCookies == null)
    	{
    		finishWithError("REQUIRED_COOKIES String array extra not set");
    	}
   }
     
	/**
	 * Checks the intent passed into this Activity for its Target URL
	 * @param intent The Intent to read from
	 */
    public final void readTargetUrl(Intent intent)
    {
		targetUrl = intent.getStringExtra(TARGET_URL);
    	if (TextUtils.isEmpty(targetUrl))
    	{
    		finishWithError("TARGET_URL String extra not set");
    	}
    }
    
    /**
     * If web view contains a history, go back the history, otherwise finishes with error
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // Back walks the page history first. Only from the first page does it cancel the form.
        if(webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            //
            // cancel the form if a back press navigates out of the web view
            //
            finishWithError("User backed out of the WebView");
        }
    }

   /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
   public void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);
       // Views are set up before the extras are read, so the layout exists even when a missing
       // extra finishes the activity.
       initViews();
       readIntentExtras();
       // Loaded once here, so returning to the activity does not reload the sign-in page.
       // A missing extra or view has finished the activity, and then no page is loaded.
       if (!isFinishing())
           setupWebView();
   }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }	

   public final void returnCookies() 
   {
        AppLogger.fine("Found the required cookies");
        final Intent data = new Intent();
        // toArray keeps list order, so COOKIE_NAMES[i] pairs with COOKIES_VALUES[i]. Every cookie
        // on the page is returned, not only the required ones.
        data.putExtra(COOKIE_NAMES, cookieNames.toArray(new String[0]));
        data.putExtra(COOKIES_VALUES, cookieValues.toArray(new String[0]));
        if (passthroughValues != null)
        {
        	data.putExtra(PASSTHROUGH_VALUES, passthroughValues);
        }
        setResult(RESULT_OK, data);
        finish();
    }
    
    public final void finishWithError(String error)
    {
        AppLogger.fine(error);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Checks to see if a cookie exists in the list previously populated via parseCookies
     * @param cookieToFind The name of the cookie to find
     * @return true if the cookie is present
     */
	public boolean hasCookie(String cookieToFind)
	{
		for(String cookieName : cookieNames)
		{
			// Names must match exactly, including case. A duplicate name is found on its first
			// occurrence.
			if (cookieToFind.equals(cookieName))
			{
				return true;
			}
		}
		return false;
	}

}
