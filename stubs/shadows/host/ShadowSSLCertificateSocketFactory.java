package host;

import android.net.SSLCertificateSocketFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's TLS socket factory (android.net.SSLCertificateSocketFactory), whose sockets are the
 * platform's own OpenSSL sockets, which the host JVM under Robolectric does not have. It makes TLS sockets of the
 * JVM's TLS, with the key and trust managers the app sets, as the device does; only the members the app calls.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
  private KeyManager[] keyManagers;
  private TrustManager[] trustManagers;

  @Implementation
  protected void setKeyManagers(KeyManager[] keyManagers) {
    this.keyManagers = keyManagers;
  }

  @Implementation
  protected void setTrustManagers(TrustManager[] trustManagers) {
    this.trustManagers = trustManagers;
  }

  @Implementation
  protected Socket createSocket() throws IOException {
    return factory().createSocket();
  }

  @Implementation
  protected Socket createSocket(InetAddress address, int port) throws IOException {
    return factory().createSocket(address, port);
  }

  @Implementation
  protected Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    return factory().createSocket(socket, host, port, autoClose);
  }

  private SSLSocketFactory factory() throws IOException {
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManagers, trustManagers, null);
      return context.getSocketFactory();
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }
}
