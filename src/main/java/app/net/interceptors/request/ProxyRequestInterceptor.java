package app.net.interceptors.request;

import app.log.AppLogger;
import app.net.SettingsHttpClient;

import java.io.IOException;
import org.apache.http.Header;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/** Moves the X-Lotus-NoLogStatusCodes request header into the context, where the error log reads it, so it never reaches the server. */
public class ProxyRequestInterceptor implements HttpRequestInterceptor {

    public SettingsHttpClient client;

    public ProxyRequestInterceptor(SettingsHttpClient client) {
        this.client = client;
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        Header h = request.getFirstHeader("X-Lotus-NoLogStatusCodes");
        if (h != null) {
            context.setAttribute("X-Lotus-NoLogStatusCodes", h.getValue());
            request.removeHeaders("X-Lotus-NoLogStatusCodes");
        }
    }
}
