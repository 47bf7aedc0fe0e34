package app.net.interceptors.request;

import app.net.SettingsHttpClient;

import java.io.IOException;
import org.apache.http.Header;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/** Puts the types the request accepts into the context (AcceptTypes, one a line), where the content type check reads them. */
public class ContentRequestInterceptor implements HttpRequestInterceptor {

    public SettingsHttpClient client;

    public ContentRequestInterceptor(SettingsHttpClient client) {
        this.client = client;
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        Header accept = request.getFirstHeader("Accept");
        if (accept != null) {
            context.setAttribute("AcceptTypes", accept.getValue().replaceAll("\\s*;[^,]*", "").replaceAll("\\s*,\\s*", "\n"));
        }
    }
}
