/*
 * Writes the request line to the log once for each request, leaving the request and the context
 * untouched.
 */
package app.net.interceptors.request;

import app.log.AppLogger;
import app.net.SettingsHttpClient;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/** Logs the request line. */
public class HeaderRequestInterceptor implements HttpRequestInterceptor {

    public SettingsHttpClient client;

    public HeaderRequestInterceptor(SettingsHttpClient client) {
        this.client = client;
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // No prefix is added, so a GET of /x is logged as just "GET /x HTTP/1.1".
        AppLogger.fine("%s", request.getRequestLine());
    }
}
