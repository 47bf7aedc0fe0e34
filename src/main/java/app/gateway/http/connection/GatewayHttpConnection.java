package app.gateway.http.connection;

import android.text.TextUtils;

import app.buffer.BufferUtils;
import app.buffer.ByteCursor;
import app.buffer.headers.HeaderCollection;
import app.gateway.http.responder.impl.GatewayResponder;
import app.gateway.http.responder.impl.SslResponder;
import app.localization.StringLocalizer;
import app.logging.AppLogger;
import gateway.config.GatewayProxyApi;
import gateway.config.impl.GatewayProxyApiImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Relies on ProxyChannel state (mSeq, mHttpHeaders, viaGateway, currGateway, m_responder,
 * m_address, m_isSsl, chunkSize, contentLength) that the methods below read and change in a set
 * order. The constructor sets up the request, and parseInput then handles the single response that
 * follows.
 */
public class GatewayHttpConnection extends ProxyChannel {

    public static final String LOG_TAG = "MaaS360GatewaySDK";

    /**
     * Compared case-insensitively with the version of the response status line; any other version
     * clears route, so the connection is not returned to the pool afterwards.
     */
    public static final String HTTP_1_1_STRING = "HTTP/1.1";
    /**
     * Read only on gateway responses with status 200; a numeric value of 1 sets
     * isResponseCompressed, and a value that does not parse leaves it unchanged.
     */
    public static final String HEADER_MEG_COMPRESSED = "MEG-COMPRESSED";

    /**
     * The node and timestamp headers below are only logged, with the timestamps passed through
     * formatTime; the relay pair is read only when the gateway uses the RELAY access method.
     */
    public static final String HEADER_GATEWAY_SERVICED_BY = "MEG-GW-SERVICED-BY";
    public static final String HEADER_GW_SERVICED_AT_TIMESTAMP = "MEG-GW-SERVICED-AT-TIMESTAMP";
    /**
     * Parsed as an integer on 200 and 502 gateway responses; a value that does not parse leaves
     * the code at -1, which matches no known error.
     */
    public static final String HEADER_GATEWAY_ERROR_CODE = "MEG-GW-ERROR-CODE";
    public static final String HEADER_GATEWAY_ERROR_MSG = "MEG-GW-ERROR-MSG";
    public static final String HEADER_RL_SERVICED_AT_TIMESTAMP = "MEG-RL-SERVICED-AT-TIMESTAMP";
    public static final String HEADER_RELAY_SERVICED_BY = "MEG-RL-SERVICED-BY";
    /**
     * A certificate error code from 1 to 5 selects the untrusted-certificate page, and the
     * untrusted-handling flag is parsed with Boolean.valueOf, so only a case-insensitive "true"
     * counts.
     */
    public static final String HEADER_MEG_GW_CERT_ERROR_CODE = "MEG-GW-CERT-ERROR-CODE";
    public static final String HEADER_MEG_GW_HANDLE_UNTRUSTED_CERT = "MEG-GW-HANDLE-UNTRUSTED-CERT";

    /**
     * HTML prefixes that leave a paragraph open; callers append a localized cause and then
     * responseBodyFooter to close the page.
     */
    public static final String SSL_RESPONSE_BODY_HEADER = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"><title>SSL Error</title></head><body><h2>Webpage not available</h2><p>The webpage could not be loaded because:</p><p>";
    public static final String SSL_RESPONSE_BODY_HEADER_UNTRUSTED = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"><title>SSL Error</title></head><body><h2>Website Certificate Not Trusted</h2><p>The webpage could not be loaded because:</p><p>";

    /**
     * Used only for the 401 page in readInitialLine.
     */
    public static final String UNAUTHORIZED_GATEWAY_RESPONSE_BODY_HEADER = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"><title>Authentication Timed Out</title></head><body><h2>Webpage not available</h2><p>The webpage could not be loaded because:</p><p>";
    public static final String responseBodyFooter = "</p></body></html>";

    /**
     * Values compared with the gateway error code header: 1000 to 1004 and 2000 choose the text of
     * the 502 page in readHeaders, while 3001 and 3002 are checked on 200 responses.
     */
    public static final int ERR_UNKNOWN_ERROR = 1000;
    public static final int ERR_INTERNAL_ERROR = 1001;
    public static final int ERR_UNKNOWN_HOST = 1002;
    public static final int ERR_SSL_ERROR = 1003;
    public static final int ERR_TIME_OUT = 1004;
    public static final int ERR_INBOUND_PROXY_ERROR = 2000;
    public static final int ERR_FAILED_AUTH = 3001;
    public static final int ERR_FAILED_AUTH_NTLM = 3002;

    /**
     * Header names read only for error 3002; a sub code that does not parse is reported as 0.
     */
    public static final String MEG_GW_ERROR_SUBCODE = "MEG-GW-ERROR-SUBCODE";
    public static final String REQUIRED_USER_AUTH_TYPE = "REQUIRED_USER_AUTH_TYPE";
    public static final String REQUIRED_USER_REALM = "REQUIRED_USER_REALM";

    /**
     * Stays -1 until readInitialLine parses the status line; hasNoBody and readHeaders branch on
     * it.
     */
    public int responseCode = -1;

    /**
     * Zero-size last chunk that ends the chunked POST body to the gateway; buildInitialPacket
     * appends it only when the content is marked as last.
     */
    public static final byte[] EmptyLastHttpContent = "0\r\n\r\n".getBytes();

    /**
     * Headers removed from a chunk trailer before it is forwarded on a direct connection;
     * isStrippedHeader matches them case-insensitively.
     */
    public static final List STRIP_TRAILING_HEADERS = Arrays.asList(new String[]{"Content-Length", "Transfer-Encoding", "Trailer"});

    /**
     * Set only when the request goes through the gateway, as the device id, a dash and the last
     * seven digits of the current time in milliseconds; otherwise logs show null.
     */
    public String requestId;
    /**
     * Pool key for this connection. While it is non-null, releaseConnection(true) can return the
     * responder to the pool; a non-HTTP/1.1 status line or a "Connection: close" response sets it
     * to null.
     */
    public ProxyConnectionManager.RouteKey route;
    /**
     * The first packet of Request Line/headers to send via.
     */
    public byte[] initialPacket;

    /**
     * Indicates if we're doing HTTP tunneling instead of plain HTTP proxying.
     */
    public boolean isTunneling = false;

    /**
     * host or host:port chosen by resolveHost, passed to the website auth failure listener.
     */
    public String requestHost;

    /**
     * Host part of componentHost without the port, used in the SSL error page and the
     * untrusted-certificate callback; a tunnel never sets it.
     */
    public String sslHost;

    /**
     * Set by connect or connectTunnel when the pool supplied an open responder, so the constructor
     * writes the first packet immediately instead of waiting for flush.
     */
    public boolean isCachedConn = false;
    /**
     * Suppresses the listener callbacks for gateway errors 3001 and 3002; the 401 callback in
     * readInitialLine does not check it.
     */
    public boolean ignoreAuthFailure = false;


    /**
     * <p/>
     * Connects to the destination (directly or through the gateway) and prepares the request.
     * <p/>
     * If serverUri is absolute (includes host and port), then it will be used
     * instead of the one resolved from the Host header.
     *
     * @param requestLine Initial line of request, such as:
     *                    <code>CONNECT host:port HTTP/1.1</code> or <code>GET url HTTP/1.1</code>
     * @param componentHost   host:port value from HOST header component, is used to fill-in missing host
     *                    part of absolute URLs.
     * @param serverUri   http:// or https:// url with destination (from browser
     *                    perspective) host and port from initialLine.
     * @param httpContent Any additional content for request body.
     * @throws IOException if it encountered problems reading or writing data in
     *                     socket streams.
     */
    public GatewayHttpConnection(ClientToProxyChannel m_pairedChannel, String[] requestLine,
                                 String componentHost, URI serverUri, byte[] httpContent, boolean isLastContent,
                                 boolean noAuth)
            throws NumberFormatException, IOException {
        // A null serverUri means a CONNECT request: only the tunnel is opened and no first packet
        // is built. Otherwise connect chooses the address, SSL mode and route, and then the first
        // packet is built.
        super(m_pairedChannel);
        this.ignoreAuthFailure = noAuth;
        if (serverUri == null)
            connectTunnel(componentHost);
        else {
            connect(serverUri, componentHost);
            buildInitialPacket(requestLine, componentHost, httpContent, isLastContent);
            // Setup ssl host
            sslHost = componentHost;
            // Removes the port, e.g. "web.internal:8443" becomes "web.internal"; a host without a
            // colon is kept as it is.
            if (sslHost != null && sslHost.contains(":")) {
                sslHost = sslHost.substring(0, sslHost.indexOf(":"));
            }
        }

        // A pooled responder is already connected, so this channel is bound to it, the state
        // becomes CONNECTED, the client side is told, and the packet is sent now. On a cache miss,
        // the nio service later calls flush (and onReady after an SSL handshake), which does the
        // same.
        if (isCachedConn) {
            // Start using connection right away, as it is already connected
            m_responder.setChannel(this);
            setCurrentState(ChannelState.CONNECTED);
            this.m_pairedChannel.m_responder.notifyConnected();
            flushInitialPacket();
            AppLogger.logInfo(LOG_TAG, "Found a connection from cache.");
        } else {
            AppLogger.logInfo(LOG_TAG, "Connection cache miss. Creating a new connection.");
        }
    }


    public static String resolveHost(String uri, String host) {
        if (host != null) {
            return host;
        }
        try {
            URI uriResolved = new URI(uri);
            String resolvedHost = uriResolved.getHost();
            return uriResolved.getPort() != -1 ? (resolvedHost + ":" + uriResolved.getPort()) : resolvedHost;
        } catch (URISyntaxException e) {
            throw new RuntimeException("Error in parsing URI " + uri, e);
        }
    }

    public static String extractPath(String uri) {
        try {
            URI resolvedUri = new URI(uri);
            if (resolvedUri.getScheme() == null) {
                return uri;
            }
            int offset = 0;
            offset += (resolvedUri.getScheme().length() + 3);
            offset += resolvedUri.getHost().length();
            if (resolvedUri.getPort() != -1) {
                offset += (1 + String.valueOf(resolvedUri.getPort()).length());
            }

            String path = uri.substring(offset);
            if (TextUtils.isEmpty(path)) {
                path = "/";
            }

            return path;
        } catch (URISyntaxException e) {
            throw new RuntimeException("Error in parsing URI " + uri, e);
        }
    }

    //For Chunk-String
    public final boolean readChunkDelimiter(ByteCursor buff) {
        // Consumes bytes up to and including the line feed that ends a chunk's data. A direct
        // connection forwards a single NEW_LINE to the client instead of the bytes consumed. If
        // the buffer runs out first, it returns false with the state unchanged, so the next call
        // keeps scanning.
        while (buff.hasRemaining()) {
            if (buff.readByte() == 10) {
                if (!viaGateway) {
                    m_pairedChannel.handleInbound(NEW_LINE);
                }
                setCurrentState(ChannelState.READ_CHUNK_SIZE);
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan over the three names in STRIP_TRAILING_HEADERS, ignoring case.
     */
    public static final boolean isStrippedHeader(String name) {
        for (Iterator iterator = STRIP_TRAILING_HEADERS.iterator(); iterator.hasNext(); ) {
            String hdr = (String) iterator.next();
            if (hdr.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    //For Chunk-String
    public final boolean readChunkSize(ByteCursor buff) {
        // Collects the hex size line in mSeq, with 20 as the readLine limit; false means the line
        // is not complete yet and mSeq keeps the partial text. The size is parsed from hex (e.g.
        // "1a" gives 26). A direct connection forwards the line again with CRLF, a size of 0 moves
        // to the trailer, and any other size moves to the chunk data.
        if (!readLine(mSeq, buff, 20)) {
            return false;
        }
        String line = mSeq.toString();
        chunkSize = parseHexChunkSize(line);
        if (!viaGateway) {
            mSeq.append("\r\n");
            m_pairedChannel.handleInbound(mSeq.toBytes());
        }
        // mSeq is shared scratch space, so it must be empty before the next line is read.
        mSeq.reset();
        if (chunkSize == 0)
            setCurrentState(ChannelState.READ_CHUNK_FOOTER);
        else
            setCurrentState(ChannelState.READ_CHUNKED_CONTENT);
        return true;
    }

    public static URI normalizeUri(URI serverUri) {
        try {
            String path = serverUri.getPath();
            if (path == null || path.isEmpty())
                path = "/";
            return new URI(null, serverUri.getUserInfo(), null, -1, path, serverUri.getQuery(), serverUri.getFragment());
        } catch (URISyntaxException e) {
            throw new RuntimeException("Error in parsing URI " + serverUri, e);
        }
    }

    //For Chunk-String
    public final boolean readChunkedContent(ByteCursor buff) {
        // Forwards at most the bytes left in the current chunk, in both direct and gateway modes.
        // With chunkSize 26 and 10 bytes buffered, 10 are forwarded and 16 remain, so the state
        // stays the same until a later call uses up the count and moves on to the delimiter. It
        // always returns true.
        int bytesToRead = Math.min(chunkSize, buff.remaining());
        if (bytesToRead > 0)
            m_pairedChannel.handleInbound(buff.readBytes(bytesToRead));
        chunkSize -= bytesToRead;
        if (chunkSize == 0)
            setCurrentState(ChannelState.READ_CHUNK_DELIMITER);
        return true;
    }

    /**
     * Sends the built first packet and drops the reference. A tunnel then relays every server byte
     * unchanged (variable-length state), while a normal request starts by skipping control
     * characters before the status line. Finally the paired channel is told it is now paired with
     * this one.
     */
    public final void flushInitialPacket() {
        m_responder.write(initialPacket);
        initialPacket = null;
        setCurrentState(isTunneling ? ChannelState.READ_VARIABLE_LENGTH_CONTENT : ChannelState.SKIP_CONTROL_CHARS);
        m_pairedChannel.onPaired(this);
    }

    public final String formatAddress(InetSocketAddress address) {
        mSeq.reset();
        mSeq.append(address.getAddress().getHostAddress()).append(":").append(Integer.toString(address.getPort()));
        String addr = mSeq.toString();
        mSeq.reset();
        return addr;
    }

    /**
     * Waits for a complete status line (readLine limit 8000); false means more bytes are needed.
     * For "HTTP/1.1 504 Gateway Timeout" the split gives the version and "504", and a status code
     * that is not numeric throws NumberFormatException.
     */
    public final boolean readInitialLine(ByteCursor buff) throws NumberFormatException, IOException {
        if (!readLine(mSeq, buff, 8000)) {
            return false;
        }
        // Localized prefix for the generic error page, with the paragraph left open for a cause
        // and responseBodyFooter.
        String errorPageTitle = StringLocalizer.getString("webpageNotAvailable", "Webpage not available");
        String errorMessageHeader = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"><title>" + errorPageTitle + "</title></head><body><h2>" + errorPageTitle + "</h2><p>" + StringLocalizer.getString("webpageLoadFailed",
                "The webpage could not be loaded because:")
                + "</p><p>";

        String initialLine = mSeq.toString();

        String[] initialLineResolved = splitRequestLine(initialLine);
        if (initialLineResolved.length < 3) {
            throw new RuntimeException("Invalid initialLine: " + initialLineResolved);
        }
        responseCode = Integer.valueOf(initialLineResolved[1]);
        if (!HTTP_1_1_STRING.equalsIgnoreCase(initialLineResolved[0])) {
            route = null;
        }
        // The state moves to header reading before any error handling, so a releaseConnection
        // below can still switch it to WAITING_DISCONNECT, and that state then discards the rest
        // of the response.
        setCurrentState(ChannelState.READ_HEADERS);
        // Send line on to client
        if (!viaGateway) {
            mSeq.append("\r\n");
            // A direct connection forwards the status line unchanged with its CRLF; through the
            // gateway, a 200 status line is not forwarded.
            m_pairedChannel.handleInbound(mSeq.toBytes());
        } else {
            // We need to forward the response code on to client; 502 is handled with the headers
            if (responseCode != 200) {
                // 401 sends its own error page and closes without pooling. The auth failure
                // listener gets the gateway identifier and 401, and sendErrorResponse must come
                // before releaseConnection, which clears m_pairedChannel.
                if (responseCode == 401) {
                    AppLogger.logWarn(LOG_TAG, "Request Id: " + requestId, " received error: " + responseCode);
                    String errorCause = StringLocalizer.getString("gatewayUnauthErrorBody",
                            "Authentication Timed Out. Enter your Corporate credentials to authenticate again.");
                    String responseBody = new StringBuilder(UNAUTHORIZED_GATEWAY_RESPONSE_BODY_HEADER).append(errorCause)
                            .append(responseBodyFooter).toString();
                    sendErrorResponse("HTTP/1.1 401 Unauthorized Gateway", responseBody);
                    releaseConnection(false);
                    GatewayProxyApi.AuthFailureListener callbackListener = GatewayProxyApiImpl.INSTANCE.getAuthFailureListener();
                    if (callbackListener != null) {
                        callbackListener.onAuthFailure(currGateway.identifier, 401);
                    }
                } else if (responseCode == 502) {
                } else if (responseCode == 504) {
                    AppLogger.logWarn(LOG_TAG, "Request Id: " + requestId, " received error: " + responseCode);
                    String errorCause = StringLocalizer.getString("gatewayTimeoutBody",
                            "Unable to reach Enterprise Gateway. Try again. If the problem persists, contact your IT Administration for assistance.");
                    String responseBody = errorMessageHeader + errorCause +
                            responseBodyFooter;
                    sendErrorResponse("HTTP/1.1 504 Gateway Timeout", responseBody);
                    releaseConnection(false);
                } else {
                    AppLogger.logWarn(LOG_TAG, "Request Id: " + requestId, " received error: " + responseCode);
                    String errorCause = StringLocalizer.getString("unknownErrorBody",
                            "Unknown Gateway Error. Try again. If the problem persists, contact your IT Administration for assistance.");
                    String responseBody = errorMessageHeader + errorCause +
                            responseBodyFooter;
                    // Any other non-200 code becomes a status line such as "HTTP/1.1 503 Failed"
                    // with the generic unknown-error page.
                    sendErrorResponse(new StringBuilder("HTTP/1.1 ").append(responseCode).append(" ").append("Failed").toString(), responseBody);
                    releaseConnection(false);
                }
            }
        }
        mSeq.reset();
        return true;
    }


    /**
     * <p/>
     * Makes a tunneled HTTP connection to destination server (CONNECT
     * method).
     *
     * @param componentHost host:port value of CONNECT method.
     * @throws IOException if it encountered problems reading or writing data in
     *                     socket streams.
     */
    public final void connectTunnel(String componentHost) throws IOException {
        // Only a plain connect is made here, with no SSL engine, so the client's bytes pass
        // through the tunnel untouched. A destination without a port defaults to 443.
        AppLogger.logInfo(LOG_TAG, "Request route: TUNNELING");
        AppLogger.logInfo(LOG_TAG, "Request host: ", componentHost);

        isTunneling = true;

        m_address = parseSocketAddress(componentHost, true);
        route = new ProxyConnectionManager.RouteKey(formatAddress(m_address), m_isSsl);
        // Reuses an open pooled connection for the same address when one exists; otherwise it
        // connects and waits for flush.
        m_responder = ProxyConnectionManager.getInstance().takeConnection(route);

        if (m_responder != null) {
            isCachedConn = true;
        } else {
            m_nioService.connect(m_address, this);
            m_pairedChannel.m_responder.startConnect();
            setCurrentState(ChannelState.WAITING_CONNECTION);
        }
    }

    @Override
    public void onResponseReady() {
        // Sends whatever finishCipher still holds, then the empty LAST_OUTER_PACKET. Through the
        // gateway, handleOutbound frames that empty array as a chunk of size "0", which ends the
        // chunked POST body.
        byte finalResponse[] = finishCipher();
        if (finalResponse != null && finalResponse.length > 0) {
            handleOutbound(finalResponse);
        }

        handleOutbound(LAST_OUTER_PACKET);
    }

    @Override
    public void onCompleted() {
        // The client side has finished, so the channel only waits for the server to disconnect.
        switchState(ChannelState.WAITING_DISCONNECT);
    }


    /**
     * Empty marker; its length 0 is what becomes the final zero-size chunk when framed.
     */
    public static final byte LAST_OUTER_PACKET[] = new byte[0]; //Empty array

    /**
     * Determines the next {@link ChannelState} for the read cycle, based
     * on the headers.
     */
    public final ChannelState nextReadState() {
        // Chooses how the body is read from the headers just parsed; through the gateway these are
        // the gateway's outer headers. A 204 response and "Content-Length: 0" both give
        // WAITING_DISCONNECT, a chunked response gives chunk reading, "Content-Length: 512" gives
        // fixed-length reading, and a missing length (the -1 default) means reading until close.
        if (hasNoBody()) {
            return ChannelState.WAITING_DISCONNECT;
        } else if (mHttpHeaders.isChunked()) {
            return ChannelState.READ_CHUNK_SIZE;
        } else {
            contentLength = mHttpHeaders.getContentLength(-1l);
            if (contentLength >= 0l) {
                return contentLength > 0l ? ChannelState.READ_FIXED_LENGTH_CONTENT : ChannelState.WAITING_DISCONNECT;
            } else {
                // No content length given: read until the connection closes
                return ChannelState.READ_VARIABLE_LENGTH_CONTENT;
            }
        }
    }


    /**
     * Figures out if the HTTP response to this request has no body.
     */
    public final boolean hasNoBody() {
        // Status codes 1xx, 204, 205 and 304 are treated as having no body, so readHeaders
        // releases the connection right after the headers.
        if (responseCode >= 100 && responseCode < 200) {
            return true;
        } else if (responseCode == 204 || responseCode == 205 || responseCode == 304) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Cleans the response headers read from a direct server before they are forwarded to the
     * client. Names listed in Connection are removed first, e.g. "Connection: keep-alive, X-Foo"
     * removes "keep-alive" and "X-Foo". Then every name isHopByHopHeader flags is removed, and a
     * Date header is added when none is present.
     */
    public final void prepareRequestHeaders() {

        // Remove the headers listed in Connection
        if (mHttpHeaders.contains("Connection")) {
            Iterator iterator = mHttpHeaders.getAll("Connection").iterator();
            while (iterator.hasNext()) {
                String s  = (String)iterator.next();
                String[] splits = s.split(",");
                for (String key: splits) {
                    mHttpHeaders.remove(key.trim());
                }
            }
        }

        for (Iterator<String> iterator = mHttpHeaders.names().iterator(); iterator.hasNext(); ) {
            String name = iterator.next();
            if (ProxyChannel.isHopByHopHeader(name)) {
                mHttpHeaders.remove(name);
            }
        }

        // Add Date header
        if (!mHttpHeaders.contains("Date"))
            mHttpHeaders.setDate(new Date());

        mHttpHeaders.normalize(true, false);
    }

    /**
     * Removes Content-Length, Transfer-Encoding and Trailer from the parsed chunk trailer, since
     * these must not appear in a trailer sent on to the client.
     */
    public final void stripTrailingHeaders() {

        for (Iterator<String> iterator = mHttpHeaders.names().iterator(); iterator.hasNext(); ) {
            String name = iterator.next();
            if (isStrippedHeader(name)) {
                mHttpHeaders.remove(name);
            }
        }
    }

    /**
     * Reads the chunk trailer and forwards it to the client.
     */
    public final boolean readFooter(ByteCursor buff) throws NumberFormatException, IOException {
        // The superclass parses trailer lines into mHttpHeaders and returns false until the blank
        // line that ends them. A direct connection forwards the cleaned trailer and the closing
        // CRLF; through the gateway it is consumed. Then buffers are dropped and the connection
        // goes back to the pool if route allows.
        if (!super.readHeaders(buff)) {
            return false;
        }

        if (!viaGateway) {
            stripTrailingHeaders();
            mSeq.reset();
            HeaderCollection.writeTo(mHttpHeaders, mSeq);
            mSeq.append("\r\n");
            m_pairedChannel.handleInbound(mSeq.toBytes());
        }
        mSeq = null;
        mHttpHeaders = null;

        releaseConnection(true);
        return true;
    }

    /**
     * Without a colon, the port defaults by isSsl (443 or 80) and InetSocketAddress resolves the
     * name itself; "host:8080" is looked up explicitly with port 8080. A port that is not numeric
     * throws NumberFormatException.
     */
    public final InetSocketAddress parseSocketAddress(String componentHost, boolean isSsl) throws UnknownHostException {
        int p = componentHost.indexOf(':');
        if (-1 == p) {
            return new InetSocketAddress(componentHost, isSsl ? 443 : 80);
        } else {
            return new InetSocketAddress(lookupAddress(componentHost.substring(0, p)), Integer.parseInt(componentHost.substring(p + 1)));
        }
    }

    /**
     * The default port depends on m_isSsl, so m_isSsl must already be set, as connect does before
     * calling this.
     */
    public final InetSocketAddress resolveAddress(URI serverUri) throws UnknownHostException {
        int p = serverUri.getPort();
        if (-1 == p) {
            p = m_isSsl ? 443 : 80;
        }
        return new InetSocketAddress(lookupAddress(serverUri.getHost()), p);
    }

    /**
     * Blocking DNS lookup; UnknownHostException propagates out of connect and the constructor.
     */
    public final InetAddress lookupAddress(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    /**
     * <p/>
     * Opens the connection to the destination server, or to the gateway
     * when the request goes through it.
     *
     * @param serverUri     destination url.
     * @param componentHost host:port of an SSL destination, or null.
     * @throws IOException if it encountered problems reading or writing data in
     *                     socket streams.
     */
    public final void connect(URI serverUri, String componentHost) throws IOException {
        // Through the gateway, SSL follows the gateway URI scheme ("https"). Direct, a non-null
        // componentHost means an SSL destination and supplies the host:port; otherwise the address
        // comes from the gateway URI or serverUri.
        m_isSsl = viaGateway ? ("https".equalsIgnoreCase(currGateway.uri.getScheme())) : componentHost != null;
        if (!viaGateway && componentHost != null) {
            m_address = parseSocketAddress(componentHost, m_isSsl);
        } else {
            m_address = resolveAddress(viaGateway ? (currGateway.uri) : serverUri);
        }

        route = new ProxyConnectionManager.RouteKey(formatAddress(m_address), m_isSsl);
        // A pooled responder skips connecting; a new SSL connection gets a fresh SSLEngine from
        // the client SSL context, and its responder is kept right away so flush can start the
        // handshake.
        m_responder = ProxyConnectionManager.getInstance().takeConnection(route);

        if (m_responder != null) {
            isCachedConn = true;
        } else {
            if (!m_isSsl) {
                m_nioService.connect(m_address, GatewayHttpConnection.this);
            } else {
                m_responder = m_nioService.connectSsl(m_nioService.getClientSslContext().createSSLEngine(), m_address, GatewayHttpConnection.this);
            }
            m_pairedChannel.m_responder.startConnect();
            setCurrentState(ChannelState.WAITING_CONNECTION);
        }
    }

    @Override
    public void flush() throws IOException {
        // Called once the socket is open, and valid only in WAITING_CONNECTION. A plain connection
        // sends the first packet now; an SSL connection starts the handshake first, and onReady
        // sends the packet after it.
        switch ((ChannelState) currentState) {
            case WAITING_CONNECTION:
                setCurrentState(ChannelState.CONNECTED);
                m_pairedChannel.m_responder.notifyConnected();

                if (!m_isSsl) {
                    flushInitialPacket();
                } else {
                    ((SslResponder) m_responder).startHandshake();
                }
                break;
            default:
                throw new RuntimeException("Invalid state for connectionOpened: " + currentState);
        }
    }

    @Override
    public void handleInbound(byte[] content) {

        // Takes further client content for the server and passes it through applyCipher; a null or
        // empty result writes nothing.
        content = applyCipher(content);
        if (content != null && content.length > 0) {
            handleOutbound(content);
        }
    }

    @Override
    public void handleOutbound(byte[] content) {
        // Checked before the state switch, so content arriving with no writable responder is
        // dropped without error.
        if (m_responder == null || !m_responder.isWritable()) {
            // No writable connection: the content is dropped.
            return;
        }

        // The states with these ordinals do not accept content
        switch (((ChannelState) currentState).ordinal()) {
            case 0:
            case 11:
            case 12:
            case 13:
                throw new RuntimeException("Invalid state for respond: " + currentState);
            default:
                // Through the gateway each piece becomes one chunk: its hex length, NEW_LINE, the
                // bytes and NEW_LINE, so 300 bytes are sent with the size "12c". Direct
                // connections write the bytes as they are.
                if (viaGateway) {
                    //Do "outgoing" transform of content
                    GatewayResponder responder = m_responder;
                    byte[][] parts = new byte[4][];
                    parts[0] = Integer.toHexString(content.length).getBytes(US_ASCII);
                    parts[1] = NEW_LINE;
                    parts[2] = content;
                    parts[3] = NEW_LINE;
                    responder.write(BufferUtils.concat(parts));
                } else
                    m_responder.write(content);

                break;
        }
    }

    /**
     * @param buff {@link ByteCursor} with the data received from the server.
     * @throws IOException if it encountered problems reading or writing data in
     *                     socket streams.
     */
    @Override
    public void parseInput(ByteCursor buff) throws IOException {
        // Handles the current state once per call; each step leaves currentState set so the next
        // call continues where this one stopped. A state not listed, such as waiting for a
        // connection, throws.
        switch ((ChannelState) currentState) {
            case SKIP_CONTROL_CHARS:
                advanceToNonControl(buff, ChannelState.READ_INITIAL);
                break;
            case READ_INITIAL:
                readInitialLine(buff);
                break;
            case READ_HEADERS:
                readHeaders(buff);
                break;
            case READ_VARIABLE_LENGTH_CONTENT:
                m_pairedChannel.handleInbound(buff.readRest());
                break;
            case READ_FIXED_LENGTH_CONTENT:

                // Takes all remaining bytes without capping at contentLength. With contentLength
                // 1000 and packets of 600 and 400 bytes, the total reaches 1000 on the second
                // packet and the connection is released for reuse.
                byte[] data = buff.readRest();
                contentServed += data.length;
                m_pairedChannel.handleInbound(data);

                if (contentServed >= contentLength) {
                    releaseConnection(true);
                }

                break;
            case READ_CHUNK_SIZE:
                readChunkSize(buff);
                break;
            case READ_CHUNKED_CONTENT:
                readChunkedContent(buff);
                break;
            case READ_CHUNK_DELIMITER:
                readChunkDelimiter(buff);
                break;
            case READ_CHUNK_FOOTER:
                readFooter(buff);
                break;
            // Bytes after the response is complete are discarded.
            case WAITING_DISCONNECT:  // Swallow any trailing bytes from the server
                buff.skipRemaining();
                break;
            default:
                throw new RuntimeException("Invalid state for packetReceived: " + currentState);
        }
    }

    /**
     * Builds the first packet to send: the gateway headers (when the request
     * goes through the gateway), followed by the request line and content.
     */
    public final void buildInitialPacket(String[] requestLine, String componentHost, byte[] postContent, boolean isLastContent) {
        String proxyForThis = viaGateway ? "PROXY" : "DIRECT";
        AppLogger.logInfo(LOG_TAG, "Request route: ", proxyForThis);
        List parts = new ArrayList<>(10);

        if (viaGateway) {
            //Setup top half of headers directed to gateway
            mSeq.append("POST ").append(normalizeUri(currGateway.uri).toString()).append(" HTTP/1.1\r\n");
            mSeq.append("Host: ").append(currGateway.uri.getHost()).append("\r\n");
            mSeq.append("Transfer-Encoding: Chunked\r\n");
            mSeq.append("Content-Type: application/octet-stream\r\n");
            mSeq.append("Accept: */*\r\n");
            mSeq.append("User-Agent: MaaS36Gateway/1.0\r\n");
            mSeq.append("MEG-REQUESTOR-TYPE: ").append(GatewayProxyApiImpl.INSTANCE.getRequestorApp().name()).append("\r\n");
            mSeq.append("Connection").append(": ").append("keep-alive").append("\r\n");
            if (currGateway.isGatewayFileShare)
                mSeq.append("MEG-GATEWAY-WEBDAV-REQ: 1").append("\r\n");

            mSeq.append("MEG-REQUEST-TYPE: ").append("PROXY").append("\r\n");
            if (componentHost != null)
                mSeq.append("MEG-USE-SSL: ").append("1").append("\r\n");

            // The modulo keeps the last seven digits of the millisecond clock, e.g. 1234567890123
            // gives 7890123.
            requestId = currGateway.deviceId + "-" + System.currentTimeMillis() % 10000000L;
            mSeq.append("MEG-REQ-ID: ").append(requestId).append("\r\n");

            mSeq.append("MEG-DEVICE-ID: ").append(currGateway.deviceId).append("\r\n");

            if (currGateway.accessMethod == GatewayProxyApi.GatewayConfig.AccessMethod.RELAY) {
                mSeq.append("MEG-RL-AUTH-TOKEN: ").append(currGateway.rlAuthToken).append("\r\n");
            }
            mSeq.append("MEG-GW-AUTH-TOKEN: ").append(currGateway.gwAuthToken).append("\r\n");
            mSeq.append("MEG-GW-IV-OFFSET: ").append(Long.toString(ivCounter)).append("\r\n");
            mSeq.append("MEG-PROTOCOL-VERSION: ").append("5").append("\r\n");
            // The certificate-accept header is added only when the SSL host is in the gateway's
            // trusted list. A host is taken only from a componentHost that contains a port.
            List<String> trustedSites = currGateway.sslTrustedSites;
            if (trustedSites != null && trustedSites.size() != 0) {
                String site = null;
                if (componentHost != null && componentHost.contains(":")) {
                    int idx = componentHost.indexOf(":");
                    site = componentHost.substring(0, idx);
                }
                if (trustedSites.contains(site)) {
                    mSeq.append("MEG-GW-UNTRUST-CERT: ACCEPT").append("\r\n");
                }
            }
            // Certificate auth takes precedence; if neither flag is set, no auth-method header is
            // sent.
            if (currGateway.isGatewayAuthCert) {
                mSeq.append("MEG-GW-AUTH-METHOD: CERTIFICATE").append("\r\n");
            } else if (currGateway.isDeviceCertUsedForAuth) {
                mSeq.append("MEG-GW-AUTH-METHOD: MAAS360AUTH").append("\r\n");
            }

            //End of headers
            mSeq.append("\r\n");

            parts.add(mSeq.toBytes());
            mSeq.reset();
            AppLogger.logInfo(LOG_TAG, "Request Gateway: ", this.currGateway.uri.toString());
            AppLogger.logInfo(LOG_TAG, "Request Id: ", requestId);
        }

        String path = extractPath(requestLine[1]);
        AppLogger.logInfo(LOG_TAG, "Request: ", requestLine[0], " ", path);

        //Figure out which host we're connecting to and find its port
        requestHost = resolveHost(requestLine[1], componentHost);
        AppLogger.logInfo(LOG_TAG, "Request host: ", requestHost);

        mSeq.append(requestLine[0]).append(" "); // METHOD
        mSeq.append(path).append(" "); // PATH
        mSeq.append(requestLine[2]).append("\r\n"); // HTTP VERSION
        byte[] requestLineContent = mSeq.toBytes();
        mSeq.reset();

        // Through the gateway, the request line and content go out as one chunk
        if (viaGateway) {
            // The request line and first content are joined and passed through applyCipher as one
            // unit, with finishCipher's output appended when this is the last content. The result
            // becomes a single hex-sized chunk, followed by the zero-size last chunk when
            // isLastContent is set.
            byte[] wrappedPayload = applyCipher(BufferUtils.concat(requestLineContent, postContent));
            if (isLastContent) {
                wrappedPayload = BufferUtils.concat(wrappedPayload, finishCipher());
            }
            if (wrappedPayload != null && wrappedPayload.length > 0) {
                parts.add(Integer.toHexString(wrappedPayload.length).getBytes(US_ASCII));
                parts.add(NEW_LINE);
                parts.add(wrappedPayload);
                parts.add(NEW_LINE);
            }
            if (isLastContent) {
                parts.add(EmptyLastHttpContent);
            }
        } else {
            // Direct requests send the request line and any content unchanged.
            parts.add(requestLineContent);
            if (postContent != null) {
                parts.add(postContent);
            }
        }
        initialPacket = BufferUtils.concat(parts);
    }

    /**
     * @param statusLine         First line of error (409 Error, etc)
     * @param httpResponseBody   Value to use as response body (HTML)
     */
    public final void sendErrorResponse(String statusLine, String httpResponseBody) {
        // Builds a complete response (status line, HTML content type, byte-counted Content-Length,
        // blank line, body) and sends it to the client through the paired channel. Callers use it
        // before releaseConnection, which clears m_pairedChannel.
        mSeq.reset();
        mSeq.append(statusLine);
        mSeq.append("\r\n");
        mSeq.append("Content-Type: text/html; charset=UTF-8");
        mSeq.append("\r\n");
        mSeq.append("Content-Length: ");
        //The body goes out as UTF-8; its closing line endings are counted in Content-Length
        byte[] body = (httpResponseBody + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters: a body "é" is 2 bytes plus the 4
        // line-ending bytes, giving 6.
        mSeq.append(String.valueOf(body.length));
        mSeq.append("\r\n");

        //End of headers
        mSeq.append("\r\n");

        m_pairedChannel.handleOutbound(BufferUtils.concat(mSeq.toBytes(), body));
    }

    @Override
    public void close() {
        // Clears the client reference and closes the responder if this channel still holds one; a
        // responder already returned to the pool has been set to null and is not closed.
        m_pairedChannel = null;
        if (m_responder != null)
            m_responder.close();
    }

    @Override
    public void onReady() {
        // Called after the SSL handshake completes; the first packet can only be written then.
        flushInitialPacket();
    }

    @Override
    public void onDisconnect() {
        // The paired channel is notified once and then dropped; it may already be null if
        // releaseConnection ran first.
        switchState(ChannelState.WAITING_DISCONNECT);

        if (m_pairedChannel != null) {
            m_pairedChannel.onCompleted();
            m_pairedChannel = null;
        }
    }

    /**
     * Reads HTTP response headers and prepares state for reading content.
     *
     * @param buff {@link ByteCursor} to read data from.
     * @throws IOException if it encountered problems reading or writing data in
     *                     socket streams.
     */
    @Override
    public boolean readHeaders(ByteCursor buff) throws NumberFormatException, IOException {
        // The superclass collects headers into mHttpHeaders and returns false until they are
        // complete. The page prefixes built next are used only on the error paths below.
        if (!super.readHeaders(buff)) {
            return false;
        }

        String errorPageTitle = StringLocalizer.getString("webpageNotAvailable", "Webpage not available");
        String errorMessageHeader = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"><title>" + errorPageTitle + "</title></head><body><h2>" + errorPageTitle + "</h2><p>" + StringLocalizer.getString("webpageLoadFailed",
                "The webpage could not be loaded because:")
                + "</p><p>";
        String ntlmErrorMessageHeader = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"><title>NTLM Failure</title></head><body><p>" +
                StringLocalizer.getString("ntlmAuthFailure", "Authentication in progress. Please wait...") +
                "</p></body></html>";

        //Handle keep-alive for route
        if (route != null) {
            // Only an exact, case-insensitive "close" value stops pooling.
            String val = mHttpHeaders.getValue("Connection");
            if (val != null && "close".equalsIgnoreCase(val)) {
                route = null;
            }
        }

        if (viaGateway) {
            String servicedByGw = mHttpHeaders.getValue(HEADER_GATEWAY_SERVICED_BY);
            String servicedTime = mHttpHeaders.getValue(HEADER_GW_SERVICED_AT_TIMESTAMP);
            if (currGateway.accessMethod == GatewayProxyApi.GatewayConfig.AccessMethod.RELAY) {
                String servicedByRl = mHttpHeaders.getValue(HEADER_RELAY_SERVICED_BY);
                String servicedTimeRl = mHttpHeaders.getValue(HEADER_RL_SERVICED_AT_TIMESTAMP);
                AppLogger.logInfo(LOG_TAG, new StringBuilder("Request Id: ").append(requestId)
                        .append(" Serviced by Gateway node: ").append(servicedByGw)
                        .append(" Relay node: ").append(servicedByRl)
                        .append(" Relay Time: ").append(formatTime(servicedTimeRl))
                        .append(" Gateway Time: ").append(formatTime(servicedTime)).toString());
            } else {
                AppLogger.logInfo(LOG_TAG, new StringBuilder("Request Id: ").append(requestId)
                        .append(" Serviced by Gateway node: ").append(servicedByGw)
                        .append(" Gateway Time: ").append(formatTime(servicedTime)).toString());
            }

            // On a 200 the response is used; a 3001 error only triggers the auth listener, with
            // status 200, and the body is still read. A 3002 error instead replaces the response
            // with an NTLM page and ends it.
            if (responseCode == 200) {
                //Handle compressed flag
                try {
                    // Through the gateway the response body may be compressed; a missing or
                    // non-numeric flag leaves isResponseCompressed as it was.
                    isResponseCompressed = Integer.valueOf(mHttpHeaders.getValue(HEADER_MEG_COMPRESSED)).intValue() == 1 ? true : false;
                    AppLogger.logInfo(LOG_TAG, new StringBuilder("Request Id: ").append(requestId).append(" Response compressed: ").append(String.valueOf(isResponseCompressed)).toString());
                } catch (NumberFormatException e) {
                }

                //Look for error status
                int gatewayError = -1;
                try {
                    gatewayError = Integer.valueOf(mHttpHeaders.getValue(HEADER_GATEWAY_ERROR_CODE));
                } catch (NumberFormatException e) {

                }
                if (gatewayError == ERR_FAILED_AUTH) {
                    AppLogger.logWarn(LOG_TAG, "Request Id: " + requestId, " received error: 3001");
                    GatewayProxyApi.AuthFailureListener callbackListener = GatewayProxyApiImpl.INSTANCE.getAuthFailureListener();
                    if (callbackListener != null && !ignoreAuthFailure) {
                        callbackListener.onAuthFailure(currGateway.identifier, 200);
                    }
                }

                if (gatewayError == ERR_FAILED_AUTH_NTLM) {
                    String authType = mHttpHeaders.getValue(REQUIRED_USER_AUTH_TYPE);
                    String realm = mHttpHeaders.getValue(REQUIRED_USER_REALM);
                    int errorSubCode = 0;
                    try {
                        errorSubCode = Integer.valueOf(mHttpHeaders.getValue(MEG_GW_ERROR_SUBCODE));
                    } catch (NumberFormatException e) {
                        AppLogger.logDebug(LOG_TAG, "Request Id: " + requestId, " Sub error code not received");
                    }
                    AppLogger.logDebug(LOG_TAG, "Request Id: " + requestId, " WWW-Authenticate Value : " + mHttpHeaders.getValue("REQUIRED_WWW_AUTH_HEADER"));
                    AppLogger.logDebug(LOG_TAG, "Request Id: " + requestId, " Auth type : " + authType);
                    AppLogger.logDebug(LOG_TAG, "Request Id: " + requestId, " Realm Value : " + realm);
                    AppLogger.logWarn(LOG_TAG, "Request Id: " + requestId, " received error: 3002");
                    AppLogger.logWarn(LOG_TAG, "Request Id: " + requestId, " Sub error code: " + errorSubCode);
                    GatewayProxyApi.WebsiteAuthFailureListener callbackListener = GatewayProxyApiImpl.INSTANCE.getWebsiteAuthFailureListener();
                    if (callbackListener != null && !ignoreAuthFailure) {
                        callbackListener.onFailure(currGateway.guid, 200, requestHost, authType, realm, errorSubCode);
                    }
                    // The NTLM page replaces the response, the connection is not pooled, and
                    // returning early skips the body-state logic below.
                    sendErrorResponse("HTTP/1.1 401 Gateway website auth error", ntlmErrorMessageHeader);
                    releaseConnection(false);
                    mSeq.reset();
                    return true;
                }
            } else if (responseCode == 502) {
                int gatewayError = -1;
                String sslUntrustedHost = null;
                try {
                    gatewayError = Integer.valueOf(mHttpHeaders.getValue(HEADER_GATEWAY_ERROR_CODE));
                } catch (NumberFormatException e) {

                }
                sslUntrustedHost = sslHost;
                String description = mHttpHeaders.getValue(HEADER_GATEWAY_ERROR_MSG);
                AppLogger.logWarn(LOG_TAG, new StringBuilder("Request Id: ").append(requestId).append(" received error: ").append(gatewayError).append(", message: ").append(description).toString());
                //Format the error in the body
                String title = "";
                String errorMessage = "";
                switch (gatewayError) {
                    case ERR_UNKNOWN_ERROR:
                        title = "Unknown Error";
                        errorMessage = errorMessageHeader + StringLocalizer.getString("unknownErrorBody",
                                "Unknown Gateway Error. Try again. If the problem persists, contact your IT Administration for assistance.")
                                + responseBodyFooter;
                        break;
                    case ERR_INTERNAL_ERROR:
                        title = "Internal Error";
                        errorMessage = errorMessageHeader + StringLocalizer.getString("internalErrorBody",
                                "Internal Gateway Error. Try again. If the problem persists, contact your IT Administration for assistance.")
                                + responseBodyFooter;
                        break;
                    case ERR_UNKNOWN_HOST:
                        title = "Unknown Host";
                        errorMessage = errorMessageHeader + StringLocalizer.getString("unknownHostErrorBody",
                                "Unable to reach the Intranet website. Check if the specified URL is valid and try again. If the problem persists, contact your IT Administration for assistance.")
                                + responseBodyFooter;
                        break;
                    case ERR_INBOUND_PROXY_ERROR:
                        title = "Proxy Error";
                        errorMessage = errorMessageHeader + StringLocalizer.getString("proxyErrorBody",
                                "Proxy error occurred. Try again. If the problem persists, contact your IT Administration for assistance.")
                                + responseBodyFooter;
                        break;
                    case ERR_SSL_ERROR:
                        title = "SSL Error";
                        int sslCertErrorCode = -1;
                        boolean isUntrusted = false;
                        try {
                            sslCertErrorCode = Integer.valueOf(mHttpHeaders.getValue(HEADER_MEG_GW_CERT_ERROR_CODE));
                        } catch (NumberFormatException e) {

                        }
                        try {
                            isUntrusted = Boolean.valueOf(mHttpHeaders.getValue(HEADER_MEG_GW_HANDLE_UNTRUSTED_CERT));
                        } catch (Exception e) {
                        }
                        // Codes 1 to 5 show the policy-blocked untrusted-certificate page; any
                        // other code shows the generic SSL page naming the HTML-encoded host.
                        if (sslCertErrorCode >= 1 && sslCertErrorCode <= 5) {
                            title = "SSL Error";
                            errorMessage = SSL_RESPONSE_BODY_HEADER_UNTRUSTED + StringLocalizer.getString("sslUntrustedBody",
                                    "This webpage has been blocked as per corporate policy. The security certificate presented by the website is not valid. Please contact your IT administration for further assistance.")
                                    + responseBodyFooter;
                        } else {
                            title = "SSL Error";
                            errorMessage = SSL_RESPONSE_BODY_HEADER + StringLocalizer.getString("sslErrorBody",
                                    "The certificate presented by the server is not valid. MaaS360 cannot guarantee that you are indeed communicating with ")
                                    + TextUtils.htmlEncode(String.valueOf(sslHost)) + "." + responseBodyFooter;
                        }
                        // The SSL failure listener is called only for codes 1 to 5, with a
                        // non-empty host, the gateway's untrusted-handling flag set, and a
                        // trusted-site list that exists but does not contain the host. In the
                        // other cases here, an error is logged instead.
                        if (sslCertErrorCode >= 1 && sslCertErrorCode <= 5 && !TextUtils.isEmpty(sslUntrustedHost) && isUntrusted) {
                            AppLogger.logWarn(LOG_TAG, "Request Id: " + requestId, " received error: 1003", " gateway error code: " + sslCertErrorCode);
                            List<String> sslTrustedSites = currGateway.sslTrustedSites;
                            if (sslTrustedSites != null && !sslTrustedSites.contains(sslUntrustedHost)) {
                                GatewayProxyApi.SslFailureListener callbackListener = GatewayProxyApiImpl.INSTANCE.getSslFailureListener();
                                if (callbackListener != null) {
                                    callbackListener.onSslFailure(sslUntrustedHost, sslCertErrorCode);
                                }
                            } else {
                                AppLogger.logError(LOG_TAG, "Getting ssl untrusted error for trusted site: ", sslUntrustedHost, " for Request Id: " + requestId, " failed with SSL error: " + sslCertErrorCode);
                            }
                        }
                        break;
                    case ERR_TIME_OUT:
                        title = "Resource Timeout";
                        errorMessage = errorMessageHeader + StringLocalizer.getString("resourceTimeoutBody",
                                "Unable to reach the Intranet website. Try again. If the problem persists, contact your IT Administration for assistance.")
                                + responseBodyFooter;
                        break;
                    default:
                        title = "Unknown Error";
                        errorMessage = errorMessageHeader + StringLocalizer.getString("unknownErrorBody",
                                "Unknown Gateway Error. Try again. If the problem persists, contact your IT Administration for assistance.")
                                + responseBodyFooter;
                        break;
                }
                // The title becomes the reason phrase, e.g. "HTTP/1.1 502 SSL Error".
                sendErrorResponse("HTTP/1.1 502 " + title, errorMessage);
                releaseConnection(false);
                mSeq.reset();
                return true;
            }
        } else {
            // Direct responses have their headers cleaned and written out again, followed by the
            // blank line, before the body.
            prepareRequestHeaders();
            mSeq.reset();
            HeaderCollection.writeTo(mHttpHeaders, mSeq);
            mSeq.append("\r\n");

            m_pairedChannel.handleInbound(mSeq.toBytes());
        }

        // The next state is computed before mHttpHeaders is cleared, because nextReadState reads
        // the parsed headers.
        ChannelState nextState = nextReadState();
        mSeq.reset();
        mHttpHeaders = null;
        setCurrentState(nextState);

        // A response with no body is complete here, so the connection is offered back to the pool
        // at once.
        if (nextState == ChannelState.WAITING_DISCONNECT) {
            releaseConnection(true);
        }

        return true;
    }


    /**
     * Returns the connection to the pool when it can be kept alive,
     * otherwise waits for the disconnect.
     */
    public final void releaseConnection(boolean keepAlive) {
        // Pooling needs both keepAlive and a route. The responder is released, handed to the pool
        // and dropped from this channel so a later close does not close it. Otherwise the channel
        // waits for the disconnect. In both cases the paired channel gets onResponseReady once and
        // is then cleared.
        if (keepAlive && route != null) {
            setCurrentState(ChannelState.KEPT_ALIVE);
            m_responder.release();
            ProxyConnectionManager.getInstance().returnConnection(route, m_responder);
            m_responder = null;
        } else {
            switchState(ChannelState.WAITING_DISCONNECT);
        }

        if (m_pairedChannel != null) {
            m_pairedChannel.onResponseReady();
            m_pairedChannel = null;
        }
    }

    /**
     * Turns a millisecond epoch value into a local-format date string; a null or non-numeric value
     * gives an empty string, so logging never fails.
     */
    public final String formatTime(String time){
        try {
            long millisUTC = Long.parseLong(time);
            Date d = new Date(millisUTC);
            return d.toLocaleString();
        } catch (Exception e){
        }
        return "";
    }
}
