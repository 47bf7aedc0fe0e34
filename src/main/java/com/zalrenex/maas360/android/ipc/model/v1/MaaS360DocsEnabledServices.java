/*
 * Ten flags marking which document sources are available to the UI, turned into a byte array of
 * booleans in a fixed order. readFromString reads the first six for version 510 or later and the
 * four gateway-related flags only from 515. writeToString always writes all ten. The class is also
 * Serializable, and MaaS360DocsUploadInfo writes it as a nested object with writeObject, so there
 * it goes through default field serialization, not writeToString.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MaaS360DocsEnabledServices implements IMaaS360Parcelable, Serializable {
    /**
     * When an instance is nested in a MaaS360DocsUploadInfo payload, the reader's serialVersionUID
     * must match the writer's, or readObject throws InvalidClassException.
     */
    public static final long serialVersionUID = -6419647349519785009L;
    public static final String LOG_TAG = MaaS360DocsEnabledServices.class.getSimpleName();

    public boolean mCMISDocsAvailableForUI;
    public boolean mCorpDocsAvailableForUI;
    public boolean mIBMConnDocsAvailableForUI;
    public boolean mMegCmisDocsAvailableForUI;
    public boolean mMegIbmConnDocsAvailableForUI;
    public boolean mMegIspDocsAvailableForUI;
    public boolean mMegWfsDocsAvailableForUI;
    public boolean mPublicCloudDocsAvailableForUI;
    public boolean mSharepointDocsAvailableForUI;
    public boolean mWFSDocsAvailableForUI;

    @Override
    public void readFromString(byte[] data, int version)
            throws Exception {
        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        // Only primitive booleans are read here, so no object class is resolved from this stream.
        ObjectInputStream objectInput = new ObjectInputStream(byteInput);
        // Below version 510 nothing is read and every flag stays false.
        if (version < 510) return;
        mCorpDocsAvailableForUI = objectInput.readBoolean();
        mPublicCloudDocsAvailableForUI = objectInput.readBoolean();
        mSharepointDocsAvailableForUI = objectInput.readBoolean();
        mWFSDocsAvailableForUI = objectInput.readBoolean();
        mCMISDocsAvailableForUI = objectInput.readBoolean();
        mIBMConnDocsAvailableForUI = objectInput.readBoolean();

        // Payloads from version 510 to 514 end here, and the last four flags keep false.
        if (version < 515) return;
        mMegWfsDocsAvailableForUI = objectInput.readBoolean();
        mMegIspDocsAvailableForUI = objectInput.readBoolean();
        mMegCmisDocsAvailableForUI = objectInput.readBoolean();
        mMegIbmConnDocsAvailableForUI = objectInput.readBoolean();
    }

    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            ObjectOutputStream objectOutput = new ObjectOutputStream(byteOutput);
            // The write order must match the read order above, flag for flag.
            objectOutput.writeBoolean(mCorpDocsAvailableForUI);
            objectOutput.writeBoolean(mPublicCloudDocsAvailableForUI);
            objectOutput.writeBoolean(mSharepointDocsAvailableForUI);
            objectOutput.writeBoolean(mWFSDocsAvailableForUI);
            objectOutput.writeBoolean(mCMISDocsAvailableForUI);
            objectOutput.writeBoolean(mIBMConnDocsAvailableForUI);
            objectOutput.writeBoolean(mMegWfsDocsAvailableForUI);
            objectOutput.writeBoolean(mMegIspDocsAvailableForUI);
            objectOutput.writeBoolean(mMegCmisDocsAvailableForUI);
            objectOutput.writeBoolean(mMegIbmConnDocsAvailableForUI);
            objectOutput.flush();
            byte[] result = byteOutput.toByteArray();
            return result;
        } catch (Exception e) {
            // Errors are logged and the method returns null.
            AppLogger.logError(LOG_TAG, e);
        }
        return null;
    }
}
