/*
 * Rewrites the Host header after the standard RequestTargetHost interceptor has set it, dropping
 * an explicit port when it equals the default for the scheme. The scheme is chosen by the client's
 * SSL preference, which is true by default. The preference is reread on every request, so a
 * changed setting applies to the next request.
 */
package app.net;

import android.net.Uri;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.RequestTargetHost;

/**
 * Removes the port from the Host header when it is the default port
 * for the configured protocol (443 with SSL, 80 without).
 */
public class HostHeaderFilter extends RequestTargetHost {

    public SettingsHttpClient config;

    public HostHeaderFilter(SettingsHttpClient config) {
        this.config = config;
    }

    public final String getDefaultPort() {
        boolean secure = config.getPrefs().getBoolean(
                "com.pelrara.android.common.HttpClient.ssl_enabled", true);
        // SSL enabled gives "443" and disabled gives "80"; the result is compared as a string with
        // the header's port text.
        return String.valueOf(secure ? 443 : 80);
    }

    @Override
    public void process(final HttpRequest request, final HttpContext context)
            throws HttpException, IOException {
        // The parent must run first so that the Host header exists before it is read below.
        super.process(request, context);

        Header hostHeader = request.getFirstHeader(HTTP.TARGET_HOST);
        String host = hostHeader.getValue();
        int index = host.indexOf(":");

        // Requires a colon after the first character and at least one character after it. For
        // example, "example.com:443" with SSL on has index 11 and port "443", so it becomes
        // "example.com"; "example.com:8443" is left unchanged.
        if (0 < index && index < host.length() -1
                && host.substring(index + 1).equals(getDefaultPort()))  {
            request.removeHeader(hostHeader);
            request.addHeader(HTTP.TARGET_HOST,
                    Uri.parse(host.substring(0,index)).toString());
        }
    }

}
