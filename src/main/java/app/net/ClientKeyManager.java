/*
 * Supplies client-certificate aliases to the SSL layer as an abstract X509KeyManager, with the
 * concrete subclass picked by Android API level in create. The subclasses supply the certificate
 * chain and the private key. Alias selection first reads a stored alias from the application
 * preferences and asks the callbacks only when none is stored. Server-side and alias-listing
 * requests are logged and answered with null. All logging goes through logRequest, which does
 * nothing unless fine-level logging is enabled.
 */
package app.net;

import android.content.SharedPreferences;
import android.os.Build;

import com.pelrara.android.common.LotusApplication;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.Principal;

import javax.net.ssl.X509KeyManager;

import app.log.AppLogger;

/**
 * Key manager that supplies the client certificate alias for SSL handshakes
 * and logs the requests it receives.
 */
public abstract class ClientKeyManager implements X509KeyManager {

	/**
	 * Supplies the Android context and the interactive alias choice. It is assigned in create and
	 * must be set before chooseClientAlias or the subclasses' lookups run, because they
	 * dereference it.
	 */
	public CertificateSocketFactory.SslCallbacks callbacks;

	public static ClientKeyManager create(CertificateSocketFactory.SslCallbacks cb)
	{
		ClientKeyManager ret;

		// The KeyChain-backed manager is used where supportsKeyChain allows it; otherwise the
		// legacy manager is used, whose lookups return null.
		if (supportsKeyChain()) {
			ret = new KeyChainKeyManager();
		} else {
			ret = new LegacyClientKeyManager();
		}

		ret.callbacks = cb;

		return ret;
	}


	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		logRequest("chooseClientAlias", keyType, issuers, socket);

		String ret = "";
		SharedPreferences prefs = LotusApplication.getSharedPreferences(callbacks.getContext());
		// A stored CERT_ALIAS takes precedence: the callbacks are asked only when the key is
		// absent, so any stored value is returned without prompting.
		String alias = prefs.getString("CERT_ALIAS",null);
		if (alias == null) {
			ret = callbacks.chooseClientAlias(keyType, issuers, socket);
		}
		else {
			ret = alias;
		}

		return ret;
	}


	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		logSingleKeyType("chooseServerAlias", keyType, issuers, socket);
		return null;
	}


	public String[] getClientAliases(String keyType, Principal[] issuers) {
		logSingleKeyType("getClientAliases", keyType, issuers, null);

		return null;
	}


	public String[] getServerAliases(String keyType, Principal[] issuers) {
		logSingleKeyType("getServerAliases", keyType, issuers, null);
		return null;
	}


	// KeyChain is used from API level 14 on, except on API level 16
	public static boolean supportsKeyChain() {
		int ver = Build.VERSION.SDK_INT;
		return (ver >= 14) && (ver != 16);
	}


	public void logSingleKeyType(String name, String keyType, Principal[] issuers, Socket socket) {
		// Wraps the single key type in a one-element array so that logRequest logs it inline
		// rather than as a list.
		String[] arr = {keyType};
		logRequest(name, arr, issuers, socket);
	}


	/**
	 * Logs the arguments of a key manager request.
	 * @param name Name of the function
	 * @param keyType Array of the key types
	 * @param issuers An array of principals (authorities), may be null
	 * @param socket The socket, may be null
	 */
	public void logRequest(String name, String[] keyType, Principal[] issuers, Socket socket) {
		// Returns before doing any work when fine logging is off, so the address lookups below
		// cost nothing in that case.
		if (!AppLogger.isLoggable(AppLogger.fineLevel))
			return;

		if (keyType != null) {
			// A single key type is logged on one line. Zero or several key types are listed one
			// per line after a header, so an empty array logs only the header.
			if (keyType.length == 1)
				AppLogger.fine("%s called for keyType %s", name, keyType[0]);
			else {
				AppLogger.fine("%s called with following keyTypes", name);
				for (int j=0, size=keyType.length; j<size; j++) {
					AppLogger.fine("   %s", keyType[j]);
				}
			}
		}

		if (issuers != null) {
			AppLogger.fine("%s called with these principals:", name);
			for (int j=0, size=issuers.length; j<size; j++) {
				AppLogger.fine("   %s", issuers[j].getName());
			}
		}

		if (socket != null) {
			InetAddress addr = socket.getInetAddress();
			if (addr != null) {
				// getCanonicalHostName may perform a reverse DNS lookup, which is one reason this
				// sits behind the fine-level check.
				AppLogger.fine("%s socket target address canonical hostname: %s", name , addr.getCanonicalHostName());
				AppLogger.fine("%s socket target host address: %s", name , addr.getHostAddress());
			}

			SocketAddress remoteAddr = socket.getRemoteSocketAddress();
			// Only an InetSocketAddress carries a port and a host name, so other SocketAddress
			// types are skipped.
			if ((remoteAddr != null) && (remoteAddr instanceof InetSocketAddress)) {
				InetSocketAddress inetAddr = (InetSocketAddress) remoteAddr;
				AppLogger.fine("%s remote socket address port: %d",name, inetAddr.getPort());
				AppLogger.fine("%s remote socket host name: %s",name, inetAddr.getHostName());
			}
		}
	}
}
