package app.nio;

import app.gateway.http.connection.ClientToProxyChannel;
import app.gateway.http.connection.ProxyConnectionManager;
import app.gateway.http.connection.ProxyTimeoutHandler;
import app.gateway.http.responder.impl.GatewayResponder;
import app.gateway.http.responder.impl.SslResponder;
import app.logging.AppLogger;
import app.proxy.channel.Channel2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * The local proxy's socket loop: one thread selects over the listening socket, the accepted
 * client connections (each a ClientToProxyChannel) and the connections opened toward sites and
 * gateways. The server context terminates the web view's TLS; the client context speaks to the
 * gateway.
 */
public class NioService implements Runnable {

    public static final String LOG_TAG = "NioService";

    public volatile SSLContext serverSslContext;
    public volatile SSLContext clientSslContext;
    public Selector selector;
    public Thread thread;
    public volatile boolean running;
    public ServerSocketChannel serverChannel;
    public InetSocketAddress localAddress;
    public final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public NioService(SSLContext serverSslContext, SSLContext clientSslContext) {
        this.serverSslContext = serverSslContext;
        this.clientSslContext = clientSslContext;
    }

    public void start() throws IOException {
        selector = Selector.open();
        running = true;
        thread = new Thread(this, LOG_TAG);
        thread.setDaemon(true);
        thread.start();
        ProxyConnectionManager.getInstance().start();
        ProxyTimeoutHandler.getInstance().start();
    }

    public void shutdown() {
        if (selector != null) {
            for (SelectionKey key : selector.keys()) {
                Object attachment = key.attachment();
                if (attachment instanceof GatewayResponder) {
                    ((GatewayResponder) attachment).close();
                }
            }
        }
        running = false;
        wakeup();
        if (serverChannel != null) {
            try {
                serverChannel.close();
            } catch (IOException e) {
                AppLogger.logWarn(LOG_TAG, e, "Error closing the server socket");
            }
        }
        ProxyConnectionManager.getInstance().stop();
        ProxyTimeoutHandler.getInstance().stop();
    }

    public void updateSslContexts(SSLContext serverSslContext, SSLContext clientSslContext) {
        this.serverSslContext = serverSslContext;
        this.clientSslContext = clientSslContext;
    }

    public SSLContext getServerSslContext() {
        return serverSslContext;
    }

    public SSLContext getClientSslContext() {
        return clientSslContext;
    }

    /**
     * Listens on the address (null: any free port); the bound address is getLocalAddress().
     */
    public NioService bind(InetSocketAddress address) throws IOException {
        final ServerSocketChannel server = ServerSocketChannel.open();
        try {
            server.bind(address);
            server.configureBlocking(false);
        } catch (IOException e) {
            server.close();
            throw e;
        }
        serverChannel = server;
        localAddress = (InetSocketAddress) server.getLocalAddress();
        invoke(new Runnable() {
            @Override
            public void run() {
                try {
                    server.register(selector, SelectionKey.OP_ACCEPT);
                } catch (IOException e) {
                    AppLogger.logError(LOG_TAG, e, "Error registering the server socket");
                }
            }
        });
        return this;
    }

    public InetSocketAddress getLocalAddress() {
        return localAddress;
    }

    /**
     * Takes an accepted connection into the loop. With handshake, TLS starts at once; otherwise
     * bytes pass as they are until the responder's beginHandshake.
     */
    public GatewayResponder register(SocketChannel channel, InetSocketAddress address, SSLEngine engine, Channel2 handler, boolean handshake) throws IOException {
        channel.configureBlocking(false);
        SslResponder responder = new SslResponder(this, channel, engine, handler);
        handler.setResponder(responder);
        add(responder, SelectionKey.OP_READ);
        if (handshake) {
            responder.beginHandshake();
        }
        return responder;
    }

    public GatewayResponder connect(InetSocketAddress address, Channel2 handler) throws IOException {
        return open(address, new GatewayResponder(this, SocketChannel.open(), handler));
    }

    public GatewayResponder connectSsl(SSLEngine engine, InetSocketAddress address, Channel2 handler) throws IOException {
        return open(address, new SslResponder(this, SocketChannel.open(), engine, handler));
    }

    /**
     * The handler hears flush() once the connection is open (never before this call returns).
     */
    public final GatewayResponder open(InetSocketAddress address, final GatewayResponder responder) throws IOException {
        responder.channel.configureBlocking(false);
        responder.handler.setResponder(responder);
        responder.connectPending = true;
        final boolean connected = responder.channel.connect(address);
        add(responder, SelectionKey.OP_CONNECT);
        if (connected) {
            invoke(new Runnable() {
                @Override
                public void run() {
                    responder.onConnected();
                }
            });
        }
        return responder;
    }

    public final void add(final GatewayResponder responder, final int ops) {
        invoke(new Runnable() {
            @Override
            public void run() {
                try {
                    responder.attach(responder.channel.register(selector, ops, responder));
                } catch (IOException e) {
                    responder.closeOnError(e);
                }
            }
        });
    }

    /**
     * Runs the task on the loop's thread.
     */
    public void invoke(Runnable task) {
        tasks.add(task);
        wakeup();
    }

    public void wakeup() {
        if (selector != null) {
            selector.wakeup();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                selector.select(1000);
                Runnable task;
                while ((task = tasks.poll()) != null) {
                    task.run();
                }
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (key.isValid()) {
                        handle(key);
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(LOG_TAG, e, "Error in the proxy loop");
            }
        }
        try {
            selector.close();
        } catch (IOException e) {
            AppLogger.logWarn(LOG_TAG, e, "Error closing the selector");
        }
    }

    public final void handle(SelectionKey key) {
        if (key.isAcceptable()) {
            accept((ServerSocketChannel) key.channel());
            return;
        }
        GatewayResponder responder = (GatewayResponder) key.attachment();
        try {
            if (key.isConnectable()) {
                responder.onConnectable();
                return;
            }
            if (key.isWritable()) {
                responder.flushQueue();
            }
            if (key.isValid() && key.isReadable()) {
                responder.onReadable();
            }
        } catch (Exception e) {
            responder.closeOnError(e);
        }
    }

    public final void accept(ServerSocketChannel server) {
        SocketChannel channel;
        try {
            while ((channel = server.accept()) != null) {
                try {
                    new ClientToProxyChannel(this, channel, (InetSocketAddress) channel.getRemoteAddress());
                } catch (IOException e) {
                    AppLogger.logError(LOG_TAG, e, "Error accepting a connection");
                    channel.close();
                }
            }
        } catch (IOException e) {
            AppLogger.logError(LOG_TAG, e, "Error accepting connections");
        }
    }
}
