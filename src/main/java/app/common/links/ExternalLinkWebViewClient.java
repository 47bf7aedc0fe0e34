/*
 * Sends links with any scheme other than http or https to whichever installed app handles them
 * through ACTION_VIEW, and keeps the WebView on its current page. Links with http or https schemes
 * are left to the default WebViewClient handling.
 */
package app.common.links;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExternalLinkWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            Context context = view.getContext();
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this scheme; leave the page as it is.
            }
            // Returning true tells the WebView the URL was handled, so it isn't loaded here, even
            // when no app could open it.
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
