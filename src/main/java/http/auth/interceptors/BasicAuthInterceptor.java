/*
 * Scans the WWW-Authenticate headers of a 401 response and sets the boolean context attribute
 * basicAuthUsed when any challenge value mentions basic.
 */
package http.auth.interceptors;

import android.text.TextUtils;

import app.net.SettingsHttpClient;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

/**
 * Marks the context when a 401 challenge offers Basic auth.
 */
public class BasicAuthInterceptor extends AbstractInterceptor {

    public BasicAuthInterceptor(SettingsHttpClient client) {
        super(client);
    }

    public void process(HttpResponse response, final HttpContext context) throws HttpException, IOException {
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {

            Header[] headers = response.getHeaders("WWW-Authenticate");

            if (headers == null) {
                return;
            }

            for (Header header : headers) {
                String challengeData = header.getValue();
                // An empty challenge value ends the whole scan, so headers after it are never
                // checked.
                if (TextUtils.isEmpty(challengeData)) {
                    return;
                } else {
                    Locale locale = Locale.ENGLISH;
                    // A fixed English locale keeps the lower-casing independent of the device
                    // locale. The match is a substring test, so any value containing basic counts.
                    challengeData = challengeData.toLowerCase(locale);
                    boolean basicAuthUsed = challengeData.contains("basic");
                    if (basicAuthUsed) {
                        //if any are Basic, then let's assume that will be the one used
                        context.setAttribute("basicAuthUsed", true);
                        // The first match ends processing. Nothing here ever sets the attribute to
                        // false.
                        return;
                    }
                }
            }
        }
    }
}
