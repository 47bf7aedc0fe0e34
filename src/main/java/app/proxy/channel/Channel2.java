/*
 * Declares the callbacks and I/O operations of a proxy channel: lifecycle events, error reporting,
 * responder attachment, and writing and flushing output.
 */
package app.proxy.channel;

import app.gateway.responder.Responder;

import java.io.IOException;

public interface Channel2
{
    void onError(Exception paramException);

    void close();

    void onPairing();

    void onDisconnect();

    void setResponder(Responder responder);

    void onReady();

    void onClose();

    void write(byte[] output) throws IOException;

    void flush() throws IOException;

}
