/*
 * Response interceptor that turns a response into a redirect to the stored auth URL when a
 * set-cookie header carries a logged-off SMSESSION value. The auth URL's query is rebuilt so its
 * TARGET parameter points back at the current request URL. The response then becomes a 302 with
 * that Location, and the stop-processing attribute is set so later interceptors that check it skip
 * the response.
 */
package http.auth.interceptors;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HttpContext;

import app.common.AppUtils;
import app.common.AuthSettings;
import app.log.AppLogger;
import app.net.SettingsHttpClient;

public class SiteminderRedirectInterceptor extends AbstractInterceptor {
	public SiteminderRedirectInterceptor(SettingsHttpClient client) {
		super(client);
	}

	@SuppressWarnings("nls")
	public void process(HttpResponse response, HttpContext ctx) throws HttpException, IOException {
		
		if (ctx.getAttribute("stopProcessingAttrib") != null){
			return;
		}
		
		AppLogger.traceEntry();
		Header header = response.getFirstHeader("set-cookie");
		
		if (header == null) {
			AppLogger.traceExit();
			return;
		}

		boolean checkRedirect = false;
		
		Header[] hdrs = response.getHeaders("set-cookie");
		for(Header h : hdrs) {
			String value = h.getValue().toUpperCase(Locale.ENGLISH);
			// Values are upper-cased first, so the check ignores case; SMSESSION and LOGGEDOFF
			// must both appear in the same header.
			if(value.contains("SMSESSION") && value.contains("LOGGEDOFF")) {
				checkRedirect = true;
				break;
			}
		}

		if (!checkRedirect) {
			AppLogger.traceExit();
			return;
		}

		AuthSettings s = AuthSettings.getInstance(getClient().getContext());
		String authUrl = s.getAuthUrl();
		if (authUrl == null) {
			AppLogger.traceExit();
			return;
		}

		AppLogger.fine("Detected logged off Siteminder session cookie, authentication URL is %s", authUrl);
		Uri uri = Uri.parse(authUrl);
		String frag = uri.getFragment();
		String fragmentlessUrl = authUrl;

		if (!TextUtils.isEmpty(frag)) {
			fragmentlessUrl = fragmentlessUrl.replace("#" + frag, "");
		}
		
		String query = uri.getEncodedQuery();
		if (!TextUtils.isEmpty(query)) {
			fragmentlessUrl = fragmentlessUrl.replace(query, "");
		}
				
		AppLogger.fine("Starting to rebuild TARGET query param with url %s", fragmentlessUrl);
		
		StringBuilder buf = new StringBuilder(fragmentlessUrl);

		try {
			URI source = new URI(authUrl);
			List<NameValuePair> parms = URLEncodedUtils.parse(source, "UTF-8");
			// Parameters keep their order and are joined with &. Non-TARGET ones are re-encoded in
			// UTF-8, and an empty value still yields name=.
			for (Iterator<NameValuePair> iter = parms.iterator(); iter.hasNext();) {
				NameValuePair parm = iter.next();
				if (parm.getName().equalsIgnoreCase("TARGET")) {
					buf.append("TARGET");
					buf.append("=");

					// Append $SM$, the upper-case request scheme and the
					// URL encoded rest of the request URL
					String scheme = AppUtils.getRequestScheme(ctx).toUpperCase(Locale.ENGLISH);
					buf.append("$SM$");
					buf.append(scheme);
					
					String reqUrl = AppUtils.getRequestUrl(ctx, true);
					AppLogger.finer("Original request URL: %s", reqUrl);
					// Removes the first http or https, normally the scheme, since the upper-cased
					// scheme was already appended.
					reqUrl = reqUrl.replaceFirst("http(s)?", "");
					AppLogger.finer("reqUrl after replaceFirst(\"http(s)?\"): %s", reqUrl);
					reqUrl = URLEncoder.encode(reqUrl, "UTF-8");
					AppLogger.finer("encoded reqUrl: %s", reqUrl);
					
					buf.append(reqUrl);
				} else {
					buf.append(URLEncoder.encode(parm.getName(), "UTF-8"));
					buf.append("=");
					if (!TextUtils.isEmpty(parm.getValue())) {
						buf.append(URLEncoder.encode(parm.getValue(), "UTF-8"));
					}
				}

				if (iter.hasNext()) {
					buf.append("&");
				}
			}
		} catch (URISyntaxException e) {
			// A malformed auth URL leaves the response unchanged.
			e.printStackTrace();
			AppLogger.traceExit();
			return;
		}

		AppLogger.fine("Redirecting user to %s", buf.toString());

		// Status, Location and the stop-processing attribute are set together, so the caller sees
		// a plain redirect to the login page.
		response.setStatusCode(302);
		response.removeHeaders("Location");
		response.addHeader("Location", buf.toString());
		
		ctx.setAttribute("stopProcessingAttrib", "stopProcessingAttrib");
		AppLogger.traceExit();
	}
}
