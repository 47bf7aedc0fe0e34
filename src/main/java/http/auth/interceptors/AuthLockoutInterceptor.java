/*
 * Watches responses for authentication failures and sets authentication mode 1, which the log
 * calls the lockout flag, when credentials were already sent and still refused. A 401, or a 407
 * without a Proxy-Authenticate header, is first rewritten to 401. The auth type and NTLM step
 * recorded in the context decide whether the failure counts. Both 401 and 407 are then logged as
 * HTTP errors with the request URL.
 */
package http.auth.interceptors;

import com.pelrara.android.R;

import app.common.AppUtils;
import app.log.AppLogger;
import app.net.AuthenticationPrefs;
import app.net.SettingsHttpClient;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

public class AuthLockoutInterceptor extends AbstractInterceptor {

    public AuthLockoutInterceptor(SettingsHttpClient client) {
        super(client);
    }

    @Override
    public void process(HttpResponse response, final HttpContext context)
            throws HttpException,
            IOException {
        //don't do anything if our custom flag is set to say to stop processing
        if (context.getAttribute("stopProcessingAttrib") != null) {
            // RetryAuthInterceptor sets stopProcessingAttrib while it runs a request to an
            // alternative auth URL on the same context, so that inner response skips this logic.
            return;
        }

        AppLogger.traceEntry();

        int statusCode = response.getStatusLine().getStatusCode();

        // A 407 that carries Proxy-Authenticate is left alone as a proxy challenge; without that
        // header it joins the 401 path.
        if (statusCode == HttpStatus.SC_UNAUTHORIZED || (statusCode
                == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED && !response.containsHeader(
                "Proxy-Authenticate"))) {
            if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                AppLogger.fine(
                        "converting HTTP 407 into 401 to treat it the same");
                response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
            }

            // A null AuthTypeUsed leaves the mode unchanged, and only Basic and NTLM are checked.
            String oldAuthType = (String) context.
                    getAttribute("AuthTypeUsed");
            if (oldAuthType != null) {
                if (oldAuthType.compareTo("Basic") == 0) {
                    AppLogger.fine(
                            "Turning on Authentication Lockout flag since we received a 401 after submitting credentials once already");
                    AuthenticationPrefs.setAuthenticationMode(getClient().getPrefs(), 1);
                } else if (oldAuthType.compareTo("NTLM") == 0) {
                    Integer currentNtlmStep = (Integer) context.
                            getAttribute("AuthNtlmStep");
                    // NTLM failures count only past step 2: a 401 at step 3 sets the mode, while a
                    // 401 at step 1 or 2 does not.
                    if (currentNtlmStep != null && currentNtlmStep > 2) {
                        AppLogger.fine(
                                "Turning on Authentication Lockout flag since we received a 401 after performing NTLM authentication");
                        AuthenticationPrefs.setAuthenticationMode(getClient().getPrefs(), 1);
                    }
                }
            }
        }

        // This uses the statusCode read before the rewrite, so a converted 407 is still logged as
        // 407.
        if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode
                == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
            AppLogger.severeResource(R.string.http_error, statusCode, AppUtils.
                    getRequestUrl(context, true));
        }
        AppLogger.traceExit();
    }
}
