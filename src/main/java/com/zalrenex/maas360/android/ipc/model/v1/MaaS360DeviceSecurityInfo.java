/*
 * A device security and compliance snapshot that is written to, and read from, a byte array in a
 * fixed field order. The fields fall into version groups. Version 500 covers root status, the
 * passcode and encryption enum ordinals, vulnerability and compliance flags, the reason list and
 * the container-block flag; 510 adds the policy and rules flags; and 532 adds the log level.
 * writeToString always writes every group, while readFromString stops after the last group its
 * version allows. The two enums travel as ordinals, so both sides need the same constant order.
 * equals and hashCode cover every field and treat the reason list without regard to order.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import sdk.state.ComplianceState;
import sdk.state.FeatureState;

import app.logging.AppLogger;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MaaS360DeviceSecurityInfo implements IMaaS360Parcelable {
    public static final String loggerName;
    public ComplianceState mDevicePassCodeStatusCompliant;
    public FeatureState mHardwareEncryptionEnabled;
    public boolean mIsContainerBlockOnOOC;
    public boolean mIsDeviceRooted;
    public boolean mIsInCompliance;
    public boolean mIsMasterKeyVulnerabilityPresent;
    public boolean mIsPolicyCompliant;
    public boolean mIsRulesCompliant;
    /**
     * Set to 4 at construction, and it keeps that value when a payload is read with a version
     * below 532.
     */
    public int mLogLevel = 4;
    /**
     * Raw list of reason strings. A null list is written as count 0 and read back as an empty
     * ArrayList, so after a round trip null becomes empty.
     */
    public List mOocReasons;

    static {
        loggerName = "MaaS360DeviceSecurityInfo";
    }

    public int getLogLevel() {
        return mLogLevel;
    }

    public boolean isDeviceRooted() {
        return mIsDeviceRooted;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MaaS360DeviceSecurityInfo)) {
            return false;
        } else {
            MaaS360DeviceSecurityInfo other = (MaaS360DeviceSecurityInfo) obj;
            // The enum fields are compared by identity, which works for enum constants. The reason
            // lists go through areListsEqual, so their order does not matter.
            return other.mDevicePassCodeStatusCompliant == mDevicePassCodeStatusCompliant &&
                    other.mIsDeviceRooted == mIsDeviceRooted && other.mHardwareEncryptionEnabled == mHardwareEncryptionEnabled &&
                    other.mIsMasterKeyVulnerabilityPresent == mIsMasterKeyVulnerabilityPresent && other.mIsInCompliance == mIsInCompliance &&
                    other.mIsPolicyCompliant == mIsPolicyCompliant && other.mIsRulesCompliant == mIsRulesCompliant &&
                    other.mIsContainerBlockOnOOC == mIsContainerBlockOnOOC && areListsEqual(other.mOocReasons, mOocReasons) && other.mLogLevel == mLogLevel;
        }
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder(17, 31);
        builder.append(mDevicePassCodeStatusCompliant);
        builder.append(mIsDeviceRooted);
        builder.append(mHardwareEncryptionEnabled);
        builder.append(mIsMasterKeyVulnerabilityPresent);
        builder.append(mIsInCompliance);
        builder.append(mIsPolicyCompliant);
        builder.append(mIsRulesCompliant);
        builder.append(mIsContainerBlockOnOOC);
        // The list is hashed as a HashSet so that the order is ignored, matching equals. For
        // example, [a, b] and [b, a] give the same hash.
        builder.append(mOocReasons == null ? null : new HashSet(mOocReasons));
        builder.append(mLogLevel);
        return builder.toHashCode();
    }

    @Override
    public void readFromString(byte[] data, int version) throws Exception {
        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        ObjectInputStream objectInput = newObjectInput(byteInput);
        if (version >= 500) {
            mIsDeviceRooted = objectInput.readBoolean();
            // The int read here indexes values(). An ordinal outside the enum's range throws
            // ArrayIndexOutOfBoundsException, which passes to the caller because readFromString
            // catches nothing.
            mDevicePassCodeStatusCompliant = ComplianceState.values()[objectInput.readInt()];
            mHardwareEncryptionEnabled = FeatureState.values()[objectInput.readInt()];
            mIsMasterKeyVulnerabilityPresent = objectInput.readBoolean();
            mIsInCompliance = objectInput.readBoolean();
            // The count comes before the strings. A negative count makes the ArrayList constructor
            // throw IllegalArgumentException, and zero gives an empty list.
            int count = objectInput.readInt();
            mOocReasons = new ArrayList(count);
            for (int j = 0; j < count; j++) {
                mOocReasons.add((String) objectInput.readObject());
            }
            mIsContainerBlockOnOOC = objectInput.readBoolean();
        }
        // These two flags sit right after the version 500 group in the stream, so the earlier
        // group must be read first for the offsets to line up.
        if (version >= 510) {
            mIsPolicyCompliant = objectInput.readBoolean();
            mIsRulesCompliant = objectInput.readBoolean();
        }
        if (version >= 532) {
            // Read last because writeToString writes it last. Below version 532, the default of 4
            // stays.
            mLogLevel = objectInput.readInt();
        }
    }

    private static ObjectInputStream newObjectInput(ByteArrayInputStream byteInput) throws IOException {
        return new ObjectInputStream(byteInput) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Only String descriptors pass; any other class in the stream raises
                // InvalidClassException.
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public byte[] writeToString() {
        Iterator iterator;
        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            ObjectOutputStream objectOutput = new ObjectOutputStream(byteOutput);
            objectOutput.writeBoolean(mIsDeviceRooted);
            // A null enum field throws NullPointerException here. The catch below turns that into
            // a logged error and a null result.
            objectOutput.writeInt(mDevicePassCodeStatusCompliant.ordinal());
            objectOutput.writeInt(mHardwareEncryptionEnabled.ordinal());
            objectOutput.writeBoolean(mIsMasterKeyVulnerabilityPresent);
            objectOutput.writeBoolean(mIsInCompliance);
            if (mOocReasons != null) {
                objectOutput.writeInt(mOocReasons.size());
                // The loop body is empty: each pass writes one element as a String in the update
                // clause, so a non-String element throws ClassCastException.
                for (iterator = mOocReasons.iterator(); iterator.hasNext(); objectOutput.writeObject((String) iterator.next())) {
                }
            } else {
                // A null list is written as zero entries so that the reader's count stays valid.
                objectOutput.writeInt(0);
            }
            objectOutput.writeBoolean(mIsContainerBlockOnOOC);
            objectOutput.writeBoolean(mIsPolicyCompliant);
            objectOutput.writeBoolean(mIsRulesCompliant);
            // Later groups are written even for older readers. Those readers stop reading early
            // and ignore the trailing bytes.
            objectOutput.writeInt(mLogLevel);
            objectOutput.flush();
            return byteOutput.toByteArray();
        } catch (Exception exception) {
            AppLogger.logError(loggerName, exception);
            return null;
        }
    }

    /**
     * Returns true when both lists are null, false when only one is null, and otherwise true when
     * the sizes match and the first list contains every element of the second. For example, [a, b]
     * and [b, a] are equal. So are [a, a, b] and [a, b, b], since both have size 3 and each
     * element appears in the other; their HashSet hashes match as well.
     */
    public final boolean areListsEqual(List list, List list1) {
        if (list == null && list1 == null) {
            return true;
        }
        if (list != null && list1 == null) {
            return false;
        }
        if (list == null && list1 != null) {
            return false;
        }
        if (list.size() != list1.size()) {
            return false;
        } else {
            return list.containsAll(list1);
        }
    }
}
