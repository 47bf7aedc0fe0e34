/*
 * Counts, in the request's context, each request sent while the target auth scheme is NTLM. The
 * count grows for as long as the same context is reused.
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

/** Counts the NTLM handshake steps of a request in its context (AuthNtlmStep), for the lockout check. */
public class AuthRequestInterceptor implements HttpRequestInterceptor {

    public SettingsHttpClient client;

    public AuthRequestInterceptor(SettingsHttpClient client) {
        this.client = client;
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        AuthState state = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
        if (state != null && state.getAuthScheme() != null && "ntlm".equalsIgnoreCase(state.getAuthScheme().getSchemeName())) {
            Integer step = (Integer) context.getAttribute("AuthNtlmStep");
            // The first counted request stores 1, the next 2, and so on.
            context.setAttribute("AuthNtlmStep", step == null ? 1 : step + 1);
        }
    }
}
