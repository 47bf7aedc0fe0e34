package http.auth.interceptors;

import app.common.AuthSettings;
import app.log.AppLogger;
import app.net.SettingsHttpClient;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * On a 401 or 407, when an alternative auth URL is configured, this reissues the request there.
 * The result is then copied onto the response that later interceptors see.
 */
public class RetryAuthInterceptor extends AbstractInterceptor {

    public RetryAuthInterceptor(SettingsHttpClient client) {
        super(client);
    }

    @SuppressWarnings("deprecation")
    public void process(HttpResponse response, final HttpContext context) throws
            HttpException, IOException {

        //don't do anything if our custom flag is set to say to stop processing
        if (context.getAttribute("stopProcessingAttrib") != null) {
            return;
        }
        AppLogger.traceEntry();

        int statusCode = response.getStatusLine().getStatusCode();
        //reply from provider, retry if configured to do so
        if (statusCode == HttpStatus.SC_UNAUTHORIZED
                || statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {

            SettingsHttpClient client = getClient();
            AuthSettings httpSettings = AuthSettings.getInstance(
                    client.getContext());
            if (httpSettings.getAlternativeAuthUrl() != null) {

                //create a new URL, and replace the old HttpRequest with
                //a new one with the new URL
                String altUrl = httpSettings.getAlternativeAuthUrl();
                if (client.getHeaderProvider() != null) {
                    // The header provider may rewrite the alternative URL before it is used.
                    altUrl = client.getHeaderProvider().processUrl(altUrl, context);
                }
                HttpRequest oldRequest = (HttpRequest) context.getAttribute(
                        ExecutionContext.HTTP_REQUEST);
                HttpHost host = (HttpHost) context.getAttribute(
                        ExecutionContext.HTTP_TARGET_HOST);
                // Only the method is carried over. The old request's headers and body are not
                // copied onto the new request.
                BasicHttpRequest newRequest = new BasicHttpRequest(
                        oldRequest.getRequestLine().getMethod(), altUrl);

                //set attribute so the interceptors know to ignore this request
                context.setAttribute("stopProcessingAttrib",
                        "stopProcessingAttrib");
                try {
                    // This runs on the same context, so attributes set during the nested call stay
                    // visible afterwards.
                    HttpResponse resp = client.execute(
                            host, newRequest, context);

                    //in order to fool other interceptors into treating this as
                    //the original response, set the response it received
                    //(the alternative auth) onto the current "response" object
                    //given to this intercetor
                    response.setHeaders(resp.getAllHeaders());
                    response.setEntity(resp.getEntity());
                    response.setStatusLine(resp.getStatusLine());
                } finally {
                    // The flag is removed in finally, so a failed execute does not leave later
                    // responses skipped.
                    context.removeAttribute(
                            "stopProcessingAttrib");
                }
            }
        }

        AppLogger.traceExit();
    }
}
