/*
 * Carries styled text through a Parcel. It writes the plain string and then, for each
 * ParcelableSpan, its start, end, flags, class name and the span's own parcel data. Reading
 * rebuilds each span by calling that class's Parcel constructor through reflection. These
 * constructors are cached by class name in a map shared by all instances. A plain URLSpan is
 * written as an IntentSpan, and a span that cannot be rebuilt is logged and dropped.
 */
package com.pelrara.android.common.livetext;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.ParcelableSpan;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import app.log.AppLogger;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ParcelableSpannableStringBuilder extends SpannableStringBuilder implements Parcelable
{
    // Cache Constructors for all spans we encountered regardless of class loader
    public static HashMap               constructorCache  = new HashMap();

    public static final Parcelable.Creator<ParcelableSpannableStringBuilder> CREATOR = new Parcelable.Creator<ParcelableSpannableStringBuilder>()
    {
        public ParcelableSpannableStringBuilder createFromParcel(Parcel in)
        {
            return new ParcelableSpannableStringBuilder(in);
        }

        public ParcelableSpannableStringBuilder[] newArray(int size)
        {
            return new ParcelableSpannableStringBuilder[size];
        }
    };

    public ParcelableSpannableStringBuilder(CharSequence text)
    {
        super(text);
    }

    /**
     * Reads the string, then the span count, then that many spans, as writeToParcel wrote them.
     */
    public ParcelableSpannableStringBuilder(Parcel in)
    {
        super(in.readString());
        int spanCount = in.readInt();
        while (spanCount-- > 0)
        {
            readSpan(in);
        }
    }

    public final void readSpan(Parcel in)
    {
        // Reads the fields in the order writeSpan writes them.
        int start = in.readInt(), end = in.readInt(), flags = in.readInt();
        Object classInstance = null;
        String className = in.readString();
        Constructor constructor;

        // span types that cannot be loaded or built here are skipped
        try
        {
            // Lookup and insert happen under one lock, so concurrent reads can share the map.
            synchronized (constructorCache)
            {
                if ((constructor = ((Constructor) constructorCache.get(className))) == null)
                {
                    constructor = Class.forName(className, true, ParcelableSpannableStringBuilder.class.getClassLoader()).getConstructor(new Class[]
                    { Parcel.class });
                    constructorCache.put(className, constructor);
                }
            }
            // The span's Parcel constructor reads its own data from the current parcel position.
            classInstance = constructor.newInstance(new Object[]
            { in });
            setSpan(classInstance, start, end, flags);
        }
        catch (Exception e)
        {
            AppLogger.fine("Encountered unsupported span type %s on this platform, ignoring it.", className);
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(toString());
        // Only ParcelableSpan spans are written; spans of any other type are not carried.
        ParcelableSpan[] spans = getSpans(0, length(), ParcelableSpan.class);
        dest.writeInt(spans.length);
        for (ParcelableSpan span : spans)
        {
            writeSpan(span, dest, flags);
        }
    }

    public final void writeSpan(ParcelableSpan span, Parcel dest, int flags)
    {
        int start = getSpanStart(span);
        int end = getSpanEnd(span);
        int value = getSpanFlags(span);
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeInt(value);
        // The check is for the exact class, so URLSpan subclasses keep their own class. The class
        // name written is IntentSpan's, so the reading side builds an IntentSpan.
        if (span.getClass().equals(URLSpan.class))
        {
            span = new IntentSpan((URLSpan)span);
        }
        dest.writeString(span.getClass().getName());
        span.writeToParcel(dest, flags);
    }
}
