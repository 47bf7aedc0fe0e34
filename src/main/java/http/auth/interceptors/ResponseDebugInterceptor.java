/*
 * Response interceptor for debug logging that always logs the thread id, the status line and the
 * full request URL. At the finer level it also logs every header and the cookies in the client's
 * store. Textual response bodies are logged there too, through a logging wrapper.
 */
package http.auth.interceptors;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

import app.common.AppUtils;
import app.log.AppLogger;
import app.net.LoggedHttpEntity;
import app.net.SettingsHttpClient;

public class ResponseDebugInterceptor extends AbstractInterceptor {

	public ResponseDebugInterceptor(SettingsHttpClient client) {
		super(client);
	}

	public void process(HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		
		AppLogger.fine("%d %s - %s", Thread.currentThread().getId(), response.getStatusLine().toString(), AppUtils.getRequestUrl(context, true));
		if(AppLogger.isLoggable(AppLogger.finerLevel)) {
			for (Header hdr : response.getAllHeaders()) {
				AppLogger.finer("%d Header [%s]: %s", Thread.currentThread().getId(), hdr.getName(), hdr.getValue());
			}
				
			if(response.getHeaders("Set-Cookie") != null) {
				CookieStore cstore = ((DefaultHttpClient)getClient()).getCookieStore();
				if(cstore != null) {
					// Holding the store's monitor keeps this iteration from overlapping other code
					// that synchronizes on the same store.
					synchronized(cstore) {
						for(Cookie c : cstore.getCookies()) {
							AppLogger.fine("Cookie name = %s expiry = %s", c.getName(), c.getExpiryDate());
						}
					}
				}
			}
			
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// Wrapping replaces the response entity, so the caller reads the body through the
				// wrapper, which is only installed at the finer level.
				response.setEntity(LoggedHttpEntity.wrapIfTextual(entity));
			}
		}
	}
}
