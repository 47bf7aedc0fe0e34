/*
 * Carries one flag saying whether MDM control has been removed, and converts it to and from bytes
 * with Java object streams.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents whether MDM control has been removed
 */
public class MaaS360RemoveMDMControlStatus implements IMaaS360Parcelable {
    public static final String loggerName = MaaS360RemoveMDMControlStatus.class.getSimpleName();
    /**
     * The only value in the byte layout, stored as a single boolean.
     */
    public boolean mIsMDMControlRemoved;

    public boolean isMDMControlRemoved() {
        return mIsMDMControlRemoved;
    }

    /**
     * Reads the flag only when version is 500 or above; otherwise it keeps its previous value.
     * Only a primitive is read, so no objects are decoded.
     */
    @Override
    public void readFromString(byte[] data, int version) throws Exception {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        if (version >= 500) {
            mIsMDMControlRemoved = objectInputStream.readBoolean();
        }
    }

    /**
     * Writes just the boolean; on any exception the error is logged and null is returned.
     */
    @Override
    public byte[] writeToString() {
        byte[] result = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeBoolean(mIsMDMControlRemoved);
            objectOutputStream.flush();
            result = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            AppLogger.logError(loggerName, e);
        }
        return result;
    }
}
