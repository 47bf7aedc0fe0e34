/*
 * Sets authentication mode 1, which the log calls the lockout flag, when a 401, or a 407 without a
 * Proxy-Authenticate header, arrives while the client has no password. Such a 407 is rewritten to
 * 401 even when a password is present. Responses whose context carries stopProcessingAttrib are
 * skipped, and a 407 that includes the header is left as a proxy challenge.
 */
package http.auth.interceptors;

import android.text.TextUtils;

import app.log.AppLogger;
import app.net.AuthenticationPrefs;
import app.net.SettingsHttpClient;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

public class EmptyPasswordInterceptor extends AbstractInterceptor {

    public EmptyPasswordInterceptor(SettingsHttpClient client) {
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

        if (statusCode == HttpStatus.SC_UNAUTHORIZED || (statusCode
                == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED && !response.containsHeader(
                "Proxy-Authenticate"))) {
            if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                AppLogger.fine(
                        "converting HTTP 407 into 401 to treat it the same");
                response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
            }

            // TextUtils.isEmpty treats both null and an empty string as no password, so either one
            // sets the mode.
            if (TextUtils.isEmpty(getClient().getPassword())) {
                AppLogger.fine(
                        "turning on the Authentication Lockout flag since no password is set");
                AuthenticationPrefs.setAuthenticationMode(getClient().getPrefs(), 1);
            }

        }
        AppLogger.traceExit();
    }
}
