package app.net.interceptors.request;

import app.log.AppLogger;
import app.net.SettingsHttpClient;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/** Numbers each request in its context (requestId), so its log lines can be matched to the response. */
public class RequestIdInterceptor implements HttpRequestInterceptor {

    public SettingsHttpClient client;

    public RequestIdInterceptor(SettingsHttpClient client) {
        this.client = client;
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        int id = COUNTER.incrementAndGet();
        context.setAttribute("requestId", id);
        AppLogger.fine("request #%d %s", id, request.getRequestLine());
    }

    public static final AtomicInteger COUNTER = new AtomicInteger();
}
