/*
 * Holds an application configuration as one opaque byte payload: reading copies the incoming
 * bytes, writing returns the stored array as is, and equality and hashing go by its contents.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.Arrays;

/**
 * This is the model class for Application configuration.
 * This is simple holder for configuration information.
 * 
 */
public class MaaS360AppConfig implements IMaaS360Parcelable {
    
    public byte[] mConfigPayload;
    
    /**
     * @return serialized representation of the configuration.
     */
    public byte[] getConfigPayload(){
        return mConfigPayload;
    }
    
    @Override
    public boolean equals(Object obj) {
        if ( obj != null && obj instanceof MaaS360AppConfig) {
            MaaS360AppConfig o = (MaaS360AppConfig) obj;
            // Arrays.equals compares byte by byte, and two null payloads count as equal.
            return Arrays.equals(mConfigPayload, o.mConfigPayload);
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder(17, 31);
        // HashCodeBuilder hashes array contents, matching equals so equal payloads give equal
        // hashes.
        hcb.append(mConfigPayload);
        return hcb.toHashCode();
    }

    @Override
    public void readFromString(byte[] stream, int version) throws Exception {
        // The version is ignored; copying keeps later edits to the caller's array out of this
        // object.
        mConfigPayload = new byte[stream.length];
        System.arraycopy(stream, 0, mConfigPayload, 0, stream.length);
    }

    @Override
    public byte[] writeToString() {
        return mConfigPayload; // SERIALIZED
    }

}
