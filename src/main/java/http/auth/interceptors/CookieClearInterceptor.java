package http.auth.interceptors;

import app.log.AppLogger;
import app.net.AuthenticationPrefs;
import app.net.SettingsHttpClient;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.protocol.HttpContext;

public class CookieClearInterceptor extends AbstractInterceptor {

    public CookieClearInterceptor(
            SettingsHttpClient client) {
        super(client);
    }

    public void process(HttpResponse response, final HttpContext context) throws
            HttpException, IOException {

        //don't do anything if our custom flag is set to say to stop processing
        if (context.getAttribute("stopProcessingAttrib") != null) {
            return;
        }

        AppLogger.traceEntry();

        int statusCode = response.getStatusLine().getStatusCode();
        // A 407 counts here only when it has no Proxy-Authenticate header, so a real proxy
        // challenge is left alone. Such a 407 is rewritten to 401, and later interceptors see the
        // 401.
        if (statusCode == HttpStatus.SC_UNAUTHORIZED || (statusCode
                == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED && !response.containsHeader(
                "Proxy-Authenticate"))) {
            if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                AppLogger.fine(
                        "converting HTTP 407 into 401 to treat it the same");
                response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
            }
            //whether the auth used the cookie, and how it affects the decision to discard the cookie
            Boolean isCookieUsed = (Boolean) context.getAttribute(
                    "AuthCookieSet");

            // if it is an auth challenge, and the auth cookie was used, then
            // it means the auth cookie was invalid, and so the interceptor
            // is required to discard the cookie, so don't change the
            // authentication mode
            if (isCookieUsed != null && isCookieUsed && response.
                    containsHeader("WWW-Authenticate")) {
                AppLogger.fine(
                        "processing auth challenge, since auth cookie was used");
            } else {
                // Lockout mode 1 is set unless the cookie was sent and the server answered with a
                // WWW-Authenticate challenge.
                AppLogger.fine(
                        "turning on the Authentication Lockout flag since this is not an auth challenge");
                AuthenticationPrefs.setAuthenticationMode(getClient().getPrefs(), 1);
            }
        }

        // This uses the status read before the rewrite, so every 407 also lands here. Every status
        // except 200, 206 and 302 clears the whole cookie store.
        if (statusCode != HttpStatus.SC_OK && statusCode
                != HttpStatus.SC_PARTIAL_CONTENT
                && statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
            //remove cookies
            CookieStore newClientCookies = getClient().getCookieStore();
            if (newClientCookies != null) {
                AppLogger.fine("Clearing cookies");
                newClientCookies.clear();
            }
        }

        AppLogger.traceExit();

    }
}
