/*
 * Lets an object be parceled to another process and still talk to its original. On its first
 * writeToParcel, the owner registers itself strongly in the process-wide BinderBridge and writes
 * the bridge plus its slot index. A copy read from the parcel keeps that binder and index.
 * transactToRemote registers the copy weakly in its own bridge and sends REGISTER carrying the
 * owner's slot, its own slot and its own bridge; the owner answers through writeExtra. EXTENSION
 * calls are routed to dispatchTransact, and NULLIFY, sent from finalize, releases the peer's
 * registration.
 */
package com.pelrara.android.common.livetext;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WeakBinder implements Parcelable
{
    /**
     * Maps slot indices to registered objects, each held either strongly or through a
     * WeakReference. Freed slots hold null and are reused first.
     */
    public static class BinderBridge extends Binder
    {
        public ArrayList binders = new ArrayList();

        /**
         * Counts registered entries and is used only in log output.
         */
        public int       count   = 0;

        /**
         * A new object takes the first null slot, or a new slot at the end. For example, an empty
         * list gives slot 0. For an object already registered, a request of the same strength as
         * the stored one does nothing. Strong over weak replaces the entry and clears the old
         * reference, and weak over strong downgrades the entry.
         */
        public synchronized void register(WeakBinder infinitable, boolean weak)
        {
            if (getRemoteIndex(infinitable) == -1)
            {
                int lap, count = binders.size();
                for (lap = 0; lap < count; ++lap)
                {
                    if (binders.get(lap) == null)
                    {
                        break;
                    }
                }
                if (lap == count)
                {
                    binders.add(null);
                }
                setRemoteIndex(infinitable, lap);
                this.count += 1;
                android.util.Log.v("Bridgeable.Bridge", "(Added)\tSize: " + this.count + ", LocalIndex: " + getRemoteIndex(infinitable) + ", RemoteIndex: " + getLocalIndex(infinitable) + ", Bridegable: " + infinitable + ", Weak: " + weak);
            }
            else
            {
                Object current = binders.get(getRemoteIndex(infinitable));
                if (current instanceof WeakReference)
                {
                    if (!weak)
                    {
                        ((WeakReference) current).clear();
                    }
                    else
                    {
                        return;
                    }
                }
                else if (!weak)
                {
                    return;
                }
            }
            binders.set(getRemoteIndex(infinitable), weak ? new WeakReference(infinitable) : infinitable);
        }

        /**
         * Empties the slot for reuse and resets the index to -1, so the next writeToParcel
         * registers the object again.
         */
        public synchronized void unregister(WeakBinder infinitable)
        {
            if (getRemoteIndex(infinitable) != -1)
            {
                count--;
                android.util.Log.v("Bridgeable.Bridge", "(Removed)\tSize: " + count + ", LocalIndex: " + getRemoteIndex(infinitable) + ", RemoteIndex: " + getLocalIndex(infinitable) + ", Bridegable: " + infinitable);
                binders.set(getRemoteIndex(infinitable), null);
                setRemoteIndex(infinitable, -1);
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case WeakBinder.TRANSACT_REGISTER:
                case WeakBinder.TRANSACT_EXTENSION:
                case WeakBinder.TRANSACT_NULLIFY:
                    // The first int is the target's slot in this bridge. The lookup is locked, but
                    // the call to the object runs outside the lock.
                    int localIndex = data.readInt();
                    Object current;
                    synchronized (this)
                    {
                        current = binders.get(localIndex);
                    }
                    WeakBinder result = current instanceof WeakReference ? (WeakBinder) ((WeakReference) current).get() : (WeakBinder) current;
                    // An empty slot or a cleared weak entry gives DeadObjectException.
                    if (result == null)
                    {
                        throw new DeadObjectException();
                    }
                    else if (code == WeakBinder.TRANSACT_REGISTER)
                    {
                        android.util.Log.v("Bridgeable.Bridge", "(Registered)\tSize: " + count + ", LocalIndex: " + getRemoteIndex(result) + ", RemoteIndex: " + getLocalIndex(result) + ", Bridegable: " + result);
                        // Stores the caller's slot and bridge, so this object can later send
                        // NULLIFY back to the copy. Any appended data is left for writeExtra.
                        setLocalIndex(result, data.readInt());
                        setRemoteBinder(result, data.readStrongBinder());
                        return result.writeExtra(data, reply, flags);
                    }
                    else if (code == WeakBinder.TRANSACT_EXTENSION)
                    {
                        // The next int is the subclass's own code, which is dispatched with the
                        // remaining data.
                        return result.dispatchTransact(data.readInt(), data, reply, flags);
                    }
                    else if (code == WeakBinder.TRANSACT_NULLIFY)
                    {
                        setRemoteBinder(result, null);
                        unregister(result);
                        return true;
                    }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * One bridge per process, shared by every instance.
     */
    public static final BinderBridge        bridge           = new BinderBridge();

    public static final int                 TRANSACT_REGISTER  = Binder.FIRST_CALL_TRANSACTION + 0;

    public static final int                 TRANSACT_EXTENSION = Binder.FIRST_CALL_TRANSACTION + 1;

    public static final int                 TRANSACT_NULLIFY   = WeakBinder.TRANSACT_EXTENSION + 1;

    /**
     * On a copy, the owner's bridge; on the owner, the bridge of the copy that most recently
     * registered.
     */
    public IBinder                          remoteBinder     = null;

    /**
     * remoteIndex is this object's own slot in the local bridge, and localIndex is the peer's
     * slot; -1 means unset.
     */
    public int                              remoteIndex = -1, localIndex = -1;

    /**
     * True only for instances built from a parcel.
     */
    public final boolean                    isRemote;

    public static final Parcelable.Creator<WeakBinder> CREATOR = new Parcelable.Creator<WeakBinder>()
                                                            {
                                                                public WeakBinder createFromParcel(Parcel in)
                                                                {
                                                                    return new WeakBinder(in);
                                                                }

                                                                public WeakBinder[] newArray(int size)
                                                                {
                                                                    return new WeakBinder[size];
                                                                }
                                                            };

    /**
     * Owner-side constructor; the object is not registered until it is first parceled.
     */
    public WeakBinder()
    {
        isRemote = false;
    }

    public static IBinder setRemoteBinder(WeakBinder binder, IBinder src)
    {
        return binder.remoteBinder = src;
    }

    public static int setLocalIndex(WeakBinder binder, int src)
    {
        return binder.localIndex = src;
    }

    public static int setRemoteIndex(WeakBinder binder, int src)
    {
        return binder.remoteIndex = src;
    }

    public static int getRemoteIndex(WeakBinder binder)
    {
        return binder.remoteIndex;
    }

    public static int getLocalIndex(WeakBinder binder)
    {
        return binder.localIndex;
    }

    /**
     * Reads the binder and then the index, as writeToParcel wrote them.
     */
    public WeakBinder(Parcel in)
    {
        remoteBinder = in.readStrongBinder();
        localIndex = in.readInt();
        isRemote = true;
    }

    /**
     * Only a copy holding the owner's binder transacts; otherwise the result is false. The copy
     * registers weakly so it can still be collected. On repeat calls, register returns early and
     * the slot stays the same.
     */
    public final boolean transactToRemote(Parcel data, Parcel reply, int flags) throws RemoteException
    {
        boolean result = false;
        if (isRemote && remoteBinder != null)
        {
            bridge.register(this, true);
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(localIndex);
            parcel.writeInt(remoteIndex);
            parcel.writeStrongBinder(bridge);
            if (data != null)
            {
                // Caller data follows the header, so writeExtra reads it after the bridge has
                // taken the two indices and the binder.
                parcel.appendFrom(data, 0, data.dataSize());
            }
            try
            {
                result = remoteBinder.transact(WeakBinder.TRANSACT_REGISTER, parcel, reply, flags);
            }
            finally
            {
                parcel.recycle();
            }
        }
        return result;
    }

    /**
     * Hook for EXTENSION codes; false means the code is unhandled.
     */
    public boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        return false;
    }

    /**
     * Hook that answers a REGISTER; the default writes nothing.
     */
    public boolean writeExtra(Parcel data, Parcel reply, int flags) throws RemoteException
    {
        return true;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * The owner registers strongly once, so it stays reachable while copies may call it. A copy
     * forwards the owner's binder and index, so further copies address the owner directly.
     * Example: a fresh owner takes slot 0 and writes the bridge and then 0.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        if (!isRemote && remoteIndex == -1)
        {
            bridge.register(this, false);
        }
        dest.writeStrongBinder(isRemote ? remoteBinder : bridge);
        dest.writeInt(isRemote ? localIndex : remoteIndex);
    }

    /**
     * Acts only if the object holds a slot. It frees the slot, then sends a NULLIFY with the
     * peer's slot and no reply parcel. A copy's NULLIFY makes the owner's bridge unregister the
     * owner, dropping the strong entry taken in writeToParcel.
     */
    public final void finalize() throws Throwable
    {
        super.finalize();
        if (remoteIndex != -1)
        {
            bridge.unregister(this);
            if (remoteBinder != null)
            {
                Parcel parcel = Parcel.obtain();
                parcel.writeInt(localIndex);
                try
                {
                    remoteBinder.transact(WeakBinder.TRANSACT_NULLIFY, parcel, null, 0);
                }
                finally
                {
                    parcel.recycle();
                }
            }
        }
    }
}
