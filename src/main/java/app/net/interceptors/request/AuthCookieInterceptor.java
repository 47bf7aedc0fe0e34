/*
 * Runs before each request. It records in the context whether a Cookie header is present. When the
 * target has no auth scheme yet and the credentials provider holds credentials for the target's
 * host and port, it sets Basic with those credentials, so they go out without a 401 round trip.
 */
package app.net.interceptors.request;

import app.net.SettingsHttpClient;

import java.io.IOException;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.ExecutionContext;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/** Sends the credentials of the context with the request without waiting for a challenge (Basic), and notes in the context whether sign-in cookies went with it (AuthCookieSet). */
public class AuthCookieInterceptor implements HttpRequestInterceptor {

    public SettingsHttpClient client;

    public AuthCookieInterceptor(SettingsHttpClient client) {
        this.client = client;
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // Stored as a Boolean.
        context.setAttribute("AuthCookieSet", request.containsHeader("Cookie"));
        AuthState state = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
        CredentialsProvider provider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
        HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        // A scheme already chosen, e.g. by an earlier challenge, is left alone.
        if (state != null && state.getAuthScheme() == null && provider != null && host != null) {
            Credentials creds = provider.getCredentials(new AuthScope(host.getHostName(), host.getPort()));
            if (creds != null) {
                state.setAuthScheme(new BasicScheme());
                state.setCredentials(creds);
            }
        }
    }
}
