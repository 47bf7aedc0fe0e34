/*
 * Carries the device's management profile, identity strings, ownership and several flags, across
 * IPC as Java-serialized bytes. writeToString emits every field in one fixed order regardless of
 * version, and readFromString consumes them in version-gated groups at 500, 510, 521, 555 and 650,
 * each group following the previous one in the stream. Strings are read through a stream that
 * refuses every class descriptor.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Represents data about the current MDM profile for the device
 * 
 */
public class MaaS360Context implements IMaaS360Parcelable {
    public static final String loggerName = MaaS360Context.class.getSimpleName();
    public String mBillingId;
    public String mCsn;
    public String mUsername;
    public String mDomain;
    public String mEmailAddress;
    public boolean mIsMDM;
    public DeviceOwnership mDeviceOwnership;
    public boolean mIsMailboxManaged;
    public boolean mIsOnPrem;
    public boolean mIsSharedDevice;
    public boolean mIsUserSignedIn;
    public String mMaaS360PackageName;
    public String mUPN;
    public String mBrandedMaasAppName;
    public boolean mIsNetworkCallsBlocked;
    
    public MaaS360Context() {
    }

    @Override
    public void readFromString(byte[] stream, final int version) throws Exception {
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(stream);
        final ObjectInputStream objectStream = createObjectInputStream(byteStream);
        // Groups are cumulative and in stream order; for example version 521 reads the nine fields
        // below, then the 510 group, then mUPN, and stops, leaving mBrandedMaasAppName and
        // mIsNetworkCallsBlocked as they were.
        if (version >= 500) {
            mBillingId = (String) objectStream.readObject();
            mCsn = (String) objectStream.readObject();
            mUsername = (String) objectStream.readObject();
            mDomain = (String) objectStream.readObject();
            mEmailAddress = (String) objectStream.readObject();
            mIsMDM = objectStream.readBoolean();
            // Ownership travels as the enum's ordinal, so the declaration order of DeviceOwnership
            // is part of the format; an index outside 0 to 4 throws
            // ArrayIndexOutOfBoundsException.
            mDeviceOwnership = DeviceOwnership.values()[objectStream.readInt()];
            mIsMailboxManaged = objectStream.readBoolean();
            mIsOnPrem = objectStream.readBoolean();
        }
        if (version >= 510) {
            mIsSharedDevice = objectStream.readBoolean();
            mIsUserSignedIn = objectStream.readBoolean();
            mMaaS360PackageName = (String) objectStream.readObject();
        }
        if (version >= 521) {
            mUPN = (String) objectStream.readObject();
        }
        if (version >= 555) {
            mBrandedMaasAppName = (String) objectStream.readObject();
        }
        if (version >= 650) {
            mIsNetworkCallsBlocked = objectStream.readBoolean();
        }
    }

    private static ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Every descriptor is rejected, so only Strings and null, which are encoded
                // without one, can come back from readObject.
                throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
            }
        };
    }

    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);

            out.writeObject(mBillingId);
            out.writeObject(mCsn);
            out.writeObject(mUsername);
            out.writeObject(mDomain);
            out.writeObject(mEmailAddress);
            out.writeBoolean(mIsMDM);
            // A null mDeviceOwnership throws here, which the catch turns into a logged error and a
            // null return.
            out.writeInt(mDeviceOwnership.ordinal());
            out.writeBoolean(mIsMailboxManaged);
            out.writeBoolean(mIsOnPrem);
            out.writeBoolean(mIsSharedDevice);
            out.writeBoolean(mIsUserSignedIn);
            out.writeObject(mMaaS360PackageName);
            out.writeObject(mUPN);
            out.writeObject(mBrandedMaasAppName);
            // The last field written matches the version-650 group, the newest one the reader
            // handles.
            out.writeBoolean(mIsNetworkCallsBlocked);
            out.flush();
            return byteOut.toByteArray();
        } catch (Exception e) {
            AppLogger.logError(loggerName, e);
        }
        return null;
    }

    /**
     * Constants are written by ordinal, so inserting or reordering them changes how existing bytes
     * decode; for example index 2 reads as CORPORATE_SHARED.
     */
    public static enum DeviceOwnership {
        CORPORATE, PERSONAL, CORPORATE_SHARED, UNKNOWN, CORPORATE_THIRD_PARTY
    }

    public String getBrandedMaasAppName() {
        return mBrandedMaasAppName;
    }

    public String getCsn() {
        return mCsn;
    }

    public String getMaaS360PackageName() {
        return mMaaS360PackageName;
    }
    
    public boolean getIsSharedDevice() {
        return mIsSharedDevice;
    }
    
    public boolean getIsUserSignedIn(){
    	return mIsUserSignedIn;
    }
}
