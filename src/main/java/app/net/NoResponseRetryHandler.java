/*
 * Decides whether the HTTP client resends a request after an IOException. Only a missing response
 * or an SSL error is retried, and only while fewer than five executions have failed.
 */
package app.net;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class NoResponseRetryHandler implements HttpRequestRetryHandler
{
    public boolean retryRequest(final IOException ex, final int executionCount, final HttpContext ctx) {
        // executionCount counts failed executions from 1: failures 1 to 4 retry and the fifth
        // stops, so a request runs at most five times.
        if (executionCount >= 5) {
            return false;
        }
        if (ex instanceof NoHttpResponseException) {
            return true;
        }
        if (ex instanceof SSLException) {
            return true;
        }
        return false;
    }
}
