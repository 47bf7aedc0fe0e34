/*
 * Holds a string-to-string map and turns it into a byte array, and back, using Java object
 * streams. writeToString writes the entry count, then each key and value as objects in the map's
 * iteration order. readFromString reads that same layout and puts each pair into the existing map.
 * The map is not replaced, so entries already present stay and a repeated key takes the value read
 * last. Reading uses a stream that resolves no class other than String, so a payload holding any
 * other object type fails with InvalidClassException.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MaaS360DeviceIdentityAttributes implements IMaaS360Parcelable {
    public static final String loggerName = MaaS360Context.class.getSimpleName();
    /**
     * Keys must be Strings: writeToString casts each key, and a non-String key throws inside the
     * try, so it returns null.
     */
    public Map mKeyValuePairs;

    public MaaS360DeviceIdentityAttributes() {
        mKeyValuePairs = new HashMap();
    }

    @Override
    public void readFromString(byte[] data, int version) throws Exception {
        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        ObjectInputStream objectInput = newObjectInput(byteInput);
        // Payloads below version 500 add nothing. The object stream is opened first, though, so
        // data must still start with a valid stream header.
        if (version >= 500) {
            // The leading int is the number of pairs, and a zero or negative count adds no
            // entries. Each pass reads a key and then its value, in the order writeToString wrote
            // them.
            for (int remaining = objectInput.readInt(); remaining > 0; remaining--) {
                String key = (String) objectInput.readObject();
                String value = (String) objectInput.readObject();
                mKeyValuePairs.put(key, value);
            }

        }
    }

    private static ObjectInputStream newObjectInput(ByteArrayInputStream byteInput) throws IOException {
        return new ObjectInputStream(byteInput) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Every class descriptor in the stream is checked by name before it is resolved,
                // so only String objects can be read.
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
            // The count goes before the pairs because the reader has no other way to know where
            // the entries end.
            objectOutput.writeInt(mKeyValuePairs.size());
            for (iterator = mKeyValuePairs.keySet().iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                objectOutput.writeObject(key);
                objectOutput.writeObject(mKeyValuePairs.get(key));
            }
            objectOutput.flush();
            return byteOutput.toByteArray();
        } catch (Exception exception) {
            AppLogger.logError(loggerName, exception);
            return null;
        }
    }
}
