package com.pelrara.android.common.launch;

import android.content.Intent;
import android.os.Parcelable;

import com.pelrara.android.common.Condition;

/**
 * Interface defining behaviour associated with a specific activity in a launch sequence.
 * The handler decides whether a failed {@link Condition} stops the sequence, and, when an
 * activity completes, the {@link #onActivityResult(int, int, Intent)} method lets the sequence
 * know whether to continue to the next activity, or to stop. All implementations of this
 * interface are {@link Parcelable}.
 */
public interface LaunchActivityHandler extends Parcelable
{

    /**
     * Called with the intent of the activity after a rapid launch has started it.
     *
     * @param intent The intent of the started activity
     */
    void prepareIntent(Intent intent);

    /**
     * Callback when an activity is launched one at a time, with its position in the sequence.
     */
    void onLaunched(Intent intent, int index);

    /**
     * Decide whether the launch sequence stops, given a condition of the item and whether it passed.
     *
     * @return true if the sequence should be stopped, otherwise false
     */
    boolean blocksLaunch(Condition condition, boolean passed);

    /**
     * Stop the launch sequence conditionally, according to the value of the {@code resultCode}.
     *
     * @param requestCode the original request code specified when starting the activity
     * @param resultCode the result of the activity, as returned from the activity
     * @param data The result data returned by the activity
     * @return {@code true} if the sequence should be stopped, {@code false} otherwise
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

}
