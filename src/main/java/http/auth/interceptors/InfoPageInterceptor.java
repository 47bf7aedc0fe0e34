/*
 * Response interceptor that recognizes information pages from their request URL on a 200 or 401
 * response. When the URL matches the configured info-page pattern, it records status 1 with that
 * URL in the auth status store. It also sets the stop-processing attribute, so interceptors that
 * check it leave the response alone.
 */
package http.auth.interceptors;

import app.common.AppUtils;
import app.common.AuthSettings;
import app.log.AppLogger;
import app.net.AuthStatusStore;
import app.net.SettingsHttpClient;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public class InfoPageInterceptor extends AbstractInterceptor {
	public InfoPageInterceptor(SettingsHttpClient client) {
		super(client);
	}

	public void process(HttpResponse response, HttpContext ctx) throws HttpException, IOException {
		AppLogger.traceEntry();
		int statusCode = response.getStatusLine().getStatusCode();

		SettingsHttpClient client = getClient();
		final AuthSettings settings = AuthSettings.getInstance(client.getContext());
		if ((statusCode == 200 || statusCode == 401) && settings.getInfoPagePattern() != null) {
			String requestUrl = AppUtils.getRequestUrl(ctx, false);
			Pattern infoPattern = Pattern.compile(settings.getInfoPagePattern(), 0);
			if (infoPattern.matcher(requestUrl).matches()) {
				AppLogger.fine("URL %s has been detected as an information page", requestUrl);
				AuthStatusStore.setStatus(client.getPrefs(), 1, requestUrl);
				ctx.setAttribute("stopProcessingAttrib", "stopProcessingAttrib");
			}
		}
		AppLogger.traceExit();
	}
}
