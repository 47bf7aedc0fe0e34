/*
 * Response interceptor that detects an HTML login form in a GET response and posts the stored
 * credentials to it on the same client and context. When the post's status isn't 401, it swaps the
 * original response for the post's outcome. A chain of checks decides whether to look for a form
 * at all; FormParser then reads the form, and the target URL is resolved. The post runs with the
 * stop-processing attribute set, so interceptors that check it, this one included, skip the nested
 * response. The outcome goes into context attributes and auth type bits, and state listeners hear
 * it on a background thread.
 */
package http.auth.interceptors;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.RequestLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import app.common.AppUtils;
import app.common.AuthSettings;
import app.log.AppLogger;
import app.net.AuthenticationPrefs;
import app.net.FormParser;
import app.net.SettingsHttpClient;

public class FormAuthInterceptor extends AbstractInterceptor {
	public FormAuthInterceptor(SettingsHttpClient client) {
		super(client);
	}

	@SuppressWarnings("nls")
	public void process(HttpResponse response, final HttpContext ctx) throws HttpException, IOException {

		if (ctx.getAttribute("stopProcessingAttrib") != null){
			return;
		}
		
		AppLogger.traceEntry();
		int statusCode = response.getStatusLine().getStatusCode();

		// Only 200 and 401 responses can carry a login page here; a 302 or 500, for example,
		// returns at once.
		if (statusCode != 200 && statusCode != 401) {
			AppLogger.traceExit("Incorrect status code"); //$NON-NLS-1$
			return;
		}

		SettingsHttpClient client = getClient();
		AuthSettings settings = AuthSettings.getInstance(client.getContext());
		if (settings.getUsernameFields() == null || settings.getPasswordFields() == null
				|| settings.getAuthFormUrls() == null) {
			AppLogger.traceExit("No form auth details"); //$NON-NLS-1$
			return;
		}

		SharedPreferences prefs = client.getPrefs();
		// The value stored under the user_id key is required and is later sent as the username
		// field's value; the password field takes client.getPassword().
		String password = prefs.getString("com.pelrara.android.common.HttpClient.user_id", null);
		if (TextUtils.isEmpty(password)) {
			AppLogger.traceExit("Empty password"); //$NON-NLS-1$
			return;
		}

		String requestUrl = AppUtils.getRequestUrl(ctx, false);
		Uri reqUri = Uri.parse(requestUrl);
		HttpRequest origReq = (HttpRequest) ctx.getAttribute("http.request");
		RequestLine reqLine = origReq.getRequestLine();
		// Only GET requests get a form login, so the response to a POST or PUT is left untouched.
		if (reqLine.getMethod().compareTo("GET") != 0) {
			AppLogger.traceExit("Method wasn't a GET"); //$NON-NLS-1$
			return;
		}

		// Any configured trigger first sets doAuth: a marker header, auth type 0, the Tam flag or
		// a URL path suffix. A hostname mismatch or a non-HTML body can then veto it.
		boolean doAuth = false;
		if (settings.getAuthFormHeaders() != null) {
			String[] headers = settings.getAuthFormHeaders();
			for (String s : headers) {
				if (response.getFirstHeader(s) != null) {
					doAuth = true;
					break;
				}
			}
		}

		// We'll do it either way...
		if (settings.getAuthType() == 0) {
			doAuth = true;
		}

		if (settings.isAuthFormTam()) {
			doAuth = true;
		}

		if (!doAuth) {
			for (String destUrl : settings.getAuthFormUrls()) {
				if (reqUri.getPath().endsWith(destUrl)) {
					doAuth = true;
					break;
				}
			}
		}

		if (settings.getAuthFormHostname() != null) {
			// A configured form hostname limits form login to that host, compared ignoring case;
			// any other host cancels it even when a trigger matched.
			if (reqUri.getHost().compareToIgnoreCase(settings.getAuthFormHostname()) != 0) {
				doAuth = false;
			}
		}

		HttpEntity entity = response.getEntity();
		// A missing content type keeps doAuth as it is; only a declared type without text/html,
		// such as application/json, cancels it.
		Header hdr = (entity == null ? null : entity.getContentType());
		String contentType = (hdr != null ? hdr.getValue() : null);
		// If we have a header and it isn't HTML, then carry on...
		if (entity == null || (contentType != null && !contentType.contains("text/html"))) {
			doAuth = false;
		}

		if (!doAuth) {
			AppLogger.traceExit("Not checking for an authentication form"); //$NON-NLS-1$
			return;
		}

		AppLogger.fine("Checking for a login form at url %s", requestUrl); //$NON-NLS-1$
		try {
			// Buffering lets the parser read the body while the caller can still read it later
			// from the entity set on the response.
			if (!(entity instanceof BufferedHttpEntity)) {
				entity = new BufferedHttpEntity(entity);
				response.setEntity(entity);
			}
			final FormParser fp = FormParser.parse(entity.getContent(), settings.getAuthFormName(), settings.getUsernameFields(),
					settings.getPasswordFields());
			if (fp != null) {
				AppLogger.fine("Parsed auth form details follow"); //$NON-NLS-1$

				fp.analyze();
			}

			// Both a username field and a password field must be present, otherwise the page is
			// not treated as a login form.
			if (fp == null || !fp.hasField(settings.getUsernameFields()) || !fp.hasField(settings.getPasswordFields())) {
				AppLogger.traceExit("User name or password field is null, giving up"); //$NON-NLS-1$
				return;
			}

			String url = AppUtils.getRequestUrl(ctx, true);
			// The full request URL is stored as the auth URL, which the redirect interceptor later
			// uses to rebuild a login redirect.
			settings.setAuthUrl(url);

			String action = fp.getFormAttribute("action"); //$NON-NLS-1$
			String altUrl = null;

			if (settings.getAlternativeAuthUrl() != null) {
				if (client.getHeaderProvider() == null) {
					altUrl = settings.getAlternativeAuthUrl();
				} else {
					altUrl = client.getHeaderProvider().processUrl(settings.getAlternativeAuthUrl(), ctx);
				}
			}

			if ((action != null) && (altUrl == null)) {
				if (action.startsWith("/")) {
					// A server relative action
					requestUrl = reqUri.getScheme() + "://" + reqUri.getAuthority() + action;
				} else {
					// Otherwise it is relative to the request's directory
					requestUrl = requestUrl.substring(0, requestUrl.lastIndexOf('/')) + '/' + action;
				}
			} else if (action != null || altUrl != null) {
				requestUrl = altUrl;
			}

			// Something like /./ needs to be changed
			URI uri = new URI(requestUrl);
			requestUrl = uri.normalize().toString();
			AppLogger.fine("Final form-based auth post URL: %s", requestUrl); //$NON-NLS-1$

			// Now construct a post with the username & password form fields
			HttpPost post = new HttpPost(requestUrl);

			// With an alternative auth URL the post is sent without a form body.
			if (settings.getAlternativeAuthUrl() == null) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(fp.findField(settings.getUsernameFields()), password));
				params.add(new BasicNameValuePair(fp.findField(settings.getPasswordFields()), client.getPassword()));

				// Hidden inputs are copied with their form values, so tokens the server put in the
				// form go back with the credentials.
				for (Map<String, String> field : fp.fields) {
					String type = fp.getFieldValue(field, "type"); //$NON-NLS-1$
					
					if ("hidden".equalsIgnoreCase(type)) {
						String name = fp.getFieldValue(field, "name"); //$NON-NLS-1$
						String value = fp.getFieldValue(field, "value"); //$NON-NLS-1$
						AppLogger.fine("Form-based auth field[%s]: %s", name, value); //$NON-NLS-1$
						params.add(new BasicNameValuePair(name, value));
					}
				}

				post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			}

			ctx.setAttribute("authSuccessful", false);
			// Set before executing, so interceptors that check this attribute skip the nested
			// post's response instead of recursing into form login.
			ctx.setAttribute("stopProcessingAttrib", "stopProcessingAttrib");

			HttpResponse postResponse;

			ctx.setAttribute("authAttempted", false);
			
			// The original body is consumed before the same client runs the nested request.
			entity.consumeContent();
			
			ctx.setAttribute("authAttempted", true);
			postResponse = ((DefaultHttpClient) client).execute(post, ctx);
			ctx.removeAttribute("stopProcessingAttrib");
			
			AppLogger.fine("Status from post: %s", postResponse.getStatusLine().toString()); //$NON-NLS-1$
			int status = postResponse.getStatusLine().getStatusCode();
			// A 412 carries an error text on its first line. The part after the first colon and
			// one more character is kept, so Error: Bad login becomes Bad login, and it is stored
			// as authErrorMessage.
			if (status == 412) {
				InputStream ss = postResponse.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(ss));
				String errorMsg;
				try {
					errorMsg = reader.readLine();
				} finally {
					reader.close();
				}
				int stringBeforeColon = errorMsg == null ? -1 : errorMsg.indexOf(":");
				if(stringBeforeColon !=-1){
					errorMsg = errorMsg.substring(stringBeforeColon+2);
				}				
				AppLogger.fine("Status code %d received. Error Message is %s", status,errorMsg); //$NON-NLS-1$
				ctx.setAttribute("authErrorMessage", errorMsg);				
			} else if (status != 401) {
				// Any status besides 412 and 401 is first counted as success; the checks below may
				// set authSuccessful back to false.
				AppLogger.fine("form-based authentication appears to be successful"); //$NON-NLS-1$
				ctx.setAttribute("authSuccessful", true);
				entity = postResponse.getEntity();
				if (entity != null && !(entity instanceof BufferedHttpEntity)) {
					entity = new BufferedHttpEntity(entity);
				}
				// The caller receives the post's headers, buffered body and status in place of the
				// original login page response.
				response.setHeaders(postResponse.getAllHeaders());
				response.setEntity(entity);
				response.setStatusLine(postResponse.getStatusLine());
				
				int authType = settings.getAuthType();
				
				// The form's action picks the bit ORed in: pkmslogin.form adds 4 and sets the Tam
				// flag, no action adds 8, and any other action adds 1. Type 0 with action
				// login.do, for example, becomes 1.
				action = fp.getFormAttribute("action");

				// Bits: 1 = Connections form, 4 = TAM, 8 = Siteminder
				if (action != null && action.contains("pkmslogin.form")) {
					AppLogger.fine("authType |= AUTH_TYPE_TAM");
					authType |= 4;
					settings.setAuthFormTam(true);
				} else if (action == null) {
					AppLogger.fine("authType |= AUTH_TYPE_SITEMINDER");
					authType |= 8;
				} else {
					// An action is available, so this is a Connections based site
					AppLogger.fine("authType |= AUTH_TYPE_CONNECTIONS_FORM");
					authType |= 1;
				}

				settings.setAuthType(authType);

				// With bit 8 or 4 set, a returned page that still parses as a login form means the
				// credentials were rejected.
				if ((authType & 8) == 8
						|| (authType & 4) == 4) {
					// We need to parse for a form auth page
					if (entity != null) {
						FormParser fp2 = FormParser.parse(entity.getContent(), settings
								.getAuthFormName(), settings.getUsernameFields(), settings
								.getPasswordFields());
						if (fp2 != null && fp2.hasField(settings.getUsernameFields())
								&& fp2.hasField(settings.getPasswordFields())) {
							// There's effectively a login form on this page
							// so...
							AppLogger
									.fine("Still appear to have an auth form, auth must have been unsuccessful"); //$NON-NLS-1$
							ctx.setAttribute("authSuccessful", false);
						}
					}
				} else if ((authType & 1) == 1) {
					// if redirect headers exist(302) and URL points to known
					// authentication error page, then auth was unsuccessful
					String finalUrl = AppUtils.getRequestUrl(ctx, false);
					// With bit 1, a 302 Location replaces the request URL as the final URL. It is
					// matched case-insensitively against each configured error URL, and the first
					// match marks failure and sets authentication mode 1.
					if (status == 302) {
						Header redirect = postResponse.getFirstHeader("Location");
						if (redirect != null) {
							finalUrl = redirect.getValue();
						}
					}
					for (String errorUrl : settings.getErrorUrls()) {
						if (finalUrl.toLowerCase(Locale.ENGLISH)
								.contains(errorUrl.toLowerCase(Locale.ENGLISH))) {
							AppLogger.fine("Final URL is %s", finalUrl);
							AppLogger.fine("\t it points to an error page, auth must have been unsuccessful");
							AuthenticationPrefs.setAuthenticationMode(prefs,	1);
							ctx.setAttribute("authSuccessful", false);
							break;
						}
					}
				}
			}
			// Notify any listeners of the authentication outcome
			if (client.getStateListeners().size() > 0) {
				// The outcome is captured before the thread starts. Each listener's exceptions are
				// swallowed, so one failing listener does not stop the rest.
				final boolean authSuccessful = (Boolean) ctx.getAttribute("authSuccessful");
				Thread listen = new Thread(new Runnable() {
					public void run() {
						for (SettingsHttpClient.StateListener listener : getClient().getStateListeners()) {
							try {
								listener.onStateChanged(authSuccessful);
							} catch (Exception ex) {
							}
						}
					}
				});

				listen.start();
			}

		} catch (ClientProtocolException e) {
			// Protocol and I/O failures surface as unchecked exceptions; a malformed post URL is
			// only printed, and no post is sent.
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		AppLogger.traceExit();
	}
	
}
