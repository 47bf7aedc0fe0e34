package app.common.lib.core.web;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the OAuth sign-in: when the provider redirects with the result (a "code" or an
 * "access_token", in the query or the fragment, or an "error"), it hands the result to the activity
 * that shows the web view and finishes it. The result intent carries the redirect URL as its data and
 * the values as extras "code", "access_token", "state" and "error".
 */
public class USSOWebViewClient extends WebViewClient
{
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Uri uri = Uri.parse(url);
        Uri values = uri.getEncodedFragment() != null ? Uri.parse("?" + uri.getEncodedFragment()) : uri;
        String code = param(uri, values, "code");
        String token = param(uri, values, "access_token");
        String error = param(uri, values, "error");
        if (code == null && token == null && error == null) {
            return false;
        }
        Activity activity = activityOf(view.getContext());
        if (activity != null) {
            Intent result = new Intent().setData(uri);
            result.putExtra("code", code);
            result.putExtra("access_token", token);
            result.putExtra("state", param(uri, values, "state"));
            result.putExtra("error", error);
            activity.setResult(error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
            activity.finish();
        }
        return true;
    }

    private static String param(Uri uri, Uri fragment, String name)
    {
        String value = uri.isHierarchical() ? uri.getQueryParameter(name) : null;
        return value != null || !fragment.isHierarchical() ? value : fragment.getQueryParameter(name);
    }

    private static Activity activityOf(Context context)
    {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
