/*
 * Holds a per-thread host string that PinningTrustManager reads to pick the pinned certificates
 * and removes after each server check.
 */
package app.network.pinning;

/**
 * Keeps remote host name (URI) thread locally.
 */
public final class RemoteHostHolder {

    public static final String LOG_TAG = RemoteHostHolder.class.getSimpleName();

    /**
     * Raw ThreadLocal, so getRemoteHost casts; a stored non-String value would fail with
     * ClassCastException.
     */
    public static final ThreadLocal REMOTE_HOST_THREAD_LOCAL = new ThreadLocal();


    public static String getRemoteHost() {
        return (String) REMOTE_HOST_THREAD_LOCAL.get();
    }

    public static void clearRemoteHost() {
        REMOTE_HOST_THREAD_LOCAL.remove();
    }
}
