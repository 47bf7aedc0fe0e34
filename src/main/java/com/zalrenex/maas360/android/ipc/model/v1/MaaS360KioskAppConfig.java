/*
 * Bundles nine KioskAppItem slots and moves them across IPC as one Java serialization stream.
 * writeToString writes the slots in a fixed sequence, and readFromString reads them back in that
 * same sequence. Adding or reordering a slot therefore needs both methods changed together, plus a
 * new version threshold on the read side. Any slot may be null, and a null that is written comes
 * back null.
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

public class MaaS360KioskAppConfig implements IMaaS360Parcelable {

    public static final String loggerName = MaaS360KioskAppConfig.class
            .getSimpleName();

    public KioskAppItem mPIMKioskAppItem;

    public KioskAppItem mBrowserKioskAppItem;

    public KioskAppItem mDocsKioskAppItem;

    public KioskAppItem mAppCatalogAppItem;
    
    public KioskAppItem mMessageAppItem;

    public KioskAppItem mCalendarKioskAppItem;

    public KioskAppItem mContactKioskAppItem;

    public KioskAppItem mNotesKioskAppItem;

    public KioskAppItem mTasksKioskAppItem;

    @Override
    public void readFromString(byte[] packet, int version) throws Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(packet);
        ObjectInputStream objStream = new ObjectInputStream(bin) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Only descriptors whose name exactly matches KioskAppItem are resolved. Any other
                // class in the stream, including a subclass, fails with InvalidClassException
                // before an object is built.
                if (!KioskAppItem.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in kiosk app config");
                }
                return super.resolveClass(desc);
            }
        };

        // Below version 595 nothing is read and every slot keeps its prior value. The
        // ObjectInputStream above is still constructed, and it reads the stream header, so an
        // empty or headerless packet throws even then.
        if (version >= 595) {
            mPIMKioskAppItem = (KioskAppItem) objStream.readObject();
            mBrowserKioskAppItem = (KioskAppItem) objStream.readObject();
            mDocsKioskAppItem = (KioskAppItem) objStream.readObject();
            mAppCatalogAppItem = (KioskAppItem) objStream.readObject();
            mMessageAppItem = (KioskAppItem) objStream.readObject();
            mCalendarKioskAppItem = (KioskAppItem) objStream.readObject();
            mContactKioskAppItem = (KioskAppItem) objStream.readObject();
            mNotesKioskAppItem = (KioskAppItem) objStream.readObject();
            mTasksKioskAppItem = (KioskAppItem) objStream.readObject();
        }
    }

    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(bout);
            // This order is the wire layout that readFromString mirrors line for line.
            objStream.writeObject(mPIMKioskAppItem);
            objStream.writeObject(mBrowserKioskAppItem);
            objStream.writeObject(mDocsKioskAppItem);
            objStream.writeObject(mAppCatalogAppItem);
            objStream.writeObject(mMessageAppItem);
            objStream.writeObject(mCalendarKioskAppItem);
            objStream.writeObject(mContactKioskAppItem);
            objStream.writeObject(mNotesKioskAppItem);
            objStream.writeObject(mTasksKioskAppItem);
            objStream.flush();
            return bout.toByteArray();
        }
        catch (Exception e) {
            AppLogger.logError(loggerName, e);
        }
        // Returned after any serialization failure, once the error has been logged.
        return null;
    }

}
