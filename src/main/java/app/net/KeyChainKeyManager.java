/*
 * Looks up the certificate chain and private key for an alias through Android's KeyChain, using
 * the context from the inherited callbacks. If a lookup fails with KeyChainException or is
 * interrupted, a warning is logged with the stack trace at fine level, and null is returned. The
 * handshake then proceeds without that client credential.
 */
package app.net;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import app.log.AppLogger;

/**
 * Declares API 14 as the minimum for the KeyChain calls, matching the version gate used by
 * ClientKeyManager.create.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class KeyChainKeyManager extends ClientKeyManager {

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		AppLogger.traceEntry("getCertificateChain(%s)", new Object[] {alias});

		try {
			// The exit trace is written before the KeyChain call, so it appears even when that
			// call then throws.
			AppLogger.traceExit("returning certificate chain for alias %s", alias);
			return KeyChain.getCertificateChain(callbacks.getContext(), alias);
		}
		catch (KeyChainException e) {
			AppLogger.warning(e.getLocalizedMessage());
			AppLogger.fine(e);
		}
		catch (InterruptedException e) {
			AppLogger.warning(e.getLocalizedMessage());
			AppLogger.fine(e);
		}

		AppLogger.traceExit();

		return null;
	}


	@Override public PrivateKey getPrivateKey(String alias) {
		AppLogger.traceEntry("getPrivateKey(%s)", new Object[] {alias});

		try {
			AppLogger.traceExit("returning key for alias %s", alias);
			return KeyChain.getPrivateKey(callbacks.getContext(), alias);
		}
		catch (KeyChainException e) {
			AppLogger.warning(e.getLocalizedMessage());
			AppLogger.fine(e);
		}
		catch (InterruptedException e) {
			AppLogger.warning(e.getLocalizedMessage());
			AppLogger.fine(e);
		}

		AppLogger.traceExit((Object) "Returning null");

		return null;
	}

}
