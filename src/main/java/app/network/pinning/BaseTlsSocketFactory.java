package app.network.pinning;

import android.os.Build;

import app.logging.AppLogger;

import java.lang.reflect.Field;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A base SSL socket factory that wraps a default {@link SSLSocketFactory}
 * and holds a {@link SocketListener} for the sockets it creates.
 */
public abstract class BaseTlsSocketFactory extends SSLSocketFactory {
    /**
     * Sockets from this factory are meant to be created by mDefaultSSLSocketFactory and reported
     * to socketListener, which may be null.
     */
    public static final String LOG_TAG = BaseTlsSocketFactory.class.getSimpleName();
    public SSLSocketFactory mDefaultSSLSocketFactory = null;
    public SocketListener socketListener = null;

    public BaseTlsSocketFactory(SSLSocketFactory sslSocketFactory, SocketListener socketListener) {
        mDefaultSSLSocketFactory = sslSocketFactory;
        this.socketListener = socketListener;
    }

    /**
     * Returns false and logs an error when the class cannot be loaded. Class.forName also
     * initializes the class when it is found.
     */
    public boolean isSSLParametersImplClassAvailable(String className) {

        boolean isClassAvailable = true;
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            AppLogger.logError(LOG_TAG, e, "Exception while checking is class available in Android OS: ", className);
            isClassAvailable = false;
        }
        return isClassAvailable;
    }

    /**
     * Finds the single declared field of {@code fromClass} whose type is assignable to
     * {@code expectedClass} and makes it accessible.
     *
     * @param fromClass     Class to search
     * @param expectedClass Expected field class
     * @param required      Whether a missing field is an error
     * @return the matching field, or null if none matches and it is not required
     * @throws Exception If more than one field matches, or none matches while required
     */
    public static Field getClassField(Class<?> fromClass, Class<?> expectedClass, boolean required) throws Exception {
        // Only fields declared directly on fromClass are searched, not inherited ones. Subtypes
        // match: with expectedClass CharSequence, a String field and a StringBuilder field
        // together make the lookup ambiguous.
        Field field = null;
        Field[] fields = fromClass.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            if (expectedClass.isAssignableFrom(fields[i].getType())) {
                if (field == null) {
                    field = fields[i];
                } else {
                    // Fails on the second match instead of picking one, so the field read later is
                    // always the only candidate.
                    throw new Exception("Field is ambiguous: " + field.getName() + ", " + fields[i].getName());
                }
            }
        }

        if (field == null) {
            if (required) {
                throw new Exception("Could not find field matching type: " + expectedClass.getName());
            }
        } else {
            // Accessibility is set only on a found field. A null result for an optional field must
            // be handled by the caller.
            field.setAccessible(true);
        }

        return field;
    }

    /**
     * Makes the field accessible and reads its value from the given object.
     *
     * @param fieldInstance Field instance to fetch value for
     * @param object        "this" parameter to fetch value from
     * @return Value within object's field, or null if the field is null
     * @throws Exception If the field cannot be read
     */
    public static Object getActualAccessibleField(Field fieldInstance, Object object) throws Exception {
        // A null field yields null, so the result of an optional getClassField lookup can be
        // passed straight in.
        if (fieldInstance == null)
            return null;

        if (fieldInstance != null) {
            fieldInstance.setAccessible(true);
            Object field = fieldInstance.get(object);
            if (field != null) {
                return field;
            }
        }

        return null;
    }

    /**
     * Null and non-TLS sockets are returned unchanged.
     */
    public Socket disableTLS1Dot0(Socket socket) {
        if (socket != null && socket instanceof SSLSocket) {
            // Only below API 21 are the enabled protocols narrowed to TLSv1.1 and TLSv1.2. From
            // API 21 on, the socket keeps its defaults.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
            }
        }
        return socket;
    }
}
