/*
 * Holds a fixed boolean answer and a message as a Parcelable Condition. isSatisfied ignores its
 * Context and returns the stored value, and getMessage returns the stored description;
 * writeToParcel and CREATOR carry both fields across a Parcel in the same order.
 */
package com.pelrara.android.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Condition that always returns a fixed value
 * 
 */
public class BooleanCondition implements Condition
{
    public boolean value;
    public String description;

    /**
     * Construct a BooleanCondition with a fixed value and description
     * 
     * @param value the fixed return value
     * @param description the cause description
     */
    public BooleanCondition(boolean value, String description)
    {
        this.value = value;
        this.description = description;
    }

    @Override
    public boolean isSatisfied(Context context)
    {
        return value;
    }

    @Override
    public String getMessage(Context context)
    {
        return description;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The boolean goes out as one byte, 1 for true and 0 for false, and it must be written
        // before the string because createFromParcel reads the fields back in that order.
        out.writeByte((byte)(value ? 1 : 0));
        out.writeString(description);
    }

    public static final Parcelable.Creator<BooleanCondition> CREATOR = new Parcelable.Creator<BooleanCondition>()
        {
            @Override
            public BooleanCondition createFromParcel(Parcel in)
            {
                // Only a byte equal to 1 reads back as true, so any other byte value gives false.
                return new BooleanCondition(1 == in.readByte(), in.readString());
            }

            @Override
            public BooleanCondition[] newArray(int size)
            {
                return new BooleanCondition[size];
            }

        };
}
