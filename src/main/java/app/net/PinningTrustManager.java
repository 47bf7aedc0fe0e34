/*
 * Decides whether a server certificate chain is accepted, using auth settings, per-certificate
 * fingerprints stored in preferences, the platform's default X509 trust manager and a prompt
 * through the owner callbacks. checkServerTrusted first honours the accept-all setting. It then
 * accepts a previously stored SHA-1 fingerprint unless that certificate's common name is marked
 * for removal. Otherwise it consults the default trust manager, and if that fails and strict
 * rejection is off, it asks the owner. Accepted certificates are pinned and kept in trustedCerts.
 * The constructor also publishes itself for getInstance.
 */
package app.net;

import android.content.SharedPreferences;

import com.pelrara.android.common.LotusApplication;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.common.AuthSettings;
import app.log.AppLogger;

public class PinningTrustManager implements X509TrustManager {

	/**
	 * Holds the most recently constructed manager; each constructor call overwrites it, and it is
	 * null until one exists.
	 */
	public static PinningTrustManager instance;

	public SharedPreferences prefs;
	public CertificateSocketFactory.SslCallbacks owner;
	public X509TrustManager defaultTrustManager = null;
	public TrustManagerFactory trustManagerFactory = null;
	public TrustManager[] trustManagers = null;
	/**
	 * Holds the leaf certificate of the latest checkServerTrusted call that got past the
	 * accept-all setting; getLastCertificate returns it.
	 */
	public X509Certificate lastCertificate;
	public X509Certificate[] acceptedIssuers;

	/**
	 * Raw list of X509Certificate objects. User-accepted leaves are inserted at the front, system
	 * issuers are appended once by getAcceptedIssuers, and entries are removed by clearFingerprint
	 * and removeCertificate.
	 */
	public ArrayList trustedCerts;

	public PinningTrustManager(CertificateSocketFactory.SslCallbacks mOwner) {
		instance = this;
		trustedCerts = new ArrayList();

		owner = mOwner;
		prefs = LotusApplication.getSharedPreferences(owner.getContext());

		try {
			trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			AppLogger.traceEntry("Failed to get TrustManagerFactory", new Object[0]);
		}

		try {
			// Initialising with a null KeyStore makes the factory use the platform's default trust
			// store.
			trustManagerFactory.init((KeyStore)null);
		} catch (KeyStoreException e) {
			AppLogger.traceEntry("Failed to init KeyStore", new Object[0]);
		}

		this.trustManagers = trustManagerFactory.getTrustManagers();
		// The first X509TrustManager among the factory's managers becomes the delegate; if there
		// is none, defaultTrustManager stays null.
		for (int i = 0; i < this.trustManagers.length; ++i) {
			if (this.trustManagers[i] instanceof X509TrustManager) {
				defaultTrustManager = ((X509TrustManager)this.trustManagers[i]);
				break;
			}
		}
	}


	public static PinningTrustManager getInstance() {
		return instance;
	}


	/*
	 This function returns hex digits from a Byte array.
	 */
	public final String toHex(byte[] bytes) {
		String set = "0123456789abcdef";
		// Each byte becomes two lowercase hex digits, high nibble first. The masks keep negative
		// bytes in range, so (byte)0xA5 gives "a5".
		StringBuffer sb = new StringBuffer(2* bytes.length);
		for(int i=0; i < bytes.length; i++)
		{
			// Java doesn't support unsigned data
			sb.append(set.charAt((bytes[i] & 0xf0) >> 4));
			sb.append(set.charAt((bytes[i] & 0x0f)));
		}
		return sb.toString();
	}


	/**
	 * Calculate the SHA1 Fingerprint
	 */
	public final String sha1Fingerprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		// SHA-1 over the certificate's DER encoding yields 20 bytes, so the fingerprint is 40 hex
		// characters.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(cert.getEncoded());
		byte[] digest = md.digest();
		return toHex(digest);
	}


	@Override
	public void checkServerTrusted(X509Certificate[] certChain, String authType) throws CertificateException {
		AuthSettings authSettings = AuthSettings.getInstance(owner.getContext());

		// Accept untrusted certificates when configured to
		if (authSettings.isAcceptUntrustedCerts()) {
			return;
		}

		String fpStr;

		try {
			// The fingerprint names the preferences file that holds this certificate's pin, so
			// each accepted certificate has its own file. An encoding failure propagates as a
			// CertificateException and rejects the chain.
			fpStr = sha1Fingerprint(certChain[0]);
		} catch (NoSuchAlgorithmException e1) {
			AppLogger.fine(e1);
			fpStr = "";
		}

		fpStr = fpStr.replaceAll("^\\s+","");

		SharedPreferences prefs = owner.getContext().getSharedPreferences(fpStr, 0);
		// This local prefs shadows the field, so the store in the prompt step below writes to the
		// per-fingerprint file rather than the application preferences.
		String oldFingerprint = prefs.getString("com.pelrara.android.common.HttpClient.ssl_server_cert_fingerprint", "");
		lastCertificate = certChain[0];
		fpStr = "";

		try {
			fpStr = sha1Fingerprint(lastCertificate);
			// The pin shortcut applies only when a fingerprint was stored, it matches the
			// recomputed one, and strict rejection is off. A certificate marked for removal
			// instead has its pin and the mark cleared, and then falls through to the full check.
			if (!oldFingerprint.equals("") && oldFingerprint.equals(fpStr) && !authSettings.isRejectUntrustedCerts())
			{
				if (!isMarkedForRemoval(lastCertificate)) {
					AppLogger.traceEntry("Cert fingerprint exists in prefs. Allow connection", new Object[0]);
					return;
				} else {
					clearFingerprint(lastCertificate);
					clearPendingRemoval();
				}
			}
		} catch (Exception e) {
			// Any failure in the pin check is logged and the method continues with the default
			// trust check instead of rejecting.
			AppLogger.fine(e);
		}

		//if we got there, we have unknown cert, mark removal to false
		clearPendingRemoval();

		// TRUST STORE CHECK!!!
		try {
			AppLogger.traceEntry("checkServerTrusted", new Object[0]);

			// Check if the cert is in the trustmanager
			defaultTrustManager.checkServerTrusted(certChain, authType);
		}
		catch (GeneralSecurityException ex) {
			Throwable e = ex;

			// Walks to the innermost cause. e starts non-null and stays non-null, so the branch
			// below always runs.
			while (e.getCause() != null) {
				e = e.getCause();
			}

			if (e != null) {
				// With strict rejection on, the user is never asked, and the chain fails with the
				// default manager's message.
				if (authSettings.isRejectUntrustedCerts()) {
					AppLogger.traceEntry("Rejecting all untrusted certificates", new Object[0]);
					throw new CertificateException(ex.toString());
				}

				// An exception means the cert couldn't be verified, ask the user about it
				AuthRequest req = new AuthRequest(certChain[0]);

				// Ask whether to allow
				if (owner.isAliasAllowed(req)) {
					AppLogger.traceEntry("User accepted suspect server certificate", new Object[0]);
					SharedPreferences.Editor editor = prefs.edit();
					// Stores the fingerprint so that the next handshake presenting the same
					// certificate passes the pin check without prompting.
					editor.putString("com.pelrara.android.common.HttpClient.ssl_server_cert_fingerprint", fpStr);
					editor.commit();
					// Prepending places user-accepted certificates ahead of the system issuers in
					// getAcceptedIssuers' result.
					trustedCerts.add(0, (X509Certificate)certChain[0]);
					return;
				}
				else {
					AppLogger.traceEntry("User rejected server's certificate", new Object[0]);
					// Reject with the trust manager's error
					throw new CertificateException(ex.toString());
				}
			}
		}

		// Reached only when the default trust manager accepted the chain.
		AppLogger.traceEntry("Server certificate is valid", new Object[]{});
	}


	/**
	 * Removes a stored pin using the same test that checkServerTrusted uses to accept one: the
	 * fingerprint selects the per-certificate file, and the pin goes only if it matches and strict
	 * rejection is off. In that case the certificate is also dropped from trustedCerts. Errors are
	 * logged, not thrown.
	 */
	public void clearFingerprint(X509Certificate cert) {
		AuthSettings authSettings = AuthSettings.getInstance(owner.getContext());
		String fpStr;

		try {
			fpStr = sha1Fingerprint(cert);
		}
		catch (NoSuchAlgorithmException e) {
			AppLogger.fine(e);
			fpStr = "";
		}
		catch (CertificateEncodingException e) {
			AppLogger.fine(e);
			fpStr = "";
		}

		fpStr = fpStr.replaceAll("^\\s+","");

		SharedPreferences prefs = owner.getContext().getSharedPreferences(fpStr, 0);

		String oldFingerprint = prefs.getString("com.pelrara.android.common.HttpClient.ssl_server_cert_fingerprint", "");

		try {
			fpStr = sha1Fingerprint(cert);
			if (!oldFingerprint.equals("") && oldFingerprint.equals(fpStr) && !authSettings.isRejectUntrustedCerts())
			{
				AppLogger.traceEntry("Cert fingerprint exists in prefs. Removing it", new Object[0]);
				prefs
					.edit()
					.remove("com.pelrara.android.common.HttpClient.ssl_server_cert_fingerprint")
					.commit();
				trustedCerts.remove(cert);
			}
		} catch (Exception e) {
			AppLogger.fine(e);
		}
	}


	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Double-checked lazy load: the system issuers are fetched and appended to trustedCerts
		// once, under the lock. Afterwards each call returns a new array copied from the list.
		if (null == acceptedIssuers && null != defaultTrustManager) {
			synchronized(this) {
				if (null == acceptedIssuers) {
					acceptedIssuers = defaultTrustManager.getAcceptedIssuers();
					Collections.addAll(trustedCerts, acceptedIssuers);
				}
			}
		}
		return (X509Certificate[]) trustedCerts.toArray(new X509Certificate[trustedCerts.size()]);
	}


	public final boolean isMarkedForRemoval(X509Certificate cert) {
		// The removal mark is a common name, compared case-insensitively with the CN of the
		// certificate's subject.
		String ccn = prefs.getString("com.pelrara.android.common.HttpClient.ssl_cert_to_remove", "");
		Principal subjectDN = cert.getSubjectDN();
		if (subjectDN == null) {
			return false;
		}
		String commonName = this.extractCommonName(subjectDN.getName());
		if (ccn.equalsIgnoreCase(commonName)) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the mark in the application preferences held by the field, not in any per-fingerprint
	 * file.
	 */
	public final void clearPendingRemoval() {
			prefs
				.edit()
				.remove("com.pelrara.android.common.HttpClient.ssl_cert_to_remove")
				.commit();
	}

	/**
	 * Unlike clearFingerprint, this drops the pin unconditionally, without comparing fingerprints
	 * or checking settings.
	 */
	public void removeCertificate(X509Certificate cert) {
		AppLogger.fine("Removing certificate", new Object[0]);
		try {
			trustedCerts.remove(cert);
			String fingerprint = sha1Fingerprint(cert);
			fingerprint = fingerprint.replaceAll("^\\s+","");
			SharedPreferences prefs = owner.getContext().getSharedPreferences(fingerprint, 0);
			prefs.edit().remove("com.pelrara.android.common.HttpClient.ssl_server_cert_fingerprint").commit();
		} catch (Exception e) {
			AppLogger.fine(e);
		}
	}

	public final String extractCommonName(String principal) {
		// Splits on commas and then on '=', taking the value of the first part whose key is CN.
		// For example, "CN=host.example,O=Org" gives "host.example".
		String[] parts = principal.split(",");
		String cn = "";
		for (String part : parts) {
			String[] value = part.split("=");
			if (value[0].equalsIgnoreCase("CN")) {
				cn = value[1];
				break;
			}
		}
		return cn;
	}

	public X509Certificate getLastCertificate() {
		return lastCertificate;
	}


	/**
	 * Client certificates are not checked: the method returns without examining its arguments.
	 */
	@Override public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {}

}
