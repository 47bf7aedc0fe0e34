package com.pelrara.android.common.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrara.android.common.Condition;

/**
 * Default concrete implementation of the {@link LaunchActivityHandler} interface. It does not modify
 * the intent. When receiving an activity result, it will either stop or continue the sequence depending
 * on a set of flags, determined upon construction of this instance, for the different types of result
 * code (or, condition failure).
 */
public class DefaultLaunchActivityHandler implements LaunchActivityHandler
{

    public final boolean stopOnRetry;
    public final boolean stopOnOtherResult;
    public final boolean stopOnCondition;

    /**
     * Constructor to create a DefaultLaunchActivityHandler.
     * <p>
     * parameters indicate whether to stop the sequence for different kinds of result:
     * <ul>
     * <li>{@code stopOnRetry}: the result code returned by the activity is {@link Activity#RESULT_OK} or 2</li>
     * <li>{@code stopOnOtherResult}: the result code returned by the activity is any other value</li>
     * <li>{@code stopOnCondition}: a {@link Condition} of the item did not pass</li>
     * </ul>
     * 
     * @param stopOnRetry
     *            If activity result is {@link Activity#RESULT_OK} or 2, do we stop the sequence or continue
     * @param stopOnOtherResult
     *            If activity result is any other value, do we stop the sequence or continue
     * @param stopOnCondition
     *            If a condition is not met, do we stop the sequence or continue
     */
    public DefaultLaunchActivityHandler(boolean stopOnRetry, boolean stopOnOtherResult, boolean stopOnCondition)
    {
        this.stopOnRetry = stopOnRetry;
        this.stopOnOtherResult = stopOnOtherResult;
        this.stopOnCondition = stopOnCondition;
    }

    @Override
    public void prepareIntent(Intent intent)
    {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (resultCode)
        {
            case Activity.RESULT_OK:
            case 2:
                return stopOnRetry;
            default:
                return stopOnOtherResult;
        }
    }

    @Override
    public boolean blocksLaunch(Condition condition, boolean passed)
    {
        return !passed && stopOnCondition;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte((byte) (stopOnRetry ? 1 : 0));
        dest.writeByte((byte) (stopOnOtherResult ? 1 : 0));
        dest.writeByte((byte) (stopOnCondition ? 1 : 0));
    }

    @Override
    public void onLaunched(Intent intent, int index)
    {
    }

    public static final Parcelable.Creator<DefaultLaunchActivityHandler> CREATOR =
            new Parcelable.Creator<DefaultLaunchActivityHandler>()
            {
                public DefaultLaunchActivityHandler createFromParcel(Parcel in)
                {
                    return new DefaultLaunchActivityHandler(1 == in.readByte(), 1 == in.readByte(), 1 == in.readByte());
                }

                public DefaultLaunchActivityHandler[] newArray(int size)
                {
                    return new DefaultLaunchActivityHandler[size];
                }

            };

}
