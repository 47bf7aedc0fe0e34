/*
 * Serializes a user's DN, group names, username and custom attribute map into a Java
 * object-serialization byte array, and reads it back with fields gated by a numeric version.
 * writeToString always writes the full layout in this order: DN, group count, groups, username,
 * map size, then key/value pairs. readFromString must consume the bytes in that same order. A
 * version below 525 stops before the username, and a version below 500 reads nothing. The map
 * accessor returns the live map, so callers see any entries that readFromString adds.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MaaS360UserInfo implements IMaaS360Parcelable {

    public static final String loggerName = MaaS360UserInfo.class.getSimpleName();
    public String mUserDN;
    public List<String> mUserGroups;
    /**
     * Starts empty rather than null so readFromString can put pairs into it directly. Entries read
     * are added to whatever is already present, and a repeated key keeps the last value read.
     */
    public Map<String, MaaS360UserCustomAttribute> mUserCustomAttributeMap = new HashMap<>();
    public String mUsername;

    public Map<String, MaaS360UserCustomAttribute> getUserCustomAttributeMap() {
        return mUserCustomAttributeMap;
    }

    @Override
    public void readFromString(byte[] in, int version) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(in);
        // Only MaaS360UserCustomAttribute may be resolved as a class. Strings still pass because
        // the stream handles them without class resolution, and any other class descriptor fails
        // the read with InvalidClassException.
        ObjectInputStream ois = new ObjectInputStream(bis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!MaaS360UserCustomAttribute.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in user info");
                }
                return super.resolveClass(desc);
            }
        };
        // Example: version 510 fills mUserDN and mUserGroups, while mUsername stays null and the
        // map keeps its existing contents.
        if (version >= 500) {
            mUserDN = (String) ois.readObject();

            int grSize = ois.readInt();
            mUserGroups = new ArrayList<String>(grSize);

            for (int i = 0; i < grSize; i++) {
                mUserGroups.add((String) ois.readObject());
            }
        }
        if (version >= 525) {
            mUsername = (String) ois.readObject();
            int size = ois.readInt();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    String key = (String) ois.readObject();
                    MaaS360UserCustomAttribute value = (MaaS360UserCustomAttribute) ois.readObject();
                    mUserCustomAttributeMap.put(key, value);
                }
            }
        }
    }

    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this.mUserDN);
            oos.writeInt(mUserGroups.size());
            for (String grName : mUserGroups) {
                oos.writeObject(grName);
            }
            oos.writeObject(mUsername);
            // A null map is written as size zero, so the reader still finds the count it expects
            // right after the username.
            if (this.mUserCustomAttributeMap != null) {
                oos.writeInt(this.mUserCustomAttributeMap.size());
                Iterator<String> iterator = this.mUserCustomAttributeMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    oos.writeObject(key);
                    oos.writeObject(this.mUserCustomAttributeMap.get(key));
                }
            } else {
                oos.writeInt(0);
            }
            oos.flush();
            return bos.toByteArray();

        } catch (Exception e) {
            AppLogger.logError(loggerName, e);
        }
        return null;
    }

}
