/*
 * Response interceptor that hands the client's cookie store to every registered cookie listener
 * whenever a response sets a cookie. The store is read through a cast to DefaultHttpClient.
 */
package http.auth.interceptors;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import app.log.AppLogger;
import app.net.SettingsHttpClient;

public class CookieListenerInterceptor extends AbstractInterceptor {

	public CookieListenerInterceptor(SettingsHttpClient client) {
		super(client);
	}

	public void process(HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		
		AppLogger.traceEntry();
		// Only the presence of a set-cookie header is tested, and listeners get the whole store
		// rather than the new cookie.
		Header header = response.getFirstHeader("set-cookie");
		
		if (header != null) {
			if(getClient().getCookieListeners().size() > 0) {
				for(SettingsHttpClient.CookieListener listener : getClient().getCookieListeners()) {
					listener.onCookiesChanged(((DefaultHttpClient) getClient()).getCookieStore());
				}
			}
		}

		AppLogger.traceExit();
	}

}
