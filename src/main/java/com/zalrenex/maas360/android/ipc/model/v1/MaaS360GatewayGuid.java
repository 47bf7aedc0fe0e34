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
 * This class encapsulates information about the gateway Guid for which authentication is being requested.
 */
public class MaaS360GatewayGuid implements IMaaS360Parcelable {

    public static final String loggerName = MaaS360GatewayGuid.class
            .getSimpleName();

    /**
     * {@code String} representation of the gateway guid, if any. Otherwise, {@code null}.
     */
    public String mGatewayGuid;

    /**
     * Whether the cached credentials should be cleared.
     */
    public boolean mClearCachedCredentials;

    /**
     * Whether the user name/password prompt should be skipped.
     */
    public boolean mSkipPrompt;
    
    /**
     * Creates a new instance of {@code MaaS360GatewayGuid}.
     */
    public MaaS360GatewayGuid() {}

    /**
     * Creates a new instance of {@code MaaS360GatewayGuid}.
     */
    public MaaS360GatewayGuid(final String gatewayGuid) {
        mGatewayGuid = gatewayGuid;
    }

    /**
     * Creates a new instance of {@code MaaS360GatewayGuid}.
     *
     * @param gatewayGuid          the {@code String} representation of the gateway guid.
     * @param clearCachedCredentials indicates whether the cached credentials should be cleared for Gateway authentication.
     *
     */
    public MaaS360GatewayGuid(final String gatewayGuid, boolean clearCachedCredentials) {
        mGatewayGuid = gatewayGuid;
        mClearCachedCredentials = clearCachedCredentials;
    }

    @Override
    public void readFromString(byte[] packet, int version) throws Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(packet);
        ObjectInputStream objStream = new ObjectInputStream(bin) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                throw new InvalidClassException(desc.getName(), "Unexpected class in gateway guid");
            }
        };
        if (version >= 515) {
            mGatewayGuid = (String) objStream.readObject();
        }
        if (version >= 521) {
            mClearCachedCredentials = objStream.readBoolean();
        }
        if (version >= 575) {
            mSkipPrompt = objStream.readBoolean();
        }
    }

    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(bout);
            objStream.writeObject(mGatewayGuid);
            objStream.writeBoolean(mClearCachedCredentials);
            objStream.writeBoolean(mSkipPrompt);
            objStream.flush();
            return bout.toByteArray();
        } catch (Exception e) {
            AppLogger.logError(loggerName, e);
        }
        return null;
    }

}
