package com.pelrara.android.common.livetext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

/**
 * A drawable carried in a parcel: the receiving side makes the Drawable from it.
 */
public interface ParcelableDrawable extends Parcelable
{
    public Drawable createDrawable(Context context, Drawable.Callback callback);
}
