/*
 * Receives socket creation and per-read and per-write byte counts, each tagged with a long
 * identifying the socket.
 */
package app.network.pinning;

public interface SocketListener {
    void onSocketCreated(long socketCreateEpochTime);
    void onBytesRead(long socketCreateEpochTime, long bytesRead);
    void onBytesWritten(long socketCreateEpochTime, long bytesWrite);
}
