/*
 * Lists of configured and failed SharePoint sites, and maps of configured and failed root shares,
 * all holding strings. writeToString writes them in the order list, list, map, map through helper
 * methods that write a count and then the items. readFromString, for version 510 or later, reads
 * them back in the same order through matching helpers. A null collection is written as count 0
 * and read back as an empty ArrayList or HashMap. The class is also Serializable, and
 * MaaS360DocsUploadInfo embeds it through default serialization.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MaaS360DocsRootShareConfig implements IMaaS360Parcelable,
        Serializable {
    /**
     * Must stay unchanged for MaaS360DocsUploadInfo payloads that embed this object to
     * deserialize; a mismatch makes readObject throw InvalidClassException.
     */
    public static final long serialVersionUID = -1814777935935440728L;
    public static final String LOG_TAG = MaaS360DocsRootShareConfig.class
            .getSimpleName();

    public List mConfiguredSPSites;
    public List mFailedSPSites;
    public Map mConfiguredRootShares;
    public Map mFailedRootShares;

    @Override
    public void readFromString(final byte[] input, final int version) throws Exception {
        final ByteArrayInputStream bis = new ByteArrayInputStream(input);
        final ObjectInputStream objectInputStream = newObjectInput(bis);
        // Below version 510 all four fields stay null. From 510 on, each is a new collection,
        // never null.
        if (version >= 510) {
            mConfiguredSPSites = readStringList(objectInputStream);

            mFailedSPSites = readStringList(objectInputStream);

            mConfiguredRootShares = readStringMap(objectInputStream);

            mFailedRootShares = readStringMap(objectInputStream);
        }
    }

    private static ObjectInputStream newObjectInput(final ByteArrayInputStream bis) throws IOException {
        return new ObjectInputStream(bis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Only String descriptors are accepted, which matches the helpers reading nothing
                // but strings.
                if (!String.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * A null map is written as an empty one.
     */
    public final void writeStringMap(final Map list, final ObjectOutputStream objectOutputStream)
            throws Exception {
        if (list == null) {
            objectOutputStream.writeInt(0);
            return;
        }
        // The count precedes the entries. Entries follow the map's entry-set order, which for a
        // HashMap is not insertion order. Keys and values are written uncast, but readStringMap
        // casts each one to String.
        objectOutputStream.writeInt(list.size());

        Set entrySet = list.entrySet();
        for (Iterator i = entrySet.iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            objectOutputStream.writeObject(entry.getKey());
            objectOutputStream.writeObject(entry.getValue());
        }
    }

    /**
     * Always returns a new ArrayList. A zero or negative count gives an empty list, and each
     * element is cast to String.
     */
    public final List readStringList(final ObjectInputStream input) throws Exception {
        final ArrayList list = new ArrayList();
        int count = input.readInt();
        for (int i = 0; i < count; i++) {
            list.add((String) input.readObject());
        }
        return list;
    }

    public final void writeStringList(final List list, final ObjectOutputStream objectOutputStream)
            throws Exception {
        if (list == null) {
            objectOutputStream.writeInt(0);
        } else {
            objectOutputStream.writeInt(list.size());
            for (final Iterator i = list.iterator(); i.hasNext(); ) {
                // A non-String element throws ClassCastException, which writeToString catches and
                // turns into a null result.
                objectOutputStream.writeObject((String) i.next());
            }
        }
    }

    /**
     * Always returns a new HashMap with count entries. If a key repeats, the later value replaces
     * the earlier one.
     */
    public final Map readStringMap(final ObjectInputStream input)
            throws Exception {
        final Map map = new HashMap();
        int count = input.readInt();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the key is read before the value,
            // matching writeStringMap.
            map.put((String) input.readObject(), (String) input.readObject());
        }
        return map;
    }

    @Override
    public byte[] writeToString() {
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                    bos);
            // The order here must match readFromString: both lists first, then both maps.
            writeStringList(mConfiguredSPSites, objectOutputStream);
            writeStringList(mFailedSPSites, objectOutputStream);
            writeStringMap(mConfiguredRootShares, objectOutputStream);
            writeStringMap(mFailedRootShares, objectOutputStream);
            objectOutputStream.flush();
            return bos.toByteArray();
        } catch (Exception e) {
            // The failure is logged and null is returned instead of partial bytes.
            AppLogger.logError(LOG_TAG, e);
            return null;
        }
    }
}
