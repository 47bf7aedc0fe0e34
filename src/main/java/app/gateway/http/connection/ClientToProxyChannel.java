/*
 * Parses HTTP requests arriving from a client on the proxy's listening socket and relays them to
 * an upstream connection. Input goes through parseInput, which dispatches on the current
 * ParseState: leading control characters are skipped, the request line and headers are read,
 * headers are rewritten and a gateway is chosen, then a GatewayHttpConnection is created and the
 * channel waits in PAIRING. Bytes that arrive before pairing are buffered and replayed by
 * onPaired, after which the body is forwarded as fixed-length, chunked or unbounded content. A
 * CONNECT request is answered with 200 and either tunnelled or switched to TLS on this same
 * channel, so the inner request is parsed from the start again. Response bytes come back through
 * handleInbound, which decrypts and optionally inflates them before writing to the responder.
 */
package app.gateway.http.connection;

import android.text.TextUtils;

import app.logging.AppLogger;
import gateway.config.impl.GatewayProxyApiImpl;
import app.buffer.BufferUtils;
import app.buffer.ByteCursor;
import app.buffer.CharBuilder;
import app.buffer.headers.HeaderCollection;
import app.core.common.network.proxy.server.io.WriteQueue;
import app.gateway.http.responder.impl.SslResponder;
import app.nio.NioService;
import gateway.config.GatewayProxyApi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.net.ssl.SSLException;

public class ClientToProxyChannel
  extends ProxyChannel
{
  /**
   * Limit in bytes on data buffered before pairing; above it the responder is paused, and onPaired
   * resumes it.
   */
  public static final int MAX_POST_BUFFER_SIZE = 32768;
  public static final String CONNECT = "CONNECT";
  /**
   * Host and port target taken from a CONNECT request line; connectUpstream clears it.
   */
  public String mSslHostPort;
  public URI mRemoteUrl;
  /**
   * Request line split into method, target and version; parseRequestUri may rewrite the target in
   * place before the array is handed upstream.
   */
  public String[] mInitialLineParts;
  public boolean ignoreAuthFailure = false;
  /**
   * Raw byte arrays received while PAIRING, kept in arrival order and replayed through parseInput
   * once paired; null when nothing is buffered.
   */
  public List mOverflowPackets;
  public int mOverflowPacketSize = 0;
  /**
   * State entered when onPaired runs, chosen in readHeaders from how the request body is framed.
   */
  public ParseState nextStateAfterConnect;
  /**
   * Reused across calls so a chunk-size line split over several packets accumulates until its line
   * end arrives.
   */
  private final CharBuilder mChunkSizeLine = new CharBuilder(128);
  
  public ClientToProxyChannel(NioService nioService, final SocketChannel channel, final InetSocketAddress address) throws IOException
  {
    super(nioService, channel, address);

    this.setCurrentState(ParseState.SKIP_CONTROL_CHARS);
    // The socket is registered with an engine from the server SSL context, and this channel
    // receives its callbacks.
    this.m_nioService.register(this.m_socketChannel, this.m_address, this.m_nioService.getServerSslContext().createSSLEngine(), this, false);
    
    ProxyTimeoutHandler.getInstance().scheduleAdd(this);
  }
  
  @Override
  public void onError(final Exception ex)
  {
    // DISCONNECTED makes handleOutbound throw if a write is still attempted on an open responder.
    this.setCurrentState(ParseState.DISCONNECTED);
    AppLogger.logDebug("ClientToProxyChannel", new String[] { "Connection closed." });
    ProxyTimeoutHandler.getInstance().scheduleRemove(this);
    super.onError(ex);
  }
  
  @Override
  public void parseInput(final ByteCursor byteCursor) throws IOException {
    // In PAIRING nothing can be forwarded yet, so the whole remainder is buffered;
    // READ_VARIABLE_LENGTH_CONTENT forwards everything with no end tracking.
    switch ((ParseState)this.currentState) {
      case SKIP_CONTROL_CHARS:
        this.advanceToNonControl(byteCursor, ParseState.READ_INITIAL);
        break;
      case READ_INITIAL:
        this.readInitialLine(byteCursor);
        break;
      case READ_HEADERS:
        this.readHeaders(byteCursor);
        break;
      case PAIRING:
        this.bufferOverflowPacket(byteCursor.readRest());
        break;
      case READ_VARIABLE_LENGTH_CONTENT:
        this.m_pairedChannel.handleInbound(byteCursor.readRest());
        break;
      case READ_FIXED_LENGTH_CONTENT:
        final byte[] rest = byteCursor.readRest();
        this.contentServed += rest.length;
        this.m_pairedChannel.handleInbound(rest);
        // With contentLength 100 and packets of 60 then 40 bytes, the second packet brings
        // contentServed to 100 and completeIfDone signals the paired channel.
        if (this.contentServed >= this.contentLength) {
          this.completeIfDone();
          break;
        }
        break;
      case READ_CHUNK_SIZE:
        this.readChunkSize(byteCursor);
        break;
      case READ_CHUNK_DELIMITER:
        this.readChunkDelimiter(byteCursor);
        break;
      case READ_CHUNKED_CONTENT:
        this.readChunkedContent(byteCursor);
        break;
      case READ_CHUNK_FOOTER:
        this.readChunkFooter(byteCursor);
        break;
      case READ_COMPLETED:
        byteCursor.skipRemaining();
        break;
      default:
        throw new RuntimeException("Invalid state for packetReceived: " + this.currentState);
    }
  }
  
  /**
   * Reads trailer lines after a zero-size chunk with the inherited header reader, returning false
   * until they are complete; then the trailers and a closing CRLF are forwarded and the request is
   * marked done.
   */
  public final boolean readChunkFooter(final ByteCursor byteCursor) throws NumberFormatException, IOException {
    final CharBuilder charBuilder = new CharBuilder(128);
    if (!super.readHeaders(byteCursor)) {
      return false;
    }
    charBuilder.reset();
    HeaderCollection.writeTo(this.mHttpHeaders, charBuilder);
    charBuilder.append("\r\n");
    this.m_pairedChannel.handleInbound(charBuilder.toBytes());
    this.mHttpHeaders = null;
    this.setCurrentState(ParseState.READ_COMPLETED);
    this.completeIfDone();
    return true;
  }
  
  /**
   * Discards bytes up to the LF that ends a chunk's data, forwards NEW_LINE in their place and
   * goes back to reading a size; returns false if the cursor runs out first.
   */
  public final boolean readChunkDelimiter(final ByteCursor byteCursor) {
    while (byteCursor.hasRemaining()) {
      if (byteCursor.readByte() == 10) {
        this.m_pairedChannel.handleInbound(ProxyChannel.NEW_LINE);
        this.setCurrentState(ParseState.READ_CHUNK_SIZE);
        return true;
      }
    }
    return false;
  }
  
  /**
   * The size line is forwarded re-terminated with CRLF; a size of 0 leads to READ_CHUNK_FOOTER for
   * trailers, any other size to READ_CHUNKED_CONTENT.
   */
  public final boolean readChunkSize(final ByteCursor byteCursor) {
    final CharBuilder charBuilder = this.mChunkSizeLine;
    if (!ProxyChannel.readLine(charBuilder, byteCursor, 20)) {
      return false;
    }
    this.chunkSize = ProxyChannel.parseHexChunkSize(charBuilder.toString());
    charBuilder.append("\r\n");
    this.m_pairedChannel.handleInbound(charBuilder.toBytes());
    charBuilder.reset();
    this.setCurrentState((this.chunkSize == 0) ? ParseState.READ_CHUNK_FOOTER : ParseState.READ_CHUNKED_CONTENT);
    return true;
  }
  
  public final boolean readChunkedContent(final ByteCursor byteCursor) {
    // At most the rest of the current chunk is taken; with chunkSize 26 and 10 bytes available, 10
    // are forwarded and 16 remain, and bytes past the chunk stay in the cursor.
    final int min = Math.min(this.chunkSize, byteCursor.remaining());
    if (min > 0) {
      this.m_pairedChannel.handleInbound(byteCursor.readBytes(min));
      this.chunkSize -= min;
      if (this.chunkSize == 0) {
        this.setCurrentState(ParseState.READ_CHUNK_DELIMITER);
      }
    }
    return true;
  }
  
  /**
   * Null or empty arrays are ignored; with 20000 bytes buffered, adding 15000 gives 35000, which
   * is over 32768 and pauses the responder.
   */
  public final void bufferOverflowPacket(final byte[] array) {
    if (array != null && array.length != 0) {
      if (this.mOverflowPackets == null) {
        this.mOverflowPackets = new ArrayList(4);
      }
      this.mOverflowPackets.add(array);
      this.mOverflowPacketSize += array.length;
      if (this.mOverflowPacketSize > this.MAX_POST_BUFFER_SIZE) {
        this.pauseResponder();
      }
    }
  }
  
  @Override
  public void onPaired(final ProxyChannel pairedChannel) {
    // The state is switched before replay so the buffered bytes are parsed by the body states
    // instead of being buffered again.
    this.setCurrentState(this.nextStateAfterConnect);
    this.m_pairedChannel = pairedChannel;
    if (this.mOverflowPackets != null) {
      try {
        for (final byte[] array : (List<byte[]>) this.mOverflowPackets) {
          this.parseInput(new ByteCursor(array));
        }
        // Cleared only after a full replay; on an exception the responder is closed with the
        // error.
        this.mOverflowPackets = null;
      }
      catch (Exception ex) {
        AppLogger.logError("ClientToProxyChannel", ex, "Exception in pairConnected. CLosing connection.");
        this.m_responder.closeOnError(ex);
      }
    }
    // mOverflowPacketSize is never reset, so this test matches the one that paused the responder.
    if (this.mOverflowPacketSize > this.MAX_POST_BUFFER_SIZE) {
      super.resumeResponder();
    }
  }
  
  @Override
  public void handleInbound(byte[] inflate)  {
    // Response bytes are decrypted first and then inflated when the paired connection reports a
    // compressed response.
    if (this.m_pairedChannel.isResponseCompressed) {
      inflate = this.inflate(this.applyCipher(inflate), false);
    }
    else {
      inflate = this.applyCipher(inflate);
    }
    this.handleOutbound(inflate);
  }
  
  @Override
  public void onResponseReady() {
    // Remaining cipher output is flushed, passed through a final inflate when compressed, written,
    // and the response completed; the pairing is dropped whether or not a responder exists.
    if (this.m_responder != null) {
      byte[] inflate;
      if (this.m_pairedChannel.isResponseCompressed) {
        inflate = this.finishCipher();
        inflate = this.inflate(inflate, true);
        this.handleOutbound(inflate);
      }
      else {
        inflate = this.finishCipher();
        this.handleOutbound(inflate);
      }
      this.m_responder.completeResponse();
    }
    this.m_pairedChannel = null;
  }
  
  @Override
  public void onCompleted() {
    if (this.m_responder != null) {
      this.m_responder.completeResponse();
    }
  }
  
  @Override
  public void onDisconnect() {
    if (this.m_pairedChannel != null) {
      // The paired channel is told first, then the responder is closed.
      this.m_pairedChannel.onCompleted();
      this.m_pairedChannel = null;
    }
    this.m_responder.close();
  }
  
  
  @Override
  public void handleOutbound(final byte[] array) {
    // Null or empty output is ignored, and writes are dropped when the responder is absent or
    // closed.
    if (array == null || array.length == 0) {
      return;
    }
    if (this.m_responder != null && this.m_responder.isOpen()) {
      switch ((ParseState)this.currentState) {
        case PAIRING:
        case DISCONNECTED:
          // No response should flow while waiting for an upstream connection or after
          // disconnecting, so writing in these states throws.
          throw new RuntimeException("Invalid state for respond: " + this.currentState);
        default:
          this.m_responder.markActive();
          this.m_responder.write(array);
          break;
      }
    }
  }
  
  public final void sendConnectEstablished(final String hostPort) throws IOException {
    // mSeq is reset before and after so the reply text does not mix with request parsing.
    this.mSeq.reset();
    this.mSeq.append("HTTP/1.1 200 OK\r\nHost: ");
    this.mSeq.append(hostPort);
    this.mSeq.append("\r\nProxy-agent: ExampleAgent/1.0\r\n");
    this.mSeq.append("Connection: Keep-Alive\r\n");
    this.mSeq.append("Proxy-Connection: Keep-Alive\r\n");
    this.mSeq.append("\r\n");
    final byte[] bytes = this.mSeq.toBytes();
    this.mSeq.reset();
    final WriteQueue.Status status = this.m_responder.write(bytes);
    // Hosts without a gateway config are tunnelled as-is; others get a TLS handshake on this channel
    if (GatewayProxyApiImpl.INSTANCE.getConfigForHost(stripPort(this.mSslHostPort)) == null) {
      // With no initial bytes, the upstream tunnel receives the client's raw bytes in
      // READ_VARIABLE_LENGTH_CONTENT.
      this.connectUpstream(null, ParseState.READ_VARIABLE_LENGTH_CONTENT);
    }
    else {
      m_isSsl = true;
      this.setCurrentState(ParseState.SKIP_CONTROL_CHARS);
      // The TLS handshake starts only after the 200 reply has left the write queue; if it is still
      // queued, the start is deferred until it is flushed.
      if (status == WriteQueue.Status.FLUSHED) {
        ((SslResponder)this.m_responder).beginHandshake();
        this.m_responder.startReading();
      } else {
        this.m_responder.whenFlushed((Runnable)new Runnable() {
          @Override
          public void run() {
            try {
              ((SslResponder)ClientToProxyChannel.this.m_responder).beginHandshake();
              ClientToProxyChannel.this.m_responder.startReading();
            } catch (SSLException ex) {
              AppLogger.logError("ClientToProxyChannel", ex, "Error in beginHandshake. CLosing connection.");
              ClientToProxyChannel.this.m_responder.closeOnError(ex);
            }
          }
        });
      }
    }
  }
  
  @Override
  public boolean readHeaders(final ByteCursor byteCursor) throws NumberFormatException, IOException {
    // After the base class has collected the headers, they are rewritten, a gateway is chosen and
    // the body framing decides the state to enter after pairing.
    if (!super.readHeaders(byteCursor)) {
      return false;
    }
    this.rewriteHeaders();
    this.selectGateway();
    try {
      // If the mode cannot be parsed, ignoreAuthFailure keeps its earlier value.
      this.ignoreAuthFailure = (Integer.valueOf(this.mHttpHeaders.getAuthFailureMode()) == 1);
    }
    catch (Exception ex) {}
    ParseState nextStateAfterConnect;
    if (!this.viaGateway) {
      nextStateAfterConnect = ParseState.READ_VARIABLE_LENGTH_CONTENT;
    }
    else if (this.mHttpHeaders.isChunked()) {
      // Body bytes already in the cursor are buffered for replay, so they go through the chunk
      // states instead of being sent raw.
      this.bufferOverflowPacket(byteCursor.readRest());
      nextStateAfterConnect = ParseState.READ_CHUNK_SIZE;
    }
    else {
      this.contentLength = this.mHttpHeaders.getContentLength(0L);
      final byte[] rest = byteCursor.readRest();
      if (this.contentLength > 0L) {
        this.bufferOverflowPacket(rest);
        nextStateAfterConnect = ParseState.READ_FIXED_LENGTH_CONTENT;
      }
      else {
        // A missing Content-Length defaults to 0, meaning no body; READ_COMPLETED also sets the
        // request-complete flag passed in connectUpstream.
        nextStateAfterConnect = ParseState.READ_COMPLETED;
      }
    }
    this.mSeq.reset();
    HeaderCollection.writeTo(this.mHttpHeaders, this.mSeq);
    this.mSeq.append("\r\n");
    // The rewritten headers plus a blank line become the initial bytes of the upstream connection.
    this.connectUpstream(BufferUtils.concat(this.mSeq.toBytes(), byteCursor.readRest()), nextStateAfterConnect);
    return true;
  }
  
  public final boolean readInitialLine(final ByteCursor byteCursor) throws NumberFormatException, IOException {
    // The request line is limited to 8000 by readLine and needs at least three parts.
    if (!ProxyChannel.readLine(this.mSeq, byteCursor, 8000)) {
      return false;
    }
    final String string = this.mSeq.toString();
    this.mSeq.reset();
    this.mInitialLineParts = splitRequestLine(string);
    if (this.mInitialLineParts.length < 3) {
      throw new RuntimeException("Invalid initialLine: " + string);
    }
    if (!"CONNECT".equals(this.mInitialLineParts[0])) {
      this.mRemoteUrl = this.parseRequestUri();
      this.setCurrentState(ParseState.READ_HEADERS);
    }
    else {
      // A CONNECT arriving inside a session already switched to TLS is refused.
      if (this.m_isSsl) {
        throw new RuntimeException("Recursive CONNECT received.");
      }
      // The CONNECT's headers are not parsed; the rest of the cursor is skipped and the reply sent at once.
      byteCursor.skipRemaining();
      this.mSslHostPort = this.mInitialLineParts[1];
      this.mInitialLineParts = null;
      this.sendConnectEstablished(this.mSslHostPort);
    }
    return true;
  }
  
  public final void selectGateway() {
    // For a CONNECT target such as "example.com:443" the host is "example.com"; otherwise it comes
    // from the parsed request URI.
    final String host = this.mSslHostPort != null ? stripPort(this.mSslHostPort) : this.mRemoteUrl.getHost();
    final List gateways = GatewayProxyApiImpl.INSTANCE.getConfigsForHost(host);
    // One matching config is used directly; with several, the gateway name header picks one and
    // falls back to the first; with none the request goes direct.
    if (gateways.size() == 1) {
      this.currGateway = (GatewayProxyApi.GatewayConfig) gateways.get(0);
      this.viaGateway = true;
    }
    else if (gateways.size() > 1) {
      final String gatewayName = this.mHttpHeaders.getGatewayName();
      if (!TextUtils.isEmpty(gatewayName)) {
        this.currGateway = GatewayProxyApiImpl.INSTANCE.getConfigByIdentifier(gatewayName);
        if (this.currGateway == null) {
          this.currGateway = (GatewayProxyApi.GatewayConfig) gateways.get(0);
        }
      }
      else {
        this.currGateway = (GatewayProxyApi.GatewayConfig) gateways.get(0);
      }
      this.viaGateway = true;
    }
    else {
      this.currGateway = null;
      this.viaGateway = false;
    }
    // A chosen gateway is kept only if it is a file-share gateway or proxying requests to gateways
    // is enabled.
    if (this.viaGateway && !this.currGateway.isGatewayFileShare && !GatewayProxyApiImpl.INSTANCE.isProxyRequestsToGateway()) {
      this.viaGateway = false;
      this.currGateway = null;
    }
    this.initCipher(Cipher.DECRYPT_MODE);
  }
  
  public final void completeIfDone() {
    // If the body ends before pairing, completion is recorded in the state; otherwise the paired
    // channel is told the request is ready.
    if (this.currentState == ParseState.PAIRING) {
      this.setCurrentState(ParseState.READ_COMPLETED);
    }
    else if (this.m_pairedChannel != null) {
      this.m_pairedChannel.onResponseReady();
    }
  }
  
  public final URI parseRequestUri() {
    try {
      URI uri = new URI(this.mInitialLineParts[1]);
      if (uri.getHost() != null && uri.getHost().startsWith(".")) {
        final String substring = uri.getHost().substring(1);
        uri = new URI(uri.getScheme(), uri.getUserInfo(), substring, uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
        this.mInitialLineParts[1] = uri.toASCIIString();
      }
      return uri;
    }
    catch (Exception ex) {
      try {
        if (this.mInitialLineParts[1].startsWith("http")) {
          final URL url = new URL(this.mInitialLineParts[1]);
          String host = url.getHost();
          if (host != null && host.startsWith(".")) {
            host = host.substring(1);
          }
          final URI uri = new URI(url.getProtocol(), url.getUserInfo(), host, url.getPort(), url.getPath(), url.getQuery(), url.getRef());
          this.mInitialLineParts[1] = uri.toASCIIString();
          return uri;
        }
        String query;
        String decode;
        if (this.mInitialLineParts[1].contains("?")) {
          final String path = this.mInitialLineParts[1].substring(0, this.mInitialLineParts[1].indexOf("?"));
          query = this.mInitialLineParts[1].substring(this.mInitialLineParts[1].indexOf("?") + 1);
          decode = path;
        }
        else {
          query = null;
          decode = this.mInitialLineParts[1];
        }
        // For a target like "/a b?x=1" the first parse fails on the space; path and query are
        // decoded and the multi-argument URI constructor quotes illegal characters, giving
        // "/a%20b?x=1".
        final URI uri = new URI(null, null, null,
                -1,
            URLDecoder.decode(decode, "UTF-8"),
            (query != null) ? URLDecoder.decode(query, "UTF-8") : null,
            null);
        this.mInitialLineParts[1] = uri.toASCIIString();
        return uri;
      }
      catch (Exception ex2) {
        throw new RuntimeException("Error in parsing URI " + this.mInitialLineParts[1], ex2);
      }
    }
  }
  
  /**
   * Removes "sdch" from Accept-Encoding, so "gzip,sdch" becomes "gzip", then drops
   * Proxy-Connection, every header named in Connection, a leading dot on Host and all hop-by-hop
   * headers; Connection is set last so that removal does not strip it.
   */
  public final void rewriteHeaders() {
    final String acceptEncoding = this.mHttpHeaders.get("Accept-Encoding");
    if (acceptEncoding != null && !acceptEncoding.isEmpty()) {
      this.mHttpHeaders.set("Accept-Encoding", acceptEncoding.replace(",sdch", "").replace("sdch", ""));
    }
    if (this.mHttpHeaders.contains("Proxy-Connection")) {
      this.mHttpHeaders.remove("Proxy-Connection");
    }
    if (this.mHttpHeaders.contains("Connection")) {
      final Iterator iterator = this.mHttpHeaders.getAll("Connection").iterator();
      while (iterator.hasNext()) {
        final String[] split = ((String)iterator.next()).split(",");
        for (int length = split.length, i = 0; i < length; ++i) {
          this.mHttpHeaders.remove(split[i].trim());
        }
      }
    }
    final String host = this.mHttpHeaders.getHost();
    if (host != null && host.startsWith(".")) {
      this.mHttpHeaders.setHost((CharSequence)host.substring(1));
    }
    final Iterator iterator3 = this.mHttpHeaders.names().iterator();
    while (iterator3.hasNext()) {
      final String name = (String)iterator3.next();
      if (ProxyChannel.isHopByHopHeader(name)) {
        this.mHttpHeaders.remove(name);
      }
    }
    this.mHttpHeaders.set("Connection", "keep-alive");
  }

  public static String stripPort(final String hostPort) {
    // 58 is ':'; "host:8080" gives "host", and a value without a colon is returned unchanged.
    final int index = hostPort.indexOf(58);
    if (-1 == index) {
      return hostPort;
    }
    return hostPort.substring(0, index);
  }
  
  public final void connectUpstream(final byte[] array, final ParseState nextStateAfterConnect) throws NumberFormatException, IOException {
    // Enters PAIRING and records the state to use after pairing, then creates the upstream
    // connection and clears the request-parsing fields, including mSeq.
    this.setCurrentState(ParseState.PAIRING);
    this.nextStateAfterConnect = nextStateAfterConnect;
    this.m_pairedChannel = new GatewayHttpConnection(this, this.mInitialLineParts, this.mSslHostPort, this.mRemoteUrl, array, nextStateAfterConnect == ParseState.READ_COMPLETED, this.ignoreAuthFailure);
    this.mSeq = null;
    this.mRemoteUrl = null;
    this.mSslHostPort = null;
    this.mHttpHeaders = null;
    this.mInitialLineParts = null;
  }
  
  @Override
  public void close() {
    // The paired channel is closed only when a responder exists.
    if (this.m_responder != null) {
      this.m_responder.close();
      if (this.m_pairedChannel != null) {
        this.m_pairedChannel.close();
        this.m_pairedChannel = null;
      }
    }
  }
}
