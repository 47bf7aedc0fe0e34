package app.net;

import android.text.TextUtils;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import app.log.AppLogger;

/**
 * Wrap an HttpEntity to be able to log the output of it.
 * There 2 cases for which we wrap the entity:
 * - the entity is going to be read and, if it contains textual information when we do :)
 * - the entity is filled up with information that we write, then we wrap when textual information
 */
public class LoggedHttpEntity extends HttpEntityWrapper {

    /**
     * Filter to print the received entity when it is read by the user
     */
    public class LoggingInputStream extends FilterInputStream {
        /**
         * Create a new filter input stream.
         *
         * @param in The input stream to read from.
         */
        public LoggingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            Arrays.fill(buffer, byteOffset, byteOffset + byteCount, (byte) 0);
            int count = super.read(buffer, byteOffset, byteCount);
            if (count > 0) AppLogger.finer(new String(buffer, byteOffset, byteCount).trim());
            return count;
        }
    }

    /**
     * Check if the HttpEntity can be logged, i.e. if it is textual data
     *
     * @param entity to be tested
     * @return true if the entity is text
     */
    public static boolean isTextual(final HttpEntity entity) {
        Header contentType = entity.getContentType();
        if (contentType == null) return false;

        String value = contentType.getValue();
        if (TextUtils.isEmpty(value)) return false;

        String type = value.toLowerCase(Locale.ENGLISH);

        return type.contains("text") || type.contains("json") || type.contains("xml");

    }

    public static HttpEntity wrapIfTextual(final HttpEntity entity) {
        return entity != null && isTextual(entity) ? new LoggedHttpEntity(entity) : entity;
    }

    /**
     * Default constructor
     * @param wrapped Entity to be logged
     */
    public LoggedHttpEntity(HttpEntity wrapped) {
        super(wrapped);
    }

    @Override
    public void consumeContent() throws IOException {
        /*
         * Drain the remaining content through the logging stream
         * before the wrapped entity is consumed.
         */
        try {
            InputStream instream = getContent();

            if (instream == null) return;

            byte[] tmp = new byte[8192];
            while (instream.read(tmp) > 0) {
            }
        }
        catch (IOException e) { }
        catch (IllegalStateException e) { }
        finally {
            super.consumeContent();
        }
    }

    @Override
    public InputStream getContent() throws IOException {
        // Wrap the inputStream so it can be logged!!
        return new LoggingInputStream(super.getContent());
    }

    /*
     * Filter the outputStream to print the output to the log
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out){
            @Override
            public void write(byte buffer[], int offset, int count) throws IOException {
                AppLogger.finer(new String(buffer, offset, count));
                super.write(buffer, offset, count);
            }
        });
    }

}
