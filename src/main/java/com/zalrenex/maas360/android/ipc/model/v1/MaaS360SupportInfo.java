/*
 * Holds app support data: a version code, app status, a time stamp and an upgrade message,
 * converted to and from bytes with Java object streams. equals and hashCode use only the version
 * code and status. The reader accepts strings and primitives but rejects any serialized class.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * This class represents the support related information.
 * It holds the app status and version code.
 */
public class MaaS360SupportInfo implements IMaaS360Parcelable {

    public static final String loggerName = MaaS360SupportInfo.class.getSimpleName();
    /**
     * Equality and hashing use only this field and appStatus; blockedStatusReceivedTime and
     * upgradeMsg do not take part.
     */
    public String versionCode;
    public String appStatus;
    public long blockedStatusReceivedTime;
    /**
     * Starts as an empty string and stays so until a read at version 525 or above replaces it; a
     * null written by writeToString comes back as null.
     */
    public String upgradeMsg = "";

    /**
     * Null-safe field comparison: two null statuses match, while null against "x" does not. A
     * subclass instance can be equal to this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null){
            return false;
        }
        if (!(obj instanceof MaaS360SupportInfo)) {
            return false;
        }

        MaaS360SupportInfo other = (MaaS360SupportInfo) obj;

        return ((this.appStatus == null ? other.appStatus == null : this.appStatus.equals(other.appStatus))
                && (this.versionCode == null ? other.versionCode == null : this.versionCode.equals(other.versionCode)));
    }

    /**
     * Hashes the same two fields equals compares, so equal objects get equal hash codes.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder(17,31);
        builder.append(appStatus);
        builder.append(versionCode);
        return builder.toHashCode();
    }

    /**
     * Strings and nulls decode without a class lookup; any other object in the data fails with
     * InvalidClassException.
     */
    private static ObjectInputStream createObjectInputStream(ByteArrayInputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                throw new InvalidClassException(desc.getName(), "Unsupported class in data");
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unsupported proxy class in data");
            }
        };
    }

    /**
     * At version 525 or above, reads two strings, a long and a string, in the order writeToString
     * wrote them; below 525 all fields keep their current values.
     */
    @Override
    public void readFromString(byte[] data, int version) throws Exception {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        ObjectInputStream objectInputStream = createObjectInputStream(byteArrayInputStream);
        if (version >= 525) {
            versionCode = (String) objectInputStream.readObject();
            appStatus = (String) objectInputStream.readObject();
            blockedStatusReceivedTime = objectInputStream.readLong();
            upgradeMsg = (String) objectInputStream.readObject();
        }
    }

    /**
     * Field order here defines the layout the reader depends on. On failure, the error is logged
     * and null is returned.
     */
    @Override
    public byte[] writeToString() {
        byte[] result = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(versionCode);
            objectOutputStream.writeObject(appStatus);
            objectOutputStream.writeLong(blockedStatusReceivedTime);
            objectOutputStream.writeObject(upgradeMsg);
            objectOutputStream.flush();
            result = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            AppLogger.logError(loggerName, e);
        }
        return result;
    }
}
