package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.pelrara.android.common.LotusApplication;
import com.pelrara.android.common.mdm.MDM;
import com.pelrara.android.common.storage.crypto.MissingSecretException;

import app.common.AppUtils;

import app.log.AppLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Singleton that manages the application's encryption secret, key and ciphers, and notifies registered
 * listeners about changes of its state.
 */
public class AppCrypto {

    /**
     * Handler interface for listening for state changes of AppCrypto.
     * When a change occurs, you will be given the new state and the previous state.
     */
    public interface StateListener {
        /**
         * Used to notify a listener when a state of AppCrypto changes.
         *
         * @param newState the new state after the change
         * @param oldState the state before the change
         */
        public void onStateChanged(AppCrypto.State newState, AppCrypto.State oldState);
    }

    public static final String[] CBC_TRANSFORMS = {
            "AES/CBC/PKCS7Padding", "AES/CBC/PKCS5Padding", "AES/CBC/NoPadding"
    };

    public static final String[] CTR_TRANSFORMS = {
            "AES/SIC/PKCS7Padding", "AES/CTR/PKCS7Padding",
            "AES/SIC/PKCS5Padding", "AES/CTR/PKCS5Padding",
            "AES/SIC/NoPadding", "AES/CTR/NoPadding"
    };

    // pass-through stream returned while MDM handles the encryption
    public class EncryptingOutputStream extends CipherOutputStream {

        public OutputStream delegate;

        public EncryptingOutputStream(OutputStream os) {
            super(os);
            this.delegate = os;
        }

        @Override public void close() throws IOException {
            delegate.close();
        }

        @Override public void flush() throws IOException {
            delegate.flush();
        }

        @Override public void write(byte[] buffer, int offset, int len) throws IOException {
            delegate.write(buffer, offset, len);
        }

        @Override public void write(int oneByte) throws IOException {
            delegate.write(oneByte);
        }
    }

    // pass-through stream returned while MDM handles the decryption
    public class DecryptingInputStream extends CipherInputStream {

        public InputStream delegate;

        public DecryptingInputStream(InputStream inputStream) {
            super(inputStream);
            this.delegate = inputStream;
        }

        @Override public int available() throws IOException {
            return delegate.available();
        }

        @Override public void close() throws IOException {
            delegate.close();
        }

        @Override public boolean markSupported() {
            return delegate.markSupported();
        }

        @Override public int read() throws IOException {
            return delegate.read();
        }

        @Override public long skip(long byteCount) throws IOException {
            return delegate.skip(byteCount);
        }

        @Override public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            return delegate.read(buffer, byteOffset, byteCount);
        }
    }

    /**
     * Represents the current states in the lifecycle of the internal crypto engine.
     */
    public enum State {
        /**
         * Used to indicate that no secret has been provided yet.
         */
        NEVER_INIT,
        /**
         * Used to indicate that AppCrypto has been initialized.
         */
        ACTIVE,
        /**
         * Used to indicate that the secret is missing or could not be verified.
         */
        MISSING_SECRET,
        /**
         * Used to indicate that a reset has been requested.
         */
        RESET
    }

    public boolean disabled = false;
    public String algorithm = "";
    public static AppCrypto instance = new AppCrypto();

    // secret key management

    public SecretKeySpec secretKey;
    public String secret;

    public Cipher encryptCipher;
    public Cipher decryptCipher;

    // state machine

    public AppCrypto.State state = AppCrypto.State.NEVER_INIT;
    public ArrayList<StateListener> listeners = new ArrayList<>();

    // async state change notifications

    public Thread notifierThread = null;
    public final Object lock = new Object();
    public final Object notifyLock = new Object();
    public boolean notifying = false;


    public LinkedBlockingQueue<Pair<AppCrypto.State, AppCrypto.State>> stateChanges
            = new LinkedBlockingQueue<>();

    /**
     * Get an instance of AppCrypto.
     *
     * @return the instance of AppCrypto
     */
    public static AppCrypto getInstance() {

        return instance;
    }

    /**
     * Try to restore from the password stored in the preferences.
     *
     * @param context the Android context
     */
    public final void restore(Context context) {

        AppLogger.traceEntry();

        SharedPreferences prefs = LotusApplication.getSharedPreferences(context);

        try {
            String password = null;

            byte[] passBytes = PasswordStore.loadPassword(prefs);
            if (passBytes != null) {
                password = new String(passBytes);
                if (verifySecret(context, password)) {
                    setSecret(context, password);
                }
            }
        } catch (Exception e) {
            AppLogger.fine(e);
        }

        AppLogger.traceExit();
    }

    /**
     * Initialize AppCrypto with the provided secret.
     *
     * @param context the Android context
     * @param secret  the password required to validate the stored credentials or store new credentials
     */
    public void initialize(Context context, String secret) {

        AppLogger.traceEntry();

        Context appContext = null;
        if (context != null) {
            appContext = context.getApplicationContext();
        }

        if (appContext == null) {
            AppLogger.fine("error - null context provided");
            return;
        }

        SharedPreferences prefs = LotusApplication.getSharedPreferences(appContext);

        // check if a known value and a secret have been stored before
        if (prefs.contains("com.pelrara.android.common.known_value") && EncryptionKeys.hasStoredSecret(prefs)) {
            if (verifySecret(context, secret)) {
                setSecret(context, secret);
            } else {
                setState(State.MISSING_SECRET);
            }
        } else {
            // clear the preferences and begin again
            reset(context);
            setState(State.NEVER_INIT);
            activateWithSecret(context, secret);
        }
        AppLogger.traceExit();
    }

    /**
     * Verify related storage with the given password.
     *
     * @param context the Android context
     * @param secret  the password entered or retrieved
     * @return true if the secret was confirmed
     */
    public synchronized boolean verifySecret(Context context, String secret) {
        SharedPreferences prefs = LotusApplication.getSharedPreferences(context);
        return verifyKnownValue(context, secret, prefs);
    }

    /**
     * Is this encryption layer set up with a password?
     *
     * @return if there is an active password in cache for the main encryption path.
     */
    public boolean hasSecret() {
        return (secret != null);
    }

    /**
     * @return true if the key and the cipher are set up and the state is ACTIVE.
     */
    public boolean isActive() {
        return (secretKey != null && encryptCipher != null && state == State.ACTIVE);
    }

    /**
     * @param context the Android context
     * @return true if we can handle any requests to encrypt a string.
     */
    public boolean isReady(Context context) {
        return isActive();
    }

    /**
     * Update the password of AppCrypto. Depending on the current state and the reset flag, this
     * initializes, resets or changes the secret.
     *
     * @param context the Android Context
     * @param secret  the new password
     * @param reset   should force a full reset of all data
     */
    public synchronized void updateSecret(Context context, String secret, boolean reset) {

        AppLogger.traceEntry();

        if (isReady(context)) {
            if (reset) {
                // removes the stored crypto preferences
                reset(context);
                initialize(context, secret);
            } else {
                changeSecret(context, secret);
            }
        } else {
            initialize(context, secret);
        }

        AppLogger.traceExit();
    }

    /**
     * Store the current encryption key protected by the provided password and activate AppCrypto.
     *
     * @param context           the Android context
     * @param newEncryptionPass the new password to use
     */
    public final void activateWithSecret(Context context, String newEncryptionPass) {
        AppLogger.traceEntry();

        SharedPreferences prefs = LotusApplication.getSharedPreferences(context);

        boolean savePassword = !prefs.contains("com.pelrara.android.common.dontSaveLocal");

        try {
            byte[] encryptionKey = EncryptionKeys.encodeKey(secretKey);
            EncryptionKeys.storeSecret(encryptionKey, prefs, newEncryptionPass);

            // appcrypto key confirmation value
            CryptoUtils.encryptAndStore("Lotus Traveler".getBytes(),
                    newEncryptionPass, prefs, "com.pelrara.android.common.known_value");

            secret = newEncryptionPass;

            setupCiphers(encryptionKey, prefs);

            if (savePassword) {
                SaltStore.saveSalt(prefs);
                PasswordStore.storePassword(newEncryptionPass, prefs);
            }

            setState(State.ACTIVE);

        } catch (Exception ex) {
            AppLogger.fine(ex);
        }

        AppLogger.traceExit();
    }

    // migrate to MDM storage if needed, then restore from the stored password
    public synchronized void upgradeStorage(Context context) {
        AppLogger.traceEntry();
        SharedPreferences prefs = LotusApplication.getSharedPreferences(context);

        boolean savePassword = !prefs.contains("com.pelrara.android.common.dontSaveLocal");

        if (CryptoUtils.needsMdmMigration(prefs)) {
            migrateFromMdm(prefs);
        }

        if (CryptoUtils.hasMdmKey(prefs) ||
                ((SaltStore.hasSalt(prefs)) && savePassword)) {
            restore(context);
        }
    }

    public final void migrateFromMdm(SharedPreferences prefs) {
        AppLogger.fine("AppCrypto: MDM Migration Needed");
        try {
            byte[] password = PasswordStore.loadPassword(prefs);
            AppLogger.fine("AppCrypto: password byte[] has length = " + password.length);
            if (password.length > 0) {
                secret = new String(password);
                AppLogger.fine("AppCrypto: savedSecret = " + CryptoUtils.describeNull(secret));

                PasswordStore.storeMdmPassword(secret, prefs);
                byte[] encryptionKey = EncryptionKeys.loadSecret(prefs, secret);
                AppLogger.fine("AppCrypto: encryptionKey = " + CryptoUtils.describeNull(encryptionKey));

                EncryptionKeys.storeWithMdm(encryptionKey, prefs);
            }
        } catch (Exception ex) {
            AppLogger.fine(ex);
        }
    }

    public boolean setSecret(Context context, String newEncryptionPass) {
        SharedPreferences prefs = LotusApplication.getSharedPreferences(context);
        return loadSecret(context, newEncryptionPass, prefs);
    }

    /**
     * Load the stored encryption key with the given secret.
     *
     * @param context   the Android context
     * @param secret    the secret to try to use
     * @param sharedPrefs the SharedPreferences holding the encryption key
     * @return true if this activity was able to set up AppCrypto's state with the provided secret,
     *         otherwise false.
     */
    public boolean loadSecret(Context context, String secret, SharedPreferences sharedPrefs) {

        AppLogger.traceEntry();

        try {
            byte[] encryptionKey = EncryptionKeys.loadSecret(sharedPrefs, secret);
            if (encryptionKey == null) {
                AppLogger.fine("error loading encryption key");
                AppLogger.traceExit(Boolean.FALSE);
                return false;
            } else {
                this.secret = secret;  // cache the password in memory
                setupCiphers(encryptionKey, sharedPrefs);
                PasswordStore.savePasswordParts(context);
                setState(AppCrypto.State.ACTIVE);
                AppLogger.traceExit(Boolean.TRUE);
                return true;
            }
        } catch (Exception ex) {
            AppLogger.fine(ex);
        }

        AppLogger.traceExit(Boolean.FALSE);
        return false;
    }

    public void removeStateListener(StateListener listener) {
        synchronized (this.lock) {
            this.listeners.remove(listener);
        }
    }

    public void addStateListener(StateListener listener) {
        synchronized (this.lock) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final synchronized void startNotifier() {
        if (this.notifierThread == null) {
            Runnable notifier = new Runnable() {

                public void run() {
                    while(true) {
                        try {
                            Pair<AppCrypto.State, AppCrypto.State> change = AppCrypto.this.stateChanges.take();

                            ArrayList<StateListener> l;

                            synchronized(AppCrypto.this.lock) {
                                AppCrypto.this.notifying = true;
                                l = (ArrayList<StateListener>)AppCrypto.this.listeners.clone();
                            }

                            for (StateListener listener: l) {
                                listener.onStateChanged(change.first, change.second);
                            }

                            synchronized(AppCrypto.this.lock) {
                                AppCrypto.this.notifying = !AppCrypto.this.stateChanges.isEmpty();
                            }

                            synchronized(notifyLock) {
                                notifyLock.notify();
                            }

                        } catch (InterruptedException e) {
                            AppLogger.fine(e, "Interrupted while waiting for a state change to be changed.");
                        }
                    }
                }
            };

            this.notifierThread = new Thread(notifier, "appCryptoStateChangeNotifier");
            this.notifierThread.start();
        }
    }

    public void notifyStateChange(AppCrypto.State newState, AppCrypto.State oldState) {
        synchronized (this.lock) {
            this.notifying = true;
            this.stateChanges.add(new Pair<AppCrypto.State, AppCrypto.State>(newState, oldState));
        }

        startNotifier();
    }

    public final void setState(AppCrypto.State newState) {
        AppCrypto.State oldState = this.state;

        if (newState != oldState) {
            this.state = newState;

            notifyStateChange(newState, oldState);
        }
    }

    /**
     * Try to wait for our state change handling to be idle, for at most the amount of time supplied.
     *
     * @param millis the maximum number of milliseconds to wait for the synchronizer to go idle.
     * @return true if the synchronizer has gone idle
     */
    public boolean waitUntilIdle(long millis) {
        long start = System.currentTimeMillis();
        long elapsed = 0;
        while (elapsed < millis) {
            boolean n;

            synchronized (this.lock) {
                n = this.notifying;
            }

            if (this.stateChanges.size() <= 0 && n == false) {
                return true;
            }

            try {
                synchronized (this.notifyLock) {
                    if (this.stateChanges.size() > 0 || this.notifying == true) {
                        this.notifyLock.wait(millis-elapsed);
                    }
                }
            } catch (InterruptedException e) {
                AppLogger.fine(e);
            }

            elapsed = System.currentTimeMillis() - start;
        }

        for(Pair<AppCrypto.State, AppCrypto.State> e: this.stateChanges) {
            System.out.println("notify Pool Entry " + e.first.toString() + " " + e.second.toString());
        }

        if (this.notifying) {
            System.out.println("processing notifies");
        }

        return false;
    }

    /**
     * Wait for the given length of time for AppCrypto's state change synchronizer to go idle.
     *
     * @param millis the maximum length of time to wait in millis
     * @return true if the synchronizer went idle in the given time
     */
    public static boolean awaitIdle(long millis) {
        AppCrypto crypto = AppCrypto.instance;

        if (crypto == null) {
            return true;
        } else {
            return crypto.waitUntilIdle(millis);
        }
    }

    /**
     * Clear the secret.
     *
     * @param state the new state for AppCrypto
     */
    public void clearSecret(AppCrypto.State state) {

        this.secret = null;
        this.secretKey = null;
        this.encryptCipher = null;
        this.decryptCipher = null;

        EncryptionKeys.clearSecret();

        setState(state);
    }

    /**
     * Store the supplied string as an encrypted string.
     *
     * @param plainText string to encrypt
     * @return encrypted string
     * @throws MissingSecretException if there is no secret
     */
    public String encrypt(String plainText) throws MissingSecretException {
        return encrypt(plainText, false);
    }

    /**
     * Store the supplied string as an encrypted string.
     *
     * @param plainText string to encrypt
     * @param useBypass if the value should be encrypted even while MDM is encrypting
     * @return encrypted string
     * @throws MissingSecretException if there is no secret
     */
    public String encrypt(String plainText, boolean useBypass) throws MissingSecretException {
        return encrypt(plainText, useBypass, null);
    }

    /**
     * Store the supplied string as an encrypted string.
     *
     * @param plainText string to encrypt
     * @param useBypass if the value should be encrypted even while MDM is encrypting
     * @param strIv     the iv for encrypt
     * @return encrypted string
     * @throws MissingSecretException if there is no secret
     */
    public String encrypt(String plainText, boolean useBypass, String strIv) throws MissingSecretException {

        if (MDM.instance().isMdmEncrypting() && !useBypass) {
            return plainText;
        } else if (!hasSecret()) {
            throw new MissingSecretException();
        }

        if (disabled) {
            return plainText;
        }

        String encryptedStr;

        if (TextUtils.isEmpty(plainText)) {
            return null;
        }

        if (this.secretKey == null) {
            AppLogger.fine("error - problem setting up encryption key");
            return null;
        } else {
            encryptedStr = "";
        }

        try {
            encryptedStr = encryptWithIv(plainText, strIv);
        } catch (Exception ex) {
            AppLogger.fine(ex);
            throw new IllegalStateException(ex);
        }

        return encryptedStr;
    }


    public final synchronized String encryptWithIv(String plainText, String strIv) throws Exception {
        IvParameterSpec iv;

        if (strIv == null) {
            iv = CryptoUtils.newRandomIv();
        } else {
            iv = CryptoUtils.ivFromString(strIv);
        }

        this.encryptCipher.init(Cipher.ENCRYPT_MODE, this.secretKey, iv);
        byte[] cipherText = this.encryptCipher.doFinal(plainText.getBytes());

        String resultHex = AppUtils.toHex(iv.getIV());  // the used iv, 32 characters for 16 bytes
        resultHex += AppUtils.toHex(CryptoUtils.deriveIv(resultHex));  // authenticator hex value, 32 characters for 16 bytes
        resultHex += AppUtils.toHex(cipherText);  // encrypted data result

        return resultHex;
    }


    /**
     * Get the plaintext version of the supplied encrypted string.
     *
     * @param cipherHex string to decrypt
     * @return decrypted string
     * @throws MissingSecretException if there is no secret
     */
    public String decrypt(String cipherHex) throws MissingSecretException {
        return decrypt(cipherHex, false);
    }


    /**
     * Get the plaintext version of the supplied encrypted string.
     *
     * @param cipherHex string to decrypt
     * @param useBypass if the value should be decrypted even while MDM is encrypting
     * @return decrypted string
     * @throws MissingSecretException if there is no secret
     */
    public String decrypt(String cipherHex, boolean useBypass) throws MissingSecretException {

        if (MDM.instance().isMdmEncrypting() && !useBypass) {
            return cipherHex;
        } else if (!hasSecret()) {
            throw new MissingSecretException();
        }

        String returnValue = cipherHex;

        if (disabled) {
            return returnValue;
        }

        if (TextUtils.isEmpty(cipherHex)) {
            return null;
        }

        if (this.secretKey == null) {
            AppLogger.fine("error - problem setting up decryption key");
            return null;
        }

        try {
            returnValue = decryptValue(cipherHex);
        } catch (Exception e) {
            returnValue = null;

            AppLogger.fine(e);
        }

        return returnValue;
    }

    public final synchronized String decryptValue(String cipherHex) throws Exception {
        byte[] value;

        if (CryptoUtils.hasIvPrefix(cipherHex)) {
            IvParameterSpec iv = new IvParameterSpec(AppUtils.hexToBytes(cipherHex.substring(0, 32)));
            cipherHex = cipherHex.substring(64);

            this.encryptCipher.init(Cipher.DECRYPT_MODE, this.secretKey, iv);
            value = this.encryptCipher.doFinal(AppUtils.hexToBytes(cipherHex));
        } else {
            if (this.decryptCipher == null) {
                this.decryptCipher = Cipher.getInstance("AES");
            }

            this.decryptCipher.init(Cipher.DECRYPT_MODE, this.secretKey);
            value = this.decryptCipher.doFinal(AppUtils.hexToBytes(cipherHex));
        }

        return new String(value);
    }

    public final void setupCiphers(byte[] key, SharedPreferences _prefs) throws Exception {

        AppLogger.fine("AppCrypto: setting up KeySpec and cipher");

        this.secretKey = new SecretKeySpec(key, "AES");

        this.encryptCipher = CryptoUtils.selectCipher(_prefs, "com.pelrara.android.common.supal1", CBC_TRANSFORMS);

        Cipher ciph = CryptoUtils.selectCipher(_prefs, "com.pelrara.android.common.supal2", CTR_TRANSFORMS);
        if (ciph != null) {
            this.algorithm = ciph.getAlgorithm();
        }
    }

    /**
     * Try to reset the encryption configuration.
     *
     * @param context the Android context
     */
    public void reset(Context context) {

        clearSecret(State.RESET);

        SharedPreferences prefs = LotusApplication.getSharedPreferences(context);
        prefs.edit()
                .remove("com.pelrara.android.common.encryption_key")
                .remove("com.pelrara.android.common.ts1")
                .remove("com.pelrara.android.common.known_value")
                .remove("com.pelrara.android.common.ts2")
                .remove("com.pelrara.android.common.mdm_encryption_key")
            .apply();

        setState(State.NEVER_INIT);
    }

    /**
     * Change the password.
     *
     * @param context    the Android context
     * @param newPassord the new password to set
     * @throws MissingSecretException if there is no secret
     */
    public void changeSecret(Context context, String newPassord) throws MissingSecretException {

        AppLogger.traceEntry();

        if (hasSecret()) {
            String oldPassword = getSecret();

            if (!verifySecret(context, oldPassword)) {
                AppLogger.fine("current secret not validated");
                clearSecret(State.MISSING_SECRET);
                throw new MissingSecretException();
            } else {
                setSecret(context, oldPassword);
                activateWithSecret(context, newPassord);
            }
        } else {
            throw new MissingSecretException();
        }

        AppLogger.traceExit();
    }

    /**
     * Check the secret against the stored known value.
     *
     * @param context   the Android context
     * @param secret    the secret (password) to test
     * @param sharedPrefs  the sharedPrefs
     * @return if secret is confirmed or not
     */
    public synchronized boolean verifyKnownValue(Context context, String secret, SharedPreferences sharedPrefs) {
        AppLogger.traceEntry();

        if (CryptoUtils.hasMdmKey(sharedPrefs)) {
            AppLogger.traceExit(true);
            return true;
        }

        // smoke test the password
        if (!sharedPrefs.contains("com.pelrara.android.common.known_value")) {
            AppLogger.fine("missing known value");
            reset(context);
            AppLogger.traceExit(false);
            return false;
        } else {
            try {
                byte[] result = CryptoUtils.decryptStored(secret, sharedPrefs, "com.pelrara.android.common.known_value");
                if ("Lotus Traveler".equals(new String(result))) {
                    AppLogger.traceExit(true);
                    return true;
                } else {
                    setState(State.MISSING_SECRET);
                    AppLogger.fine("known value not confirmed");
                }
            } catch (Exception ex) {
                AppLogger.fine(ex);
            }

            AppLogger.traceExit(false);
            return false;
        }
    }

    /**
     * Get secret.
     *
     * @throws MissingSecretException if there is not one that is known by AppCrypto, otherwise return the secret.
     * @return the secret
     */
    public String getSecret() throws MissingSecretException {
        if (hasSecret()) {
            return this.secret;
        } else {
            throw new MissingSecretException();
        }
    }

    /**
     * Get an InputStream for decrypting.
     *
     * @param in InputStream to decrypt
     * @param strIv Iv for crypt
     * @return InputStream for decrypting
     * @throws MissingSecretException if there is no secret
     */
    public CipherInputStream decryptingStream(InputStream in, String strIv) throws MissingSecretException {
        if (MDM.instance().isMdmEncrypting()) {
            return new DecryptingInputStream(in);
        } else if (!hasSecret()) {
            throw new MissingSecretException();
        }

        CipherInputStream cis = null;

        try {
            IvParameterSpec ivSpec = CryptoUtils.ivFromString(strIv);
            Cipher decryptionCipher = Cipher.getInstance(algorithm);
            decryptionCipher.init(Cipher.DECRYPT_MODE, this.secretKey, ivSpec);

            cis = new CipherInputStream(in, decryptionCipher);
        } catch(Exception co) {
            AppLogger.fine(co);
            throw new IllegalStateException(co);
        }

        return cis;
    }

    /**
     * Get an OutputStream for encrypting.
     *
     * @param out OutputStream to encrypt
     * @param strIv strIv
     * @return OutputStream for encrypting
     * @throws MissingSecretException if there is no secret
     */
    public CipherOutputStream encryptingStream(OutputStream out, String strIv) throws MissingSecretException {
        if (MDM.instance().isMdmEncrypting()) {
            return new EncryptingOutputStream(out);
        } else if (!hasSecret()) {
            throw new MissingSecretException();
        }

        CipherOutputStream cis = null;

        try {
            IvParameterSpec ivSpec = CryptoUtils.ivFromString(strIv);
            Cipher encryptionCipher = Cipher.getInstance(algorithm);

            encryptionCipher.init(Cipher.ENCRYPT_MODE, this.secretKey, ivSpec);

            cis = new CipherOutputStream(out, encryptionCipher);
        } catch(Exception co) {
            AppLogger.fine(co);
            throw new IllegalStateException(co);
        }

        return cis;
    }
}
