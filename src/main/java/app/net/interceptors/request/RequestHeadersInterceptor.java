package app.net.interceptors.request;

import app.log.AppLogger;
import app.net.SettingsHttpClient;

import java.io.IOException;
import org.apache.http.Header;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/** Logs the request line and headers. */
public class RequestHeadersInterceptor implements HttpRequestInterceptor {

    public SettingsHttpClient client;

    public RequestHeadersInterceptor(SettingsHttpClient client) {
        this.client = client;
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        AppLogger.fine("request %s", request.getRequestLine());
        for (Header h : request.getAllHeaders()) {
            AppLogger.fine("  %s: %s", h.getName(), h.getName().matches("(?i)(Proxy-)?Authorization|Cookie") ? "***" : h.getValue());
        }
    }
}
