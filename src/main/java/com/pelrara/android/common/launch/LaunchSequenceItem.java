package com.pelrara.android.common.launch;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.pelrara.android.common.Condition;

import app.common.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable class representing an activity, with associated {@link LaunchActivityHandler}
 * and list of {@link Condition} to evaluate before launching the activity.
 */
public class LaunchSequenceItem implements Parcelable
{

    public static final String TAG_NAME = LaunchSequenceItem.class.getSimpleName();

    public final List<Condition> conditions;
    public final Intent intent;
    public final LaunchActivityHandler handler;

    /**
     * Create a LaunchSequenceItem with no conditions (i.e. always launches) and a
     * {@link DefaultLaunchActivityHandler} with all stop-flags set to {@code false}.
     */
    public LaunchSequenceItem(Intent intent)
    {
        this((List<Condition>) null, intent);
    }

    /**
     * Create a LaunchSequenceItem with a list of conditions and a {@link DefaultLaunchActivityHandler}.
     * Note that the sequence will only launch the activity described by this instance if all conditions
     * pass. The flags of the handler all default to {@code false}.
     */
    public LaunchSequenceItem(List<Condition> conditions, Intent intent)
    {
        this(conditions, intent, false, false, false);
    }

    /**
     * Create a {@code LaunchSequenceItem} without any conditions (i.e. it will always be launched)
     * and using the default {@link DefaultLaunchActivityHandler} implementation.
     *
     * @param intent Intent of the activity that is to be launched
     * @param stopOnRetry If the activity results with {@code RESULT_OK} or 2 stop the launch sequence
     * @param stopOnOtherResult If the activity results with any other value stop the launch sequence
     * @param stopOnCondition If a condition fails, stop the launch sequence
     */
    public LaunchSequenceItem(Intent intent, boolean stopOnRetry, boolean stopOnOtherResult, boolean stopOnCondition)
    {
        this((List<Condition>) null, intent, stopOnRetry, stopOnOtherResult, stopOnCondition);
    }

    /**
     * Create a {@code LaunchSequenceItem} with a list of conditions.
     *
     * @param conditions List of conditions to check
     * @param intent Describes the activity that is to be launched
     * @param stopOnRetry If the activity results with {@code RESULT_OK} or 2 stop the launch sequence
     * @param stopOnOtherResult If the activity results with any other value stop the launch sequence
     * @param stopOnCondition If a condition fails, stop the launch sequence
     */
    public LaunchSequenceItem(List<Condition> conditions, Intent intent, boolean stopOnRetry,
                              boolean stopOnOtherResult, boolean stopOnCondition)
    {
        this(conditions, intent, new DefaultLaunchActivityHandler(stopOnRetry, stopOnOtherResult, stopOnCondition));
    }

    /**
     * Create a {@code LaunchSequenceItem}.
     *
     * @param conditions List of conditions to check (can be null, in which case none apply)
     * @param intent Describes the activity that is to be launched
     * @param handler Handles the launch sequence when this item is processed
     */
    public LaunchSequenceItem(List<Condition> conditions, Intent intent, LaunchActivityHandler handler)
    {
        this.conditions = (conditions == null ? new ArrayList<Condition>() : new ArrayList<Condition>(conditions));
        this.intent = intent;
        this.handler = handler;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        AppUtils.writeParcelableCollection(conditions, dest, flags);
        dest.writeParcelable(intent, flags);
        AppUtils.writeParcelable(handler, dest, flags);
    }

    public static final Parcelable.Creator<LaunchSequenceItem> CREATOR = new Parcelable.Creator<LaunchSequenceItem>()
    {
        public LaunchSequenceItem createFromParcel(Parcel in)
        {
            try
            {
                List<Condition> conditions = new ArrayList<Condition>();
                AppUtils.readParcelableCollection(conditions, in);
                return new LaunchSequenceItem(conditions,
                                              (Intent) in.readParcelable(null),
                                              (LaunchActivityHandler) AppUtils.readParcelable(in));
            }
            catch (Exception e)
            {
                Log.e(TAG_NAME, "Exception reading generic collection from parcel", e);
                return null;
            }
        }

        public LaunchSequenceItem[] newArray(int size)
        {
            return new LaunchSequenceItem[size];
        }

    };

}
