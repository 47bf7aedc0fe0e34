/*
 * Adds Accept-Encoding: gzip to requests that lack the header.
 */
package app.net.interceptors.request;

import app.net.SettingsHttpClient;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/** Asks for gzip content unless the request names its encodings itself. */
public class CompressionRequestInterceptor implements HttpRequestInterceptor {

    public SettingsHttpClient client;

    public CompressionRequestInterceptor(SettingsHttpClient client) {
        this.client = client;
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // An Accept-Encoding header that is already present is kept as it is, with gzip not
        // appended.
        if (!request.containsHeader("Accept-Encoding")) {
            request.addHeader("Accept-Encoding", "gzip");
        }
    }
}
