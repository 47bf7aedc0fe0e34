/*
 * Runs as a request interceptor of the HTTP client and only writes to the log, so the request is
 * passed on unchanged.
 */
package app.net.interceptors.request;

import app.log.AppLogger;
import app.net.SettingsHttpClient;

import java.io.IOException;
import org.apache.http.Header;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/** Logs the names of the cookies a request carries. */
public class CookieRequestInterceptor implements HttpRequestInterceptor {

    public SettingsHttpClient client;

    public CookieRequestInterceptor(SettingsHttpClient client) {
        this.client = client;
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // Each Cookie header gets its own log line; a request with no Cookie header logs nothing.
        for (Header h : request.getHeaders("Cookie")) {
            // The pattern cuts from each "=" up to the next ";", so "a=1; b=2" is logged as "a; b"
            // and no cookie value is written.
            AppLogger.fine("sending cookies %s", h.getValue().replaceAll("=[^;]*", ""));
        }
    }
}
