package app.gateway.responder;

import app.core.common.network.proxy.server.io.WriteQueue;

/**
 * The socket side of one proxied connection, handed to its handler through setResponder.
 */
public interface Responder {

    WriteQueue.Status write(byte[] data);

    void close();
}
