/*
 * Holds an app policy of flags, app and document lists, gateway and proxy settings, and converts
 * it to and from a byte array built with Java object streams. writeToString always writes every
 * field in one fixed order. readFromString reads that same order, but takes each block only when
 * the caller's version reaches that block's threshold (500, 510, 515, 521, 530, 532, 565, 610), so
 * writer order and reader thresholds must change together. The reader's stream refuses every class
 * and proxy descriptor, so it can return only strings, nulls and primitive values. The accessors
 * expose the decoded fields, isPrintAllowed derives print from save-as, and isSamePolicy compares
 * two decoded policies.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import android.text.TextUtils;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;
import sdk.state.DirectoryType;
import sdk.state.FeatureState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents policy that has to be enforced for apps.
 */
public class MaaS360Policy implements IMaaS360Parcelable {
    /**
     * Tag passed to AppLogger when writeToString fails.
     */
    public static final String loggerName = MaaS360Policy.class.getSimpleName();

    /**
     * Policy's own version number, stored in the data; this is separate from the format version
     * given to readFromString. isSamePolicy treats 0 as "no policy".
     */
    public int mVersion;
    public boolean mIsCopyPasteAllowed;
    public boolean mIsPrintAllowed;
    public boolean mIsSaveAsAllowed;
    /**
     * Written as the enum ordinal and read back by index, so the order of FeatureState constants
     * must not change.
     */
    public FeatureState mAllowScreenshot;
    public boolean mRestrictRootedDevice;
    /**
     * Raw set of strings, written as a count followed by each element.
     */
    public Set whiteListedApps;
    public Set mBlockedApps;
    public Set mWhiteListedDocTypes;
    public boolean mIsMailAttachmentSharingDisabled;
    public boolean mIsRestrictFromCamera;
    public boolean mIsRestrictFromGallery;
    public boolean mIsRestrictFromSDCard;
    public boolean mIsAllowImportFromApps;
    public boolean mMaaS360GatewayForAppSdkEnabled;
    /**
     * Starts true and keeps that value when readFromString is given a version below 532.
     */
    public boolean mIsDiagnosticsLogAllowed = true;
    public boolean mIsAppAnalyticsEnabled;
    public boolean mIsShareAllowed;
    public boolean mIsRMSEnabled;
    public boolean mUseMSBroker;

    /**
     * A null value is written as an empty string, so after a round trip null comes back as "".
     */
    public String mEGAccessCode;
    public boolean mIsSecureEmailEnabled;
    public boolean mIsSecureBrowserEnabled;
    public boolean mIsSecureViewerEnabled;
    public boolean mIsSecureEditorEnabled;
    public String mName;
    public boolean mIsRestrictNotificationsOnLock;
    public boolean mIsRestrictImport;
    /**
     * Stored by ordinal, like mAllowScreenshot, so DirectoryType constant order is part of the
     * format.
     */
    public DirectoryType mEnterpriseGatewayAuthType;
    public String mDefaultMaaS360EnterpriseGateway;
    /**
     * Written as a count followed by key/value string pairs, e.g. {a=x} becomes 1, "a", "x".
     */
    public Map mRegionalMaaS360EnterpriseGateways;
    /**
     * Lists keep order and duplicates through a round trip, unlike the sets above.
     */
    public List mProxyAllowedList;
    public List mProxyBlockedList;
    /**
     * readFromString sets this to an empty set on every call, even below version 521, so it is
     * non-null after any read.
     */
    public Set mFileImportAllowedApps;
    /**
     * Reset to an empty list on every read, like mFileImportAllowedApps.
     */
    public List mWorkplaceApps;
    public String mRMSClientId;

    public boolean isSaveAsAllowed() {
        return mIsSaveAsAllowed;
    }

    public FeatureState getAllowScreenshot() {
        return mAllowScreenshot;
    }

    public boolean isSecureBrowserEnabled() {
        return mIsSecureBrowserEnabled;
    }

    public boolean isSecureEditorEnabled() {
        return mIsSecureEditorEnabled;
    }

    public boolean isSecureEmailEnabled() {
        return mIsSecureEmailEnabled;
    }

    public boolean isSecureViewerEnabled() {
        return mIsSecureViewerEnabled;
    }

    public boolean isShareAllowed() {
        return mIsShareAllowed;
    }

    public boolean isRestrictRootedDevice() {
        return mRestrictRootedDevice;
    }

    public boolean isUseMSBroker() {
        return mUseMSBroker;
    }

    public String getDefaultMaaS360EnterpriseGateway() {
        return mDefaultMaaS360EnterpriseGateway;
    }

    public String getEGAccessCode() {
        return mEGAccessCode;
    }

    public DirectoryType getEnterpriseGatewayAuthType() {
        return mEnterpriseGatewayAuthType;
    }

    /**
     * Returns the field itself, so changes a caller makes to the set change this policy.
     */
    public Set getFileImportAllowedApps() {
        return mFileImportAllowedApps;
    }

    public String getName() {
        return mName;
    }

    public List getProxyAllowedList() {
        return mProxyAllowedList;
    }

    public List getProxyBlockedList() {
        return mProxyBlockedList;
    }

    public Map getRegionalMaaS360EnterpriseGateways() {
        return mRegionalMaaS360EnterpriseGateways;
    }

    public String getRMSClientId() {
        return mRMSClientId;
    }

    public int getVersion() {
        return mVersion;
    }

    public Set getWhiteListedApps() {
        return whiteListedApps;
    }

    public Set getWhiteListedDocTypes() {
        return mWhiteListedDocTypes;
    }

    public List getWorkplaceApps() {
        return mWorkplaceApps;
    }

    public boolean isAllowImportFromApps() {
        return mIsAllowImportFromApps;
    }

    @Deprecated
    public boolean isAppAnalyticsEnabled() {
        return mIsAppAnalyticsEnabled;
    }

    public boolean isCopyPasteAllowed() {
        return mIsCopyPasteAllowed;
    }

    public boolean isDiagnosticsLogAllowed() {
        return mIsDiagnosticsLogAllowed;
    }

    public boolean isMaaS360GatewayForAppSdkEnabled() {
        return mMaaS360GatewayForAppSdkEnabled;
    }

    /**
     * Builds the reader's stream. Strings and null are encoded without a class descriptor, so they
     * still decode; any serialized object, enum or array needs resolveClass and fails with
     * InvalidClassException.
     */
    private static ObjectInputStream createObjectInputStream(ByteArrayInputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Each class descriptor in the data ends the read here, which also aborts
                // readFromString partway through.
                throw new InvalidClassException(desc.getName(), "Unsupported class in data");
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unsupported proxy class in data");
            }
        };
    }

    /**
     * Fills fields block by block from data written by writeToString. Each version check adds the
     * next block, so the caller's version decides how far into the bytes to read. For example,
     * version 520 reads the 500, 510 and 515 blocks, resets the import sets, and leaves camera,
     * analytics, share and broker fields with their previous values. Any trailing bytes are left
     * unread. Errors, including bad enum indexes or rejected classes, propagate to the caller.
     */
    @Override
    public void readFromString(byte[] data, int version) throws Exception {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        ObjectInputStream objectInputStream = createObjectInputStream(byteArrayInputStream);
        if (version >= 500) {
            mName = (String) objectInputStream.readObject();
            mVersion = objectInputStream.readInt();
            mIsCopyPasteAllowed = objectInputStream.readBoolean();
            mIsPrintAllowed = objectInputStream.readBoolean();
            mIsSaveAsAllowed = objectInputStream.readBoolean();
            // The int is an ordinal: 0 picks the first FeatureState constant. An index outside
            // values() throws ArrayIndexOutOfBoundsException.
            int index = objectInputStream.readInt();
            mAllowScreenshot = FeatureState.values()[index];
            mRestrictRootedDevice = objectInputStream.readBoolean();
            mEGAccessCode = (String) objectInputStream.readObject();
            // A count of 0, or a negative count, runs no loop iterations and leaves an empty set.
            int length = objectInputStream.readInt();
            whiteListedApps = new HashSet();
            for (int i = 0; i < length; ++i) {
                // Duplicate strings in the data collapse into one entry because the target is a
                // HashSet.
                whiteListedApps.add((String) objectInputStream.readObject());
            }
            mIsSecureEmailEnabled = objectInputStream.readBoolean();
            mIsSecureBrowserEnabled = objectInputStream.readBoolean();
            mIsSecureViewerEnabled = objectInputStream.readBoolean();
            mIsSecureEditorEnabled = objectInputStream.readBoolean();
            index = objectInputStream.readInt();
            mEnterpriseGatewayAuthType = DirectoryType.values()[index];
            mIsRestrictNotificationsOnLock = objectInputStream.readBoolean();
            mIsRestrictImport = objectInputStream.readBoolean();
        }
        // Blocked apps, document types and the attachment flag were added to the layout at 510;
        // below that they keep whatever they held before.
        if (version >= 510) {
            int length = objectInputStream.readInt();
            mBlockedApps = new HashSet();
            for (int i = 0; i < length; ++i) {
                mBlockedApps.add((String) objectInputStream.readObject());
            }
            length = objectInputStream.readInt();
            mWhiteListedDocTypes = new HashSet();
            for (int i = 0; i < length; ++i) {
                mWhiteListedDocTypes.add((String) objectInputStream.readObject());
            }
            mIsMailAttachmentSharingDisabled = objectInputStream.readBoolean();
        }
        // Gateway and proxy data begin at 515; these three collections are only replaced when this
        // block is read.
        if (version >= 515) {
            mMaaS360GatewayForAppSdkEnabled = objectInputStream.readBoolean();
            mDefaultMaaS360EnterpriseGateway   = (String) objectInputStream.readObject();

            // If a key appears twice in the data, the later value overwrites the earlier one.
            mRegionalMaaS360EnterpriseGateways = new HashMap();
            int length = objectInputStream.readInt();
            for (int i = 0; i < length; i++) {
                String key = (String) objectInputStream.readObject();
                String value = (String) objectInputStream.readObject();
                mRegionalMaaS360EnterpriseGateways.put(key, value);
            }

            mProxyAllowedList = new ArrayList();
            length = objectInputStream.readInt();
            for (int i = 0; i < length; i++) {
                mProxyAllowedList.add((String) objectInputStream.readObject());
            }

            mProxyBlockedList = new ArrayList();
            length = objectInputStream.readInt();
            for (int i = 0; i < length; i++) {
                mProxyBlockedList.add((String) objectInputStream.readObject());
            }
        }
        // These two are recreated before the version check, so they become empty rather than
        // keeping stale contents when version is below 521.
        mFileImportAllowedApps = new HashSet();
        mWorkplaceApps = new ArrayList();
        // The four restriction flags come before the two lists, matching the order in
        // writeToString.
        if (version >= 521) {
            mIsRestrictFromCamera = objectInputStream.readBoolean();
            mIsRestrictFromGallery = objectInputStream.readBoolean();
            mIsRestrictFromSDCard = objectInputStream.readBoolean();
            mIsAllowImportFromApps = objectInputStream.readBoolean();
            int length = objectInputStream.readInt();
            for(int i = 0; i < length; ++i) {
                mFileImportAllowedApps.add((String) objectInputStream.readObject());
            }

            length = objectInputStream.readInt();
            for (int i = 0; i < length; ++i) {
                mWorkplaceApps.add((String) objectInputStream.readObject());
            }
        }

        if (version >= 530) {
            mIsAppAnalyticsEnabled = objectInputStream.readBoolean();
        }

        // Below 532 the field keeps its initial true value rather than becoming false.
        if (version >= 532) {
            mIsDiagnosticsLogAllowed = objectInputStream.readBoolean();
        }

        // Share, RMS flag and RMS client id were added to the layout together at 565 and must be
        // read in this order.
        if (version >= 565) {
            mIsShareAllowed = objectInputStream.readBoolean();
            mIsRMSEnabled = objectInputStream.readBoolean();
            mRMSClientId = (String) objectInputStream.readObject();
        }

        if (version >= 610) {
            mUseMSBroker = objectInputStream.readBoolean();
        }
    }

    public boolean isMailAttachmentSharingDisabled() {
        return mIsMailAttachmentSharingDisabled;
    }

    /**
     * Print counts as allowed only if both flags are true; for example, save-as false with print
     * true gives false. writeToString still stores the raw mIsPrintAllowed, so the derived value
     * is never persisted.
     */
    public boolean isPrintAllowed() {
        //when save as is disabled, print will be disabled automatically
        if (!mIsSaveAsAllowed) {
            return false;
        }
        return mIsPrintAllowed;
    }

    @Override
    public String toString() {
        // Built from the accessors, so PrintAllowed shows the derived value; sets, lists and
        // gateway settings are not included.
        return new StringBuffer()
        .append("\nPolicyName=")
        .append(getName())
        .append("\nPolicyVersion=")
        .append(getVersion())
        .append("\nCopyPasteEnabled=")
        .append(isCopyPasteAllowed())
        .append("\nSaveAsAllowed=")
        .append(isSaveAsAllowed())
        .append("\nPrintAllowed=")
        .append(isPrintAllowed())
        .append("\nScreenshotAllowed=")
        .append(getAllowScreenshot())
        .append("\nRestrictOnRoot=")
        .append(isRestrictRootedDevice())
        .append("\nEGAccessCode=")
        .append(getEGAccessCode())
        .append("\nEGAuthType=")
        .append(getEnterpriseGatewayAuthType().toString())
        .append("\nSecureEmailEnabled=")
        .append(isSecureEmailEnabled())
        .append("\nSecureBrowserEnabled=")
        .append(isSecureBrowserEnabled())
        .append("\nSecureViewerEnabled=")
        .append(isSecureViewerEnabled())
        .append("\nSecureEditorEnabled=")
        .append(isSecureEditorEnabled())
        .append("\nSuppressNotificatoinOnLock=")
        .append(isRestrictNotificationsOnLock())
        .append("\nRestrictImport=")
        .append(isRestrictImport())
        .append("\nMailAttachmentSharingDisabled=")
        .append(isMailAttachmentSharingDisabled())
        .append("\nMaaS360GatewayForAppSdkEnabled=")
        .append(isMaaS360GatewayForAppSdkEnabled())
        .append("\nMaasS360AppAnalytics=")
        .append(isAppAnalyticsEnabled())
        .append("\nDiagnosticsLogAllowed=")
        .append(isDiagnosticsLogAllowed())
        .append("\nShareAllowed=")
        .append(isShareAllowed())
        .append("\nrmsenabled=")
        .append(isRMSEnabled())
        .append("\nmsAuthenticator=")
        .append(isUseMSBroker())
        .toString();
    }

    public boolean isRMSEnabled() {
        return mIsRMSEnabled;
    }

    public boolean isRestrictImport() {
        return mIsRestrictImport;
    }

    public boolean isRestrictFromCamera() {
        return mIsRestrictFromCamera;
    }

    /**
     * Writes the full layout every time, in the order readFromString expects at version 610 or
     * above. If any step throws, the error is logged and null is returned instead of partial
     * bytes.
     */
    @Override
    public byte[] writeToString() {
        byte[] result = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(mName);
            objectOutputStream.writeInt(mVersion);
            objectOutputStream.writeBoolean(mIsCopyPasteAllowed);
            objectOutputStream.writeBoolean(mIsPrintAllowed);
            objectOutputStream.writeBoolean(mIsSaveAsAllowed);
            // Ordinal written here must line up with FeatureState.values() in the reader.
            objectOutputStream.writeInt(mAllowScreenshot.ordinal());
            objectOutputStream.writeBoolean(mRestrictRootedDevice);
            objectOutputStream.writeObject((mEGAccessCode == null) ? "" : mEGAccessCode);
            objectOutputStream.writeInt(whiteListedApps.size());
            for (Object item : whiteListedApps) {
                objectOutputStream.writeObject(item);
            }
            objectOutputStream.writeBoolean(mIsSecureEmailEnabled);
            objectOutputStream.writeBoolean(mIsSecureBrowserEnabled);
            objectOutputStream.writeBoolean(mIsSecureViewerEnabled);
            objectOutputStream.writeBoolean(mIsSecureEditorEnabled);
            objectOutputStream.writeInt(mEnterpriseGatewayAuthType.ordinal());
            objectOutputStream.writeBoolean(mIsRestrictNotificationsOnLock);
            objectOutputStream.writeBoolean(mIsRestrictImport);
            // From here on, the writes follow the reader's 510 block, then its 515 block.
            objectOutputStream.writeInt(mBlockedApps.size());
            for (Object item : mBlockedApps) {
                objectOutputStream.writeObject(item);
            }
            objectOutputStream.writeInt(mWhiteListedDocTypes.size());
            for (Object item : mWhiteListedDocTypes) {
                objectOutputStream.writeObject(item);
            }
            objectOutputStream.writeBoolean(mIsMailAttachmentSharingDisabled);
            objectOutputStream.writeBoolean(mMaaS360GatewayForAppSdkEnabled);

            objectOutputStream.writeObject(mDefaultMaaS360EnterpriseGateway);
            // Pairs are written in the map's own iteration order; the reader rebuilds a HashMap,
            // so that order carries no meaning.
            Set keySet = mRegionalMaaS360EnterpriseGateways.keySet();
            objectOutputStream.writeInt(keySet.size());
            for (Object key: keySet) {
                objectOutputStream.writeObject(key);
                objectOutputStream.writeObject(mRegionalMaaS360EnterpriseGateways.get(key));
            }

            objectOutputStream.writeInt(mProxyAllowedList.size());
            for (Object item : mProxyAllowedList) {
                objectOutputStream.writeObject(item);
            }

            objectOutputStream.writeInt(mProxyBlockedList.size());
            for (Object item : mProxyBlockedList) {
                objectOutputStream.writeObject(item);
            }
            // Camera, gallery, SD card and import flags follow the proxy lists, matching the
            // reader's 521 block.
            objectOutputStream.writeBoolean(mIsRestrictFromCamera);
            objectOutputStream.writeBoolean(mIsRestrictFromGallery);
            objectOutputStream.writeBoolean(mIsRestrictFromSDCard);
            objectOutputStream.writeBoolean(mIsAllowImportFromApps);

            objectOutputStream.writeInt(mFileImportAllowedApps.size());
            for (Object item: mFileImportAllowedApps) {
                objectOutputStream.writeObject(item);
            }

            objectOutputStream.writeInt(mWorkplaceApps.size());
            for (Object item : mWorkplaceApps) {
                objectOutputStream.writeObject(item);
            }
            // The remaining writes correspond one-to-one with the reader's 530, 532, 565 and 610
            // blocks.
            objectOutputStream.writeBoolean(mIsAppAnalyticsEnabled);
            objectOutputStream.writeBoolean(mIsDiagnosticsLogAllowed);
            objectOutputStream.writeBoolean(mIsShareAllowed);
            objectOutputStream.writeBoolean(mIsRMSEnabled);
            objectOutputStream.writeObject(mRMSClientId);
            objectOutputStream.writeBoolean(mUseMSBroker);
            // ObjectOutputStream buffers primitive data, so without this flush toByteArray could
            // miss the trailing fields.
            objectOutputStream.flush();
            result = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            AppLogger.logError(loggerName, e);
        }
        return result;
    }

    public boolean isRestrictFromGallery() {
        return mIsRestrictFromGallery;
    }

    public boolean isRestrictFromSDCard() {
        return mIsRestrictFromSDCard;
    }

    public boolean isRestrictNotificationsOnLock() {
        return mIsRestrictNotificationsOnLock;
    }

    /**
     * Returns false unless this policy has a non-empty name and a non-zero version, then compares
     * name, version and a fixed set of fields. Fields not listed here, such as print, save-as, the
     * whitelists, gateway settings and proxy lists, don't affect the result. Sets compare
     * regardless of order, but mWorkplaceApps is a list, so the same apps in a different order
     * count as a different policy.
     */
    public boolean isSamePolicy(MaaS360Policy policy) {
        return !TextUtils.isEmpty(getName()) &&
                (getVersion() != 0) &&
                getName().equals(policy.getName()) &&
                (getVersion() == policy.getVersion()) &&
                (mIsSecureBrowserEnabled == policy.mIsSecureBrowserEnabled) &&
                (mIsSecureEditorEnabled == policy.mIsSecureEditorEnabled) &&
                (mIsSecureEmailEnabled == policy.mIsSecureEmailEnabled) &&
                (mIsSecureViewerEnabled == policy.mIsSecureViewerEnabled) &&
                (mIsCopyPasteAllowed == policy.mIsCopyPasteAllowed) &&
                (mAllowScreenshot == policy.mAllowScreenshot) &&
                mBlockedApps.equals(policy.mBlockedApps) &&
                (mIsRestrictFromCamera == policy.mIsRestrictFromCamera) &&
                (mIsRestrictFromGallery == policy.mIsRestrictFromGallery) &&
                (mIsRestrictFromSDCard == policy.mIsRestrictFromSDCard) &&
                (mIsAllowImportFromApps == policy.mIsAllowImportFromApps) &&
                (mFileImportAllowedApps.equals(policy.mFileImportAllowedApps)) &&
                (mWorkplaceApps.equals(policy.mWorkplaceApps)) &&
                (mIsDiagnosticsLogAllowed == policy.mIsDiagnosticsLogAllowed) &&
                (mIsShareAllowed == policy.mIsShareAllowed) &&
                (mIsRMSEnabled == policy.mIsRMSEnabled) &&
                TextUtils.equals(mRMSClientId, policy.getRMSClientId()) &&
                mUseMSBroker == policy.mUseMSBroker;
    }
}
