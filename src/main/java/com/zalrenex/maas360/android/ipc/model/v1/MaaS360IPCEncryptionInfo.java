/*
 * Carries an encoded key and IV pair across IPC by turning them into a Java serialization byte
 * array and back. writeToString always emits the key and then the IV, and readFromString consumes
 * them in that same order, so the two methods share one wire format. Reordering either side breaks
 * the other.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Encryption information associated with an IPC channel.
 */
public class MaaS360IPCEncryptionInfo implements IMaaS360Parcelable {

    public static final String LOG_TAG = MaaS360IPCEncryptionInfo.class.getSimpleName();

    public String mEncodedEncKey;

    public String mEncodedIv;

    /**
     * Returns the encoded key used to encrypt the payload.
     * 
     * @return Packet encryption key.
     */
    public String getEncodedEncKey() {
        return mEncodedEncKey;
    }

    /**
     * Returns the encoded IV used for encrypt the payload
     * 
     * @return Packet encryption IV.
     */
    public String getEncodedIv() {
        return mEncodedIv;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable#readFromString
     * (byte[], int)
     */
    @Override
    public void readFromString(byte[] packet, int version) throws Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(packet);
        // resolveClass rejects every class descriptor, so only strings and nulls can appear in the
        // packet, because ObjectInputStream reads those without resolving a class. Any other
        // object makes readObject throw InvalidClassException.
        ObjectInputStream objStream = new ObjectInputStream(bin) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                throw new InvalidClassException(desc.getName(), "Unexpected class in encryption info");
            }
        };

        // Packets below version 525 carry nothing, so both fields keep whatever values they had
        // before the call.
        if (version >= 525) {
            mEncodedEncKey = (String) objStream.readObject();
            mEncodedIv = (String) objStream.readObject();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable#writeToString
     * ()
     */
    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(bout);

            objStream.writeObject(mEncodedEncKey);
            objStream.writeObject(mEncodedIv);

            objStream.flush();
            return bout.toByteArray();
        }
        catch (Exception e) {
            AppLogger.logError(LOG_TAG, e);
        }
        // Reached only when serialization failed, so callers get null rather than an exception.
        return null;
    }
}
