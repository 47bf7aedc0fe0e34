/*
 * Wraps one long value and converts it to and from bytes with Java object streams.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents SSO time.
 */
public class MaaS360SSOTime implements IMaaS360Parcelable {

	public static final String loggerName = MaaS360SSOTime.class
			.getSimpleName();
	
    /**
     * Stored as a raw long; the code attaches no unit to it.
     */
    public long mTime;

    /**
     * Leaves mTime at 0, for use before readFromString fills it in.
     */
    public MaaS360SSOTime() {

    }
    
    public MaaS360SSOTime(long time) {
    	mTime = time;
    }
    
    /**
     * Reads the long only at version 500 or above; otherwise mTime is left unchanged.
     */
    @Override
    public void readFromString(byte[] data, int version) throws Exception {
    	ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        if (version >= 500) {
            mTime = objectInputStream.readLong();
        }
    }

    /**
     * Writes the single long; failures are logged and give null.
     */
    @Override
    public byte[] writeToString() {
    	byte[] result = null;
        try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

            objectOutputStream.writeLong(mTime);

            objectOutputStream.flush();
            result = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
        	AppLogger.logError(loggerName,e);
        }
        return result;
    }
}
