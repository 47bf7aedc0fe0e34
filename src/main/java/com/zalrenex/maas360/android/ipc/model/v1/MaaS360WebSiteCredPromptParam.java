/*
 * Carries the fields for a website credential prompt as a Java object-serialization byte array:
 * gateway identifier, error code, server host, auth type, realm and sub error code. writeToString
 * always writes the error code, then the four strings, then the sub error code. readFromString
 * reads them back in exactly that order. It takes the first five only when version is at least
 * 575, and the sub error code only from 585 up.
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
 * Class that hold the parameter that needs to be send to MaaS360 to show a web
 * view credential prompt dialog.
 */
public class MaaS360WebSiteCredPromptParam implements IMaaS360Parcelable {

    public static final String loggerName = MaaS360WebSiteCredPromptParam.class
            .getSimpleName();
    public String mGatewayIdentifier;
    public int mErrorCode;
    public String mServerHost;
    public String mAuthType;
    public String mRealm;
    public int mSubErrorCode;

    /**
     * Leaves every field at its default so that readFromString can fill it.
     */
    public MaaS360WebSiteCredPromptParam() {

    }

    public MaaS360WebSiteCredPromptParam(String gatewayIdentifier, int errorCode, String serverHost,
            String authType, String realm, int subErrorCode) {
        super();
        this.mGatewayIdentifier = gatewayIdentifier;
        this.mErrorCode = errorCode;
        this.mServerHost = serverHost;
        this.mAuthType = authType;
        this.mRealm = realm;
        this.mSubErrorCode = subErrorCode;
    }

    @Override
    public void readFromString(byte[] in, int version) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(in);
        // Every class descriptor is rejected, so only primitives, strings and nulls can be read. A
        // serialized object of any other type ends the read with InvalidClassException.
        ObjectInputStream ois = new ObjectInputStream(bis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                throw new InvalidClassException(desc.getName(), "Unexpected class in website credential prompt");
            }
        };

        // Example: version 580 fills the error code and the four strings, while mSubErrorCode
        // keeps its previous value, which is 0 on a new instance. Below 575 nothing is read at
        // all.
        if (version >= 575) {
            this.mErrorCode = (int) ois.readInt();
            this.mGatewayIdentifier = (String) ois.readObject();
            this.mServerHost = (String) ois.readObject();
            this.mAuthType = (String) ois.readObject();
            this.mRealm = (String) ois.readObject();
        }

        if (version >= 585)
            this.mSubErrorCode = (int) ois.readInt();
    }

    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeInt(mErrorCode);
            oos.writeObject(mGatewayIdentifier);
            oos.writeObject(mServerHost);
            oos.writeObject(mAuthType);
            oos.writeObject(mRealm);
            oos.writeInt(mSubErrorCode);
            oos.flush();
            return bos.toByteArray();
        } catch (Exception e) {
            AppLogger.logError(loggerName, e);
        }
        return null;
    }
}
