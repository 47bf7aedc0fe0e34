package stubs.gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the enterprise gateway server the local proxy talks to (an outside service). It
 * takes the proxy's chunked POSTs, decrypts the body (AES/CTR with the session key and the init
 * vector plus the MEG-GW-IV-OFFSET counter), sends the request inside to the target named by its
 * Host header (over TLS when MEG-USE-SSL is 1), and answers 200 with the target's whole response,
 * encrypted the same way, as a chunked body. With a TLS context it listens over TLS.
 */
public class GatewayStandIn implements Runnable {

    public final ServerSocket server;
    public final byte[] key;
    public final byte[] initVector;
    public final SSLSocketFactory targetTls;
    /** The decrypted request lines, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public GatewayStandIn(SSLContext tls, byte[] key, byte[] initVector, SSLSocketFactory targetTls) throws IOException {
        this.server = tls == null ? new ServerSocket(0, 50, InetAddress.getLoopbackAddress())
                : tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        this.key = key;
        this.initVector = initVector;
        this.targetTls = targetTls;
        Thread thread = new Thread(this, "GatewayStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String requestLine;
            // The proxy keeps its connection to the gateway open for further requests.
            while ((requestLine = readLine(in)) != null) {
                if (requestLine.isEmpty()) {
                    continue;
                }
                long counter = 0;
                boolean ssl = false;
                String line;
                while (!(line = readLine(in)).isEmpty()) {
                    String name = line.substring(0, line.indexOf(':')).trim().toUpperCase(Locale.US);
                    String value = line.substring(line.indexOf(':') + 1).trim();
                    if (name.equals("MEG-GW-IV-OFFSET")) {
                        counter = Long.parseLong(value);
                    } else if (name.equals("MEG-USE-SSL")) {
                        ssl = "1".equals(value);
                    }
                }
                byte[] request = cipher(Cipher.DECRYPT_MODE, counter).doFinal(readChunked(in));
                byte[] response = fetch(request, ssl);
                byte[] body = cipher(Cipher.ENCRYPT_MODE, counter).doFinal(response);
                out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nMEG-GW-SERVICED-BY: stand-in\r\n\r\n"
                        + Integer.toHexString(body.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (Exception e) {
            // the proxy went away or the TLS handshake was refused
        }
    }

    /** Sends the request to its target with Connection: close and returns all the target sent. */
    byte[] fetch(byte[] request, boolean ssl) throws IOException {
        String text = new String(request, StandardCharsets.ISO_8859_1);
        int headersEnd = text.indexOf("\r\n\r\n");
        String[] lines = text.substring(0, headersEnd).split("\r\n");
        requests.add(lines[0]);
        StringBuilder head = new StringBuilder(lines[0]).append("\r\n");
        String host = null;
        for (int i = 1; i < lines.length; i++) {
            String name = lines[i].substring(0, lines[i].indexOf(':')).trim();
            if (name.equalsIgnoreCase("Host")) {
                host = lines[i].substring(lines[i].indexOf(':') + 1).trim();
            }
            if (!name.equalsIgnoreCase("Connection")) {
                head.append(lines[i]).append("\r\n");
            }
        }
        head.append("Connection: close\r\n\r\n");
        int colon = host.lastIndexOf(':');
        String hostName = colon < 0 ? host : host.substring(0, colon);
        int port = colon < 0 ? (ssl ? 443 : 80) : Integer.parseInt(host.substring(colon + 1));
        try (Socket target = ssl ? targetTls.createSocket(hostName, port) : new Socket(hostName, port)) {
            OutputStream out = target.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(request, headersEnd + 4, request.length - headersEnd - 4);
            out.flush();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = target.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                all.write(buffer, 0, n);
            }
            return all.toByteArray();
        }
    }

    Cipher cipher(int mode, long counter) throws Exception {
        // The IV is the init vector read as one big-endian number, plus the counter.
        byte[] iv = initVector.clone();
        long carry = counter;
        for (int i = iv.length - 1; i >= 0 && carry != 0; i--) {
            long sum = (iv[i] & 0xFF) + (carry & 0xFF);
            iv[i] = (byte) sum;
            carry = (carry >>> 8) + (sum >>> 8);
        }
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            int size = Integer.parseInt(sizeLine.split(";")[0].trim(), 16);
            if (size == 0) {
                while (!readLine(in).isEmpty()) {
                    // trailer
                }
                return body.toByteArray();
            }
            byte[] chunk = new byte[size];
            int read = 0;
            while (read < size) {
                int n = in.read(chunk, read, size - read);
                if (n < 0) {
                    throw new IOException("Truncated chunk");
                }
                read += n;
            }
            body.write(chunk);
            readLine(in);
        }
    }

    /** One CRLF- or LF-terminated line without its end, or null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                return sb.toString();
            }
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
