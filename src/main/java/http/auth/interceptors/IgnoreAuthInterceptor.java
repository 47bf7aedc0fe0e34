/*
 * Response interceptor that marks a 401 or 407 response with the stop-processing attribute when
 * the context's authIgnore attribute is Boolean.TRUE. Later interceptors that check that attribute
 * then leave the challenge to the caller.
 */
package http.auth.interceptors;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

import app.net.SettingsHttpClient;
import app.log.AppLogger;

public class IgnoreAuthInterceptor extends AbstractInterceptor {

	public IgnoreAuthInterceptor(SettingsHttpClient client) {
		super(client);
	}

	public void process(HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		if (context.getAttribute("stopProcessingAttrib") != null) {
			return;
		}
		
		int statusCode = response.getStatusLine().getStatusCode();

		// Other statuses, or an authIgnore that is absent or not Boolean.TRUE, leave the context
		// unchanged.
		if ((statusCode == 401 || statusCode == 407)&& context
				.getAttribute("authIgnore") == Boolean.TRUE) {
			AppLogger.fine("Ignore auth attribute set, stopping processing of response interceptors");
			context.setAttribute("stopProcessingAttrib", "stopProcessingAttrib");
		} 
		AppLogger.fine("done");

	}

}
