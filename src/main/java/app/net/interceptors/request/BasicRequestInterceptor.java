/*
 * Stores the scheme name of the target auth state in the context, reduced to "NTLM" or "Basic".
 */
package app.net.interceptors.request;

import app.net.SettingsHttpClient;

import java.io.IOException;
import org.apache.http.auth.AuthState;
import org.apache.http.client.protocol.ClientContext;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/** Records in the context which auth scheme the request is sent with (AuthTypeUsed), for the lockout check. */
public class BasicRequestInterceptor implements HttpRequestInterceptor {

    public SettingsHttpClient client;

    public BasicRequestInterceptor(SettingsHttpClient client) {
        this.client = client;
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        AuthState state = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
        if (state != null && state.getAuthScheme() != null) {
            // Any scheme other than NTLM, e.g. Digest, is recorded as "Basic". Requests with no
            // scheme leave the attribute as it was.
            context.setAttribute("AuthTypeUsed", state.getAuthScheme().getSchemeName().equalsIgnoreCase("ntlm") ? "NTLM" : "Basic");
        }
    }
}
