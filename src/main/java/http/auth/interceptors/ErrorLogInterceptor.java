/*
 * Response interceptor that logs each status other than 200, 206 or 302 as a severe error through
 * a string resource. A status-code list stored in the context can exempt codes from logging.
 * Responses marked with the stop-processing attribute are skipped entirely.
 */
package http.auth.interceptors;

import com.pelrara.android.R;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;

import app.log.AppLogger;
import app.net.SettingsHttpClient;

public class ErrorLogInterceptor extends AbstractInterceptor {
	public ErrorLogInterceptor(SettingsHttpClient client) {
		super(client);
	}

	public void process(HttpResponse response, HttpContext ctx) throws HttpException, IOException {
		if (ctx.getAttribute("stopProcessingAttrib") != null){
			return;
		}
		AppLogger.traceEntry();

		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();

		if (statusCode == 200 || statusCode == 206 || statusCode == 302) {
			// Successful statuses aren't logged
		} else {
			@SuppressWarnings("unchecked")
			List<Integer> statusCodes = (List<Integer>) ctx
			.getAttribute("X-Lotus-NoLogStatusCodes");
			// A missing list logs every failing code; a list of [404], for example, silences a 404
			// while a 500 still logs.
			if (statusCodes == null || (!statusCodes.contains(statusCode))) {
				AppLogger.severeResource(R.string.http_error, statusCode);
			}
		}

		// Clearing the list after each response makes a suppression apply only to the response it
		// was set for.
		ctx.removeAttribute("X-Lotus-NoLogStatusCodes");

		AppLogger.traceExit();
	}

}
