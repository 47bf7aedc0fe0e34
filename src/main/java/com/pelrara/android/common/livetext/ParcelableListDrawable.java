/*
 * Describes a list of drawables that are each shown at one exact level, and keeps the current
 * level in step with the process that sent the list. A copy read from a parcel calls syncLevel
 * before it builds anything. syncLevel registers the copy with the sending side through
 * WeakBinder, and the sender's writeExtra replies with its level. The peer can later push a new
 * level through dispatchTransact code 1. That stores the level and posts run on the Handler made
 * in syncLevel, and run applies the level to the last drawable built or calls back the last
 * annotate callback.
 */
package com.pelrara.android.common.livetext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.linkify.TextAnnotator;

import java.lang.ref.WeakReference;

public class ParcelableListDrawable extends WeakBinder implements ParcelableDrawable, TextAnnotator, Runnable
{
    /**
     * Current level: first read from the parcel, then replaced by the syncLevel reply and by each
     * level pushed through dispatchTransact.
     */
    public int                                            level;

    /**
     * The last LevelBoundsDrawable built by createDrawable or the callback passed to annotate;
     * each call replaces it. Being weak, it lets the target be collected, after which pushed
     * levels fail with DeadObjectException.
     */
    public WeakReference<Object>                          target;

    /**
     * Made only after syncLevel gets a reply, on the thread that called it, so run is posted back
     * to that thread's looper.
     */
    public Handler                                        handler;

    /**
     * Parallel to levels: drawables[i] is the entry for level levels[i].
     */
    public final Parcelable[]                             drawables;

    public final int[]                                    levels;

    public static final Parcelable.Creator<ParcelableListDrawable> CREATOR = new Parcelable.Creator<ParcelableListDrawable>()
                                                                          {
                                                                              public ParcelableListDrawable createFromParcel(Parcel in)
                                                                              {
                                                                                  return new ParcelableListDrawable(in);
                                                                              }

                                                                              public ParcelableListDrawable[] newArray(int size)
                                                                              {
                                                                                  return new ParcelableListDrawable[size];
                                                                              }
                                                                          };

    /**
     * A LevelListDrawable that resizes itself and the newly chosen child to that child's intrinsic
     * size each time a level change is reported.
     */
    public class LevelBoundsDrawable extends LevelListDrawable
    {
        @Override
        public boolean onLevelChange(int level)
        {
            boolean result;
            if ((result = super.onLevelChange(level)) == true)
            {
                Drawable drawable = getCurrent();
                setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                // The child gets the same bounds, so it draws at full intrinsic size from the
                // origin.
                drawable.setBounds(getBounds());
            }
            return result;
        }
    }

    /**
     * Reads in the order writeToParcel writes: the WeakBinder header, count, levels, drawables,
     * level.
     */
    public ParcelableListDrawable(Parcel in)
    {
        super(in);

        // readIntArray fills an existing array and requires its length to match the length
        // writeIntArray stored, so the separate count written first sizes the array.
        int count = in.readInt();
        levels = new int[count];
        in.readIntArray(levels);
        drawables = in.readParcelableArray(ParcelableListDrawable.class.getClassLoader());
        level = in.readInt();
    }

    public boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        switch (code)
        {
            // new level pushed from the other side
            case 1:
                // A cleared target means nothing is left to update, and DeadObjectException
                // reports that to the pushing side.
                if (target.get() == null)
                {
                    throw new DeadObjectException();
                }
                else
                {
                    level = data.readInt();
                    // The level is applied in run on the handler's thread rather than on the
                    // binder thread that received it.
                    handler.post(this);
                    return true;
                }
            default:
                return super.dispatchTransact(code, data, reply, flags);
        }
    }

    /**
     * Sends a REGISTER with no payload. Only a copy read from a parcel transacts, so on the owning
     * side nothing changes and handler stays unset. On a RemoteException the stack trace is
     * printed and the level stays as it was.
     */
    public final void syncLevel()
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            if (transactToRemote(null, parcel, 0))
            {
                level = parcel.readInt();
                handler = new Handler();
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            parcel.recycle();
        }
    }

    public void run()
    {
        // The reference is read again because the target may have been collected after the post.
        Object newTarget = target.get();
        if (newTarget instanceof LevelBoundsDrawable)
        {
            ((LevelBoundsDrawable) newTarget).setLevel(level);
        }
        else if (newTarget instanceof TextAnnotator.Callback)
        {
            ((TextAnnotator.Callback)newTarget).onAnnotated(this);
        }
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * The order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeInt(levels.length);
        dest.writeIntArray(levels);
        dest.writeParcelableArray(drawables, flags);
        dest.writeInt(level);
    }

    /**
     * Runs on the owning side when a copy registers, and puts the level that syncLevel reads from
     * the reply.
     */
    public boolean writeExtra(Parcel data, Parcel reply, int flags) throws RemoteException
    {
        reply.writeInt(level);
        return true;
    }

    /**
     * @see TextAnnotator#annotate(Context, TextAnnotator.Callback)
     */
    public String annotate(Context context, TextAnnotator.Callback target)
    {
        // Syncs first so the lookup uses the owner's current level, and stores the callback so
        // later pushes reach it through run. The first entry whose level equals the current one is
        // used. If there is no match, or the entry is not a TextAnnotator, the result is null.
        syncLevel();
        this.target = new WeakReference<Object>(target);
        Parcelable drawable = null;
        for (int lap = 0; lap < levels.length; ++lap)
        {
            if (levels[lap] == level)
            {
                drawable = drawables[lap];
                break;
            }
        }
        return drawable instanceof TextAnnotator ? ((TextAnnotator) drawable).annotate(context, target) : null;
    }

    /**
     * @see ParcelableDrawable#createDrawable(Context, Drawable.Callback)
     */
    public Drawable createDrawable(Context context, Drawable.Callback callback)
    {
        // Adds one child per entry, each covering only its exact level. Every element must be a
        // ParcelableDrawable or the cast throws. The level is set after all children are added, so
        // the right child is chosen and sized. The new drawable then becomes the target of later
        // pushes.
        syncLevel();
        LevelBoundsDrawable result = new LevelBoundsDrawable();
        for (int lap = 0; lap < levels.length; ++lap)
        {
            result.addLevel(levels[lap], levels[lap], ((ParcelableDrawable) drawables[lap]).createDrawable(context, callback));
        }
        result.setLevel(level);
        result.setCallback(callback);
        this.target = new WeakReference<Object>(result);
        return result;
    }
}
