/*
 * Abstract base for one side of a proxied HTTP connection, holding its socket, responder, paired
 * peer channel, incremental header-parsing state, an optional AES/CTR cipher and a raw-deflate
 * inflater. write wraps incoming bytes in a ByteCursor and calls the subclass's parseInput until
 * the cursor is drained; subclasses build their state machines from readLine, readHeaders,
 * advanceToNonControl and the line-splitting helpers. The pairing constructor copies gateway
 * settings and the IV counter from its peer, so both sides derive the same IV, then sets up
 * encryption. onClose and onPairing pause and resume the peer's responder, and onError drops
 * references and terminates the peer's active responder.
 */
package app.gateway.http.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.proxy.channel.Channel2;
import app.buffer.ByteCursor;
import app.buffer.CharBuilder;
import app.buffer.BufferUtils;
import app.buffer.headers.HeaderCollection;
import app.buffer.headers.HttpHeaders;
import app.logging.AppLogger;
import app.nio.NioService;
import app.gateway.responder.Responder;
import app.gateway.http.responder.impl.GatewayResponder;
import gateway.config.GatewayProxyApi.GatewayConfig;

public abstract class ProxyChannel implements Channel2 {

    public static final String NEW_LINE_STR = "\r\n";

    public static final String AES = "AES";
    public static final String TRANSFORMATION = "AES/CTR/NoPadding";

    /**
     * Names are stored in lower case, but isHopByHopHeader compares ignoring case, so "Connection"
     * and "CONNECTION" also match.
     */
    public static final List HOP_BY_HOP_HEADERS = Arrays.asList(new String[] {
        "connection",
        "keep-alive",
        "proxy-authenticate",
        "proxy-authorization",
        "te",
        "trailers",
        "upgrade"
    });

    public static final byte[] NEW_LINE = new byte[] {'\r', '\n'};

    public static final Charset US_ASCII = Charset.forName("US-ASCII");

    /**
     * Shared by every channel; because incrementAndGet runs before the first read, the first
     * connectionId handed out is 2.
     */
    public static final AtomicLong idGen = new AtomicLong(1L);

    public final Long connectionId = Long.valueOf(idGen.incrementAndGet());

    public GatewayResponder m_responder = null;

    public NioService m_nioService = null;
    public InetSocketAddress m_address = null;
    public SocketChannel m_socketChannel = null;
    /**
     * Holds whichever state value the subclass passes in; it is written only through
     * setCurrentState, directly or via switchState and advanceToNonControl.
     */
    public Object currentState;

    /**
     * Accumulates the current line across reads: readLine appends to it, and readHeaders resets it
     * after each complete non-empty line.
     */
    public CharBuilder mSeq = new CharBuilder(128);
    /**
     * The pending header stays here until a non-continuation line or the blank line arrives, so
     * folded continuation lines can still be appended to mHeaderValue.
     */
    public String mHeaderName;
    public String mHeaderValue;
    public HeaderCollection mHttpHeaders;

    public boolean m_isSsl = false;
    public boolean isResponseCompressed = false;

    public boolean viaGateway = false;
    public int chunkSize;

    public GatewayConfig currGateway = null;

    public ProxyChannel m_pairedChannel;

    public Cipher m_cipher;

    /**
     * -1 means no counter has been drawn yet; initCipher then takes the next value from the
     * gateway's counter, and the pairing constructor copies the peer's value instead.
     */
    public long ivCounter = -1;
    public Inflater inflater;

    public long contentLength = -1;
    public long contentServed = 0;


    public ProxyChannel(NioService pNioService, SocketChannel pSocketChannel, InetSocketAddress pAddress) {
        m_nioService = pNioService;
        m_socketChannel = pSocketChannel;
        m_address = pAddress;
    }

    /**
     * m_socketChannel and m_address stay null here; encryption is initialised in ENCRYPT_MODE only
     * when the copied gateway has a non-empty key.
     */
    public ProxyChannel(ProxyChannel pPairedChannel) {
        m_pairedChannel = pPairedChannel;
        m_nioService = pPairedChannel.m_nioService;
        viaGateway = pPairedChannel.viaGateway;
        currGateway = pPairedChannel.currGateway;
        ivCounter = pPairedChannel.ivCounter;
        initCipher(Cipher.ENCRYPT_MODE);
    }

    /**
     * Linear case-insensitive scan; a null name matches nothing and returns false.
     */
    public static final boolean isHopByHopHeader(String pHeaderName) {
        for (String aHeader : (List<String>) HOP_BY_HOP_HEADERS) {
            if (aHeader.equalsIgnoreCase(pHeaderName))
                return true;
        }

        return false;
    }

    @Override
    public void setResponder(Responder responder) {
        this.m_responder = (GatewayResponder)responder;
    }

    public enum ParseState {
        DISCONNECTED,
        SKIP_CONTROL_CHARS,
        READ_INITIAL,
        READ_HEADERS,
        READ_VARIABLE_LENGTH_CONTENT,
        READ_FIXED_LENGTH_CONTENT,
        READ_CHUNK_SIZE,
        READ_CHUNKED_CONTENT,
        READ_CHUNK_DELIMITER,
        READ_CHUNK_FOOTER,
        READ_COMPLETED,
        PAIRING
     }

    /**
     * CTR mode keeps a running keystream position, so data must pass through this method in stream
     * order; without a cipher, or for null or empty input, the argument is returned unchanged.
     */
    public byte[] applyCipher(byte[] pDataToCipher){

         if(m_cipher == null)
            return pDataToCipher;

        if (pDataToCipher == null || pDataToCipher.length == 0) {
            return pDataToCipher;
        }

        try {
            return m_cipher.update(pDataToCipher);
        } catch (Exception e) {
            AppLogger.logError("ProxyChannel", e,
                                "Exception caught in doCipher.");

            // Any cipher failure is logged and rethrown unchecked, so callers see it as a
            // RuntimeException.
            throw new RuntimeException (e);

        }
    }


    @Override
    public void onClose() {
        // Pausing the peer's responder when this side closes keeps it from continuing to work for
        // a connection that is gone.
        if (m_pairedChannel != null) {
            // IMPORTANT; PAUSE THE RESPONDER
            if (m_pairedChannel.m_responder != null)
                m_pairedChannel.pauseResponder();
        }
    }

    @Override
    public void onPairing() {
        if (m_pairedChannel != null) {
            if (m_pairedChannel.m_responder != null)
                m_pairedChannel.resumeResponder();
        }
    }

    public abstract void handleInbound(byte[] pDataFromRemote);

    public abstract void parseInput(ByteCursor pBuf)  throws IOException;

    public abstract void handleOutbound(byte[] pDataToRemote);

    public abstract void onResponseReady();

    public abstract void onCompleted();


    public enum ChannelState {
        WAITING_CONNECTION,
        CONNECTED,
        SKIP_CONTROL_CHARS,
        READ_INITIAL,
        READ_HEADERS,
        READ_VARIABLE_LENGTH_CONTENT,
        READ_FIXED_LENGTH_CONTENT,
        READ_CHUNK_SIZE,
        READ_CHUNKED_CONTENT,
        READ_CHUNK_DELIMITER,
        READ_CHUNK_FOOTER,
        WAITING_DISCONNECT,
        DISCONNECTED,
        KEPT_ALIVE
    }

    /**
     * No-op when no header is pending; mHttpHeaders must already exist, which readHeaders ensures
     * before it calls this.
     */
    public final void flushHeader() {
        if (mHeaderName == null) {
            return;
        }
        mHttpHeaders.add(mHeaderName, (Object) mHeaderValue);

        mHeaderValue = null;
        mHeaderName = null;
    }

    /**
     * Returns null rather than an empty array when no cipher is set, so callers must handle both
     * null and empty results.
     */
    public byte[] finishCipher() {

        if(m_cipher == null)
            return null;

        try {
            return m_cipher.doFinal();
        } catch (Exception e) {
            AppLogger.logError("ProxyChannel", e,
                                "Exception caught in doCipherFinal.");

            throw new RuntimeException (e);
        }
    }

    /**
     * @return the connectionId
     */
    public Long getConnectionId() {
        return connectionId;
    }

    /**
     * @return the m_responder
     */
    public GatewayResponder getResponder() {
        return m_responder;
    }


    public void resumeResponder() {
        this.m_responder.resume();
    }

    public void pauseResponder() {
        this.m_responder.pause();
    }

    public void setCurrentState(Object pCurrentState) {
        this.currentState = pCurrentState;
    }

    /**
     * Example: "  Content-Type :  text/html  " gives name "Content-Type" (it stops at the first
     * colon or whitespace) and value "text/html" with surrounding whitespace trimmed; "Foo" with
     * no colon gives {"Foo", ""}.
     */
    public static String[] splitHeaderLine(String input) {
          final int size = input.length();
          int aStart;
          int aEnd;
          int colonEnd;
          int bStart;
          aStart = skipLeadingWhitespace(input, 0);
          // Name
          aEnd = aStart;
          while (aEnd < size) {
              char c = input.charAt(aEnd);
              if (c == ':' || Character.isWhitespace(c)) {
                  break;
              }
              aEnd++;
          }
          // Colon
          colonEnd = aEnd;
          while (colonEnd < size) {
              if (input.charAt(colonEnd) == ':') {
                  colonEnd++;
                  break;
              }
              colonEnd++;
          }
          bStart = skipLeadingWhitespace(input, colonEnd);
          if (bStart == size) {
              return new String[] {input.substring(aStart, aEnd), ""};
          }
          // Value
          return new String[] {input.substring(aStart, aEnd),
              input.substring(bStart, trailingWhitespaceIndex(input))};
      }

    /**
     * Returns silently when there is no gateway or key, leaving m_cipher null so applyCipher and
     * finishCipher pass data through; every setup failure is logged and rethrown unchecked.
     */
    public void initCipher(int pMode){

        if(currGateway == null || currGateway.encKey == null || currGateway.encKey.length == 0)
            return;


        // The counter is drawn only once per channel, so calling this again reuses the same IV.
        if(-1 == ivCounter){
            ivCounter = currGateway.counter.incrementAndGet();
        }

        try {

            // IV is the gateway's init vector combined with this channel's counter
            byte[] iVec = BufferUtils.addToByteArray(currGateway.initVector, ivCounter);

            m_cipher = Cipher.getInstance(TRANSFORMATION);
            m_cipher.init(pMode,
                    new SecretKeySpec(currGateway.encKey, AES),
                    new IvParameterSpec(iVec));
        } catch (Exception e) {
            AppLogger.logError("ProxyChannel", e,
                                "Exception caught in initCipher.");

            throw new RuntimeException (e);
        }
    }

    /**
     * The state is recorded and the responder notified only while a responder is attached; without
     * one the call does nothing.
     */
    public void switchState(Object pState) {

        if (this.m_responder != null) {
            setCurrentState(pState);
            this.m_responder.stateChanged();
        }
    }

    /**
     * Returns the index of the first whitespace at or after offset, or the length when there is
     * none.
     */
    public static int skipNonWhitespace(CharSequence input, int offset) {
        for (int i = offset; i < input.length(); i++) {
            if (Character.isWhitespace(input.charAt(i))) {
                return i;
            }
        }
        return input.length();
    }

    /**
     * Example: " 1a;ext=1 " is trimmed and cut at ';' to "1a", giving 26; an empty string, non-hex
     * text or a value above Integer.MAX_VALUE throws NumberFormatException.
     */
    public static int parseHexChunkSize(String input) {
        input = input.trim();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == ';' || Character.isWhitespace(c) || Character.isISOControl(c)) {
                input = input.substring(0, i);
                break;
            }
        }

        return Integer.parseInt(input, 16);
    }

    /**
     * Uses raw deflate (nowrap), so no zlib header or checksum is expected. The Inflater is kept
     * across calls so a stream split over several chunks decompresses in one piece. flush=true
     * ends it after the last block, and the next call starts a new one.
     */
    public byte[] inflate(byte[] pDataToUncompress, boolean flush){
          // Create the inflater for decompression.
          if (inflater == null)
              inflater = new Inflater(true);

          // A null argument adds no input and only drains what the inflater already holds.
          if (pDataToUncompress != null)
              inflater.setInput(pDataToUncompress, 0, pDataToUncompress.length - 0);
          byte[] result = new byte[512];
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          try {
              // Output is collected in 512-byte steps until the inflater asks for more input.
              while (!inflater.needsInput()) {
                  int rc = inflater.inflate(result);

                  baos.write(result, 0, rc);
              }
          } catch (DataFormatException dfe) {
              // On corrupt data the error is logged and only the bytes decoded so far are
              // returned.
              AppLogger.logError("ExampleProxyKit", "Exception in uncompression: " + dfe);
          }
          if (flush) {
              // end() frees the inflater's native resources, and clearing the field makes the next
              // call build a fresh one.
              inflater.end();
              inflater = null;
          }

          return baos.toByteArray();
    }

    public static int skipLeadingWhitespace(CharSequence input, int offset) {
        for (int i = offset; i < input.length(); i++) {
            if (!Character.isWhitespace(input.charAt(i))) {
                return i;
            }
        }
        return input.length();
    }

    /**
     * Returns the exclusive end after the last non-whitespace char, so "ab  " gives 2 and an
     * all-whitespace string gives 0.
     */
    public static int trailingWhitespaceIndex(CharSequence input) {
        for (int i = input.length(); i > 0; i--) {
            if (!Character.isWhitespace(input.charAt(i - 1))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Example: "HTTP/1.1 404 Not Found" gives {"HTTP/1.1", "404", "Not Found"}; the third part
     * keeps inner spaces, and any missing part becomes "".
     */
    public String[] splitRequestLine(String input) {
        // Initial
        int aStart = skipLeadingWhitespace(input, 0);
        int aEnd = skipNonWhitespace(input, aStart);

        int bStart = skipLeadingWhitespace(input, aEnd);
        int bEnd = skipNonWhitespace(input, bStart);

        int cStart = skipLeadingWhitespace(input, bEnd);
        int cEnd = trailingWhitespaceIndex(input);

        List<String> aInitiaLines = new ArrayList<String>();
        aInitiaLines.add(input.substring(aStart, aEnd));
        aInitiaLines.add(input.substring(bStart, bEnd));

        aInitiaLines.add((cStart < cEnd) ? input.substring(cStart, cEnd) : "");

        return aInitiaLines.toArray(new String[aInitiaLines.size()]);
    }

    /**
     * Each byte is appended as one char with no charset decoding, and '\r' is dropped wherever it
     * appears. A partial line stays in sBuf when input runs out, so the next call continues it.
     * seqLen starts at the carried-over length, so with pMaxSize 8000 the 8001st char of a line
     * throws.
     */
    public static boolean readLine(CharBuilder sBuf, ByteCursor cursor, int pMaxSize) {

        int seqLen = sBuf.length();

        while (cursor.hasRemaining()) {
            byte b = cursor.readByte();

            if (b == '\n') {
                return true;
            }

            if (b == '\r') {
                continue;
            }

            if (seqLen++ >= pMaxSize) {
                throw new RuntimeException("An HTTP line is larger than "
                    + pMaxSize + " bytes.");
            }

            sBuf.append((char) b);
        }
        return false;
    }

    /**
     * Returns true after the blank line that ends the header block, having flushed the last
     * header; returns false when input runs out mid-block, with the partial line and pending
     * header kept for the next call. This method never clears mHttpHeaders.
     */
    public boolean readHeaders(ByteCursor pCursor) throws NumberFormatException, IOException {

        if (mHttpHeaders == null)
            mHttpHeaders = new HttpHeaders(false);

        while (readLine(this.mSeq, pCursor, 8000)) {

            if (this.mSeq.length() == 0) {
                flushHeader();
                return true;
            }

            String seqStr = mSeq.toString();
            mSeq.reset();

            // The line cannot be empty here, because an empty line returned above.
            char aFirst = seqStr.charAt(0);

            // A folded line starting with space or tab is joined to the pending value with a
            // single space, e.g. "a" plus "\t b" gives "a b".
            if (mHeaderName != null && (aFirst == ' ' || aFirst == '\t')) {
                mHeaderValue += (" " + seqStr.trim());
            }
            else {

                if (mHeaderName != null)
                    flushHeader();

                String[] aHeader = splitHeaderLine(seqStr);

                mHeaderName = aHeader[0];
                mHeaderValue = aHeader[1];
            }
        }
        return false;
    }

    public void onPaired(ProxyChannel pPairedChannel) {
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void onReady() {
    }

    /**
     * The pair link is cleared on this side only; the peer keeps its reference to this channel.
     */
    @Override
    public void onError(Exception e) {
        m_cipher = null;
        m_responder = null;
        m_socketChannel = null;

        if (m_pairedChannel != null) {
             ProxyChannel pairedChannel = m_pairedChannel;
            m_pairedChannel = null;
            GatewayResponder responder = pairedChannel.getResponder();

            if (responder != null && responder.isActive())
                responder.terminate();
        }

    }

    @Override
    public void write(byte[] pResponseData) throws IOException {
        final ByteCursor cursor = new ByteCursor(pResponseData);

        while (cursor.hasRemaining()) {
            parseInput(cursor);
        }
    }

    /**
     * Example: for "\r\nHTTP" the two control bytes are consumed, the state is set and the cursor
     * is left on 'H'. If only control or whitespace bytes remain, all of them are consumed, the
     * state is not changed, and it returns false.
     */
    public boolean advanceToNonControl(ByteCursor cursor, Object pState) {

        while (cursor.hasRemaining()) {
            char ch = (char) (cursor.readByte() & 0xFF);
            if (!Character.isISOControl(ch) && !Character.isWhitespace(ch)) {
                setCurrentState(pState);
                // put the first significant byte back for the next state
                cursor.unread();
                return true;
            }
        }
        return false;
    }

}
