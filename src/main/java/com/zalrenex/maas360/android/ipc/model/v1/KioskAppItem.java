/*
 * Carries four kiosk-app display settings across the IPC boundary as Java-serialized bytes.
 * writeToString emits three booleans and a String in a fixed order, and readFromString reads them
 * back in that same order through a stream whose class filter refuses every class descriptor,
 * which still admits strings and null because they are encoded without one.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * This class represents a single app 
 * available on kiosk devices.
 * 
 */
public class KioskAppItem implements IMaaS360Parcelable, Serializable {
    public static final String loggerName = KioskAppItem.class.getSimpleName();

    public static final long serialVersionUID = -15575935935440768L;
    
    public boolean showAppOnContainer;
    public boolean isNameBranded;
    public boolean isIconBranded;
    public String brandedName;

    @Override
    public void readFromString(byte[] stream, final int version) throws Exception {
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(stream);
        final ObjectInputStream objectStream = createObjectInputStream(byteStream);
        // Version 595 and later carry all four fields; for an older version nothing is read and
        // each field keeps whatever value it already had.
        if (version >= 595) {
            showAppOnContainer = objectStream.readBoolean();
            isNameBranded = objectStream.readBoolean();
            isIconBranded = objectStream.readBoolean();
            brandedName = (String) objectStream.readObject();
        }
    }

    private static ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Every descriptor is rejected, so any object in the stream other than a String or
                // null fails with InvalidClassException instead of being instantiated.
                throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
            }
        };
    }

    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);

            out.writeBoolean(showAppOnContainer);
            out.writeBoolean(isNameBranded);
            out.writeBoolean(isIconBranded);
            out.writeObject(brandedName);
            out.flush();
            return byteOut.toByteArray();
        } catch (Exception e) {
            // Any failure while writing is logged here, and the method falls through to return
            // null instead of a byte array.
            AppLogger.logError(loggerName, e);
        }
        return null;
    }
}
