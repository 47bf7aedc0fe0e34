package app.network.pinning;

/**
 * Marks the streams that count the bytes passing through them for a SocketListener.
 */
public interface ByteCountable {
}
