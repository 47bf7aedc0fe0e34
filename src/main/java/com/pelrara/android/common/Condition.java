package com.pelrara.android.common;

import android.content.Context;
import android.os.Parcelable;

/**
 * A condition checked before an activity is launched or shown, carried in intents as a Parcelable.
 */
public interface Condition extends Parcelable
{
    /** Whether the condition holds now. */
    boolean isSatisfied(Context context);

    /** A message telling why the condition does not hold, or null. */
    String getMessage(Context context);
}
