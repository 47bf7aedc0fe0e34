/*
 * Rebuilds a parcelable model from two encrypted strings. The model bytes and the class name are
 * both decrypted with the same key. The class is then loaded by name and created with its
 * no-argument constructor, and the new object fills itself from the decrypted bytes for the given
 * IPC lib version. A BadPaddingException is logged and rethrown; any other failure is logged and
 * yields null.
 */
package sdk.parcel.codec;

import android.text.TextUtils;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;
import sdk.state.IpcCryptoUtils;

import javax.crypto.BadPaddingException;

public class ModelDecoder {

    public static final String loggerName = "a";

    public static IMaaS360Parcelable decodeModel(String key, String payLoadKey, String payload, int ipcLibVersion)
            throws BadPaddingException {

        if (TextUtils.isEmpty(payLoadKey) || TextUtils.isEmpty(payload)) {
            AppLogger.logError(loggerName, "Received empty encrypted model string or key");
            return null;
        }
        try {
            // "payload" is the decryption key; "payLoadKey" and "key" are the encrypted model and class name
            byte[] decrypted = IpcCryptoUtils.decryptWithKey(payload, payLoadKey);
            byte[] type = IpcCryptoUtils.decryptWithKey(payload, key);
            String className = new String(type);
            // A missing class, a class without an accessible no-argument constructor, or one that
            // is not an IMaaS360Parcelable falls into the generic catch and returns null.
            IMaaS360Parcelable returnModel = (IMaaS360Parcelable) Class.forName(className).newInstance();
            returnModel.readFromString(decrypted, ipcLibVersion);
            return returnModel;

        } catch (BadPaddingException badPaddingException) {
            AppLogger.logError(loggerName, badPaddingException, "Data corrupted");
            throw badPaddingException;

        } catch (Exception exception) {
            AppLogger.logError(loggerName, exception);
        }
        return null;
    }
}
