/*
 * Replaces a compressed response entity with a wrapper that decodes the body as it is read. Each
 * element of the Content-Encoding header is checked in order. Deflate installs a wrapper that
 * streams through InflaterStream with the client's preferences. Gzip installs one over
 * GZIPInputStream and stops the scan. Both wrappers report length -1, since the decoded size is
 * unknown in advance.
 */
package http.auth.interceptors;

import android.content.SharedPreferences;

import app.common.InflaterStream;
import app.log.AppLogger;
import app.net.SettingsHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;

public class ContentDecodingInterceptor extends AbstractInterceptor {

    public ContentDecodingInterceptor(SettingsHttpClient client) {
        super(client);
    }

    public void process(HttpResponse response, HttpContext context)
            throws
            HttpException,
            IOException {
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            Header ceheader = entity.getContentEncoding();
            if (ceheader != null) {
                HeaderElement[] codecs = ceheader.getElements();
                for (int i = 0; i < codecs.length; i++) {
                    String id = codecs[i].getName().toLowerCase();
                    //use deflate inflater
                    if (id.equals("deflate")) {
                        response.setEntity(new PrefsWrappedEntity(entity, getClient().getPrefs()));
                        AppLogger.fine("done deflate");
                    } else if (id.equals("gzip")) {
                        response.setEntity(new GzipEntity(entity));
                        AppLogger.fine("done gzip");
                        return;
                    }
                }
            }
        }
        AppLogger.fine("done");
    }

    /**
     * Wraps a HttpEntity and passes gzip input stream to HttpResponse
     *
     */
    public static class GzipEntity extends HttpEntityWrapper {

        public GzipEntity(HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent()
                throws IOException {
            // A new GZIPInputStream is built on each call, and its constructor reads the gzip
            // header at once, so an IOException can surface here.
            return new GZIPInputStream(wrappedEntity.getContent());

        }

        @Override
        public long getContentLength() {
            // A length of -1 marks it as unknown, because the compressed Content-Length does not
            // describe the decoded stream.
            return -1;
        }
    }

    /**
     * Wraps a HttpEntity and passes inflater input stream to HttpResponse
     *
     */
    public static class PrefsWrappedEntity extends HttpEntityWrapper {

        /**
         * Passed to every InflaterStream that getContent creates.
         */
        public SharedPreferences prefs;

        public PrefsWrappedEntity(HttpEntity entity, SharedPreferences prefs) {
            super(entity);
            this.prefs = prefs;
        }

        @Override
        public InputStream getContent()
                throws IOException, IllegalStateException {
            InputStream i = wrappedEntity.getContent();
            return new InflaterStream(prefs, i);

        }

        @Override
        public long getContentLength() {
            return -1;
        }
    }
}
