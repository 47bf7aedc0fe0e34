/*
 * Launch check that passes once the shared crypto singleton holds a secret, and otherwise sends
 * the user to the password prompt activity. It carries no state, so parceling writes nothing and
 * unparceling hands back the shared INSTANCE.
 */
package com.pelrara.android.common.storage;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelrara.android.common.launch.ActivityCheck;

import app.crypto.AppCrypto;

public class PasswordCheck implements ActivityCheck
{
    public boolean isSatisfied(Context context)
    {
        return AppCrypto.getInstance().hasSecret();
    }

    public Class getErrorActivity()
    {
        return PasswordNeededActivity.class;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        // no data to serialize
    }

    public static final PasswordCheck INSTANCE = new PasswordCheck();
    
    /**
     * Reading from a parcel returns the single shared instance rather than building a new one,
     * which matches writeToParcel storing nothing.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public PasswordCheck createFromParcel(Parcel in)
        {
            return INSTANCE;
        }

        public PasswordCheck[] newArray(int size)
        {
            return new PasswordCheck[size];
        }
    };

    public String getMessage(Context context) { return null; }
}
