package app.net.interceptors.request;

import app.log.AppLogger;
import app.net.SettingsHttpClient;

import java.io.IOException;
import app.net.AuthenticationPrefs;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/** Drops the cookies of the client's store when form sign-in is locked out, so no stale sign-in cookie is sent. */
public class CookieInterceptor implements HttpRequestInterceptor {

    public SettingsHttpClient client;

    public CookieInterceptor(SettingsHttpClient client) {
        this.client = client;
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        if (AuthenticationPrefs.getAuthenticationMode(client.getPrefs()) == 1 && client.getCookieStore() != null) {
            AppLogger.fine("authentication locked out, not sending cookies");
            request.removeHeaders("Cookie");
        }
    }
}
