/*
 * Holds one user custom attribute made of four strings: display name, key, value and type. It
 * converts them to and from bytes with Java object streams, always in that order. The reader
 * rejects any serialized class, so only strings and nulls come back.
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
import java.io.Serializable;

/**
 * This class represents a user custom attribute.
 */
public class MaaS360UserCustomAttribute implements IMaaS360Parcelable, Serializable {

	/**
	 * Used by standard Java serialization of this class as a whole, which is separate from the
	 * manual layout in writeToString.
	 */
	public static final long serialVersionUID = -3039686398658520705L;

	public static final String loggerName = MaaS360UserCustomAttribute.class.getSimpleName();

	/**
	 * The four strings are written and read in declaration order; reordering them changes the byte
	 * layout.
	 */
	public String displayName;
	public String key;
	public String value;
	public String type;

	public String getValue() {
		return value;
	}
	
	/**
	 * Strings and null decode without resolveClass; every class or proxy descriptor throws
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
	 * Reads all four strings only at version 525 or above; otherwise the fields are left as they
	 * were. A rejected class in the data ends the read with an exception.
	 */
	@Override
    public void readFromString(byte[] data, int version) throws Exception {
    	ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        ObjectInputStream objectInputStream = createObjectInputStream(byteArrayInputStream);
        if (version >= 525) {
        	displayName = (String) objectInputStream.readObject();
        	key = (String) objectInputStream.readObject();
        	value = (String) objectInputStream.readObject();
        	type = (String) objectInputStream.readObject();
        }
	}

	/**
	 * Each string, including null, is written with writeObject so the reader can restore it; on
	 * failure, the error is logged and null is returned.
	 */
	@Override
	public byte[] writeToString() {
		byte[] result = null;
        try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(displayName);
			objectOutputStream.writeObject(key);
			objectOutputStream.writeObject(value);
			objectOutputStream.writeObject(type);
            objectOutputStream.flush();
            result = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
        	AppLogger.logError(loggerName,e);
        }
        return result;
	}
	
}
