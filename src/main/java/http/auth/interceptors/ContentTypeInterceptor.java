/*
 * Checks a response's Content-Type against its status and turns unexpected answers into error
 * statuses. A 200 or 206 whose type fails the newline-separated AcceptTypes list in the context is
 * treated as an authentication failure: mode 1 is set, the status becomes 599, the body is saved
 * to a private file, and its stripped text becomes the reason phrase. Other statuses besides 302
 * are handled by type: text/plain becomes 598 (a 408 is kept), using the body as the reason, while
 * a 403 with text/html sets mode 1 and becomes 598.
 */
package http.auth.interceptors;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrara.android.common.LotusApplication;

import app.common.AppUtils;
import app.log.AppLogger;
import app.net.AuthenticationPrefs;
import app.net.SettingsHttpClient;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ContentTypeInterceptor extends AbstractInterceptor {

    public ContentTypeInterceptor(
            SettingsHttpClient client) {
        super(client);
    }

    /**
     * decides if a given type is acceptable based of the
     * accept types stored in the context for this request
     */
    public final boolean matchesAcceptTypes(String type, HttpContext context) {
        // This is true when the AcceptTypes attribute is missing or empty; once a list exists, a
        // null type never matches.
        boolean isValidType = true;//assume no accept types header
        String acceptTypes = (String) context.getAttribute("AcceptTypes");
        if (acceptTypes != null && acceptTypes.length() > 0) {
            isValidType = false;
            if (type != null) {
                String[] typesParts = acceptTypes.split("\n");//newline separated values
                for (String part : typesParts) {
                    // A plain prefix test comes first, so parameters pass: text/html;
                    // charset=UTF-8 matches the part text/html.
                    if (type.startsWith(part)) {
                        isValidType = true;
                        break;
                    } else if (part.contains("/") && type.contains("/")) {

                        String[] partTypes = part.split("/");
                        String[] availableTypes = type.split("/");
                        boolean noMatch = false;
                        for (int i = 0; i < partTypes.length; i++) {
                            // A part with more segments than the received type can never match it.
                            if (availableTypes.length < i + 1) {
                                //want to take the value at i, but doesn't exist
                                noMatch = true;
                                break;
                            }
                            if (!partTypes[i].startsWith("*")) {
                                //it's not a wild card
                                if (!partTypes[i].equals(availableTypes[i])) {
                                    // A mismatch does not break, so later segments are still
                                    // compared, but the part has already failed.
                                    noMatch = true;
                                }
                            }
                        }
                        if (!noMatch) {
                            isValidType = true;
                            break;
                        }
                    }
                }
            } else {
                AppLogger.fine("Received content type is null");
            }
            AppLogger.fine("Response content Type = %s Accept content type = %s match = %b", type, acceptTypes, isValidType);
            if (!isValidType) {
                AppLogger.fine("Invalid Content Type received in response. Response content type = %s", new Object[]{type});
            }
        }
        return isValidType;
    }

    public void process(HttpResponse response,
            final HttpContext context) throws HttpException, IOException {

        //don't do anything if our custom flag is set to say to stop processing
        if (context.getAttribute("stopProcessingAttrib") != null) {
            return;
        }

        int statusCode = response.getStatusLine().getStatusCode();

        final HttpEntity entity = response.getEntity();
        // A missing entity or Content-Type header leaves type null, and the response then passes
        // through unchanged.
        Header contentType = (entity == null) ? null : entity.getContentType();
        String type = (contentType == null) ? null : contentType.getValue();

        if (type != null) {
            AppLogger.fine("content type is available and entity content exists");
            if ((statusCode == 200 || statusCode == 206)
                    && !matchesAcceptTypes(type, context)) {
                AppLogger.fine(
                        "received a 200 with an unexpected content type, treating as Authentication error");
                // The mode is set before the body is read, so it stays set even if reading fails.
                AuthenticationPrefs.setAuthenticationMode(getClient().getPrefs(), 1);
                response.setStatusCode(599);

                // readAndSaveBody returns null when reading fails, which leaves the original
                // reason phrase in place.
                String body = readAndSaveBody(entity);
                if (body != null) {
                    String reason = AppUtils.stripHtml(body);
                    response.setReasonPhrase(reason);
                    AppLogger.info(reason);
                }
            } else if (statusCode != 200 && statusCode != 206
                    && statusCode != 302) {
                // Since 302 is excluded along with 200 and 206, redirects keep their entity
                // untouched.
                if (type.startsWith("text/plain")) {
                    String reason = response.getStatusLine().toString();
                    AppLogger.fine("received a non-200,206 with a text/plain content type, treating as a server-reported error:%s", reason);
                    // The body is read only when a positive length is declared; with an unknown
                    // length of -1, the status line text stays as the reason.
                    if (response.getEntity().getContentLength() > 0) {
                        reason = EntityUtils.toString(response.getEntity(),
                                HTTP.UTF_8);
                        AppLogger.info(reason);
                    }
                    // A 408 keeps its own status, and every other code reaching this branch
                    // becomes 598.
                    if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
                        response.setStatusCode(HttpStatus.SC_REQUEST_TIMEOUT);
                    } else {
                        response.setStatusCode(598);//scRequestFailureReported
                    }
                    response.setReasonPhrase(reason);
                } else if (statusCode == HttpStatus.SC_FORBIDDEN
                        && type.startsWith("text/html")) {
                    SharedPreferences prefs = LotusApplication.getSharedPreferences(
                            getClient().getContext());
                    AuthenticationPrefs.setAuthenticationMode(prefs, 1);
                    // The whole body is read as UTF-8 and stripped of HTML to form the reason
                    // phrase.
                    String body = EntityUtils.toString(entity, HTTP.UTF_8);
                    response.setStatusCode(598);
                    response.setReasonPhrase(AppUtils.stripHtml(body));
                }
            }
        }
        AppLogger.fine("done");
    }

    /**
     * Save the response body to a file.
     *
     * @param entity
     * @return the response body
     */
    public final String readAndSaveBody(HttpEntity entity) {
        String body = null;
        try {
            // The body is read in full as UTF-8; an IOException here skips the file write and
            // leaves body null.
            body = EntityUtils.toString(entity, HTTP.UTF_8);
            String fileName = "unexpected_response.html";
            // The file is written only when the app's files directory is writable. MODE_PRIVATE
            // overwrites any earlier copy, so only the latest unexpected response is kept.
            if (getClient().getContext().getFilesDir().canWrite()) {
                FileOutputStream fstream = getClient().getContext().
                        openFileOutput(fileName, Context.MODE_PRIVATE);
                BufferedWriter out = new BufferedWriter(
                        new OutputStreamWriter(fstream));
                try {
                    out.write(body);
                } finally {
                    // Closing the writer flushes its buffer and closes the file stream beneath it.
                    out.close();
                }
            }
        } catch (IOException e) {
            // A failure while writing is only logged, and the body that was already read is still
            // returned.
            AppLogger.logException(e);
        }

        return body;
    }
}
