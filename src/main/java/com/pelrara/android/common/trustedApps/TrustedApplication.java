/*
 * Holds one application entry, a package name, signature and version strings and a checkVersion
 * flag, which can be written to a Parcel and read back, or rendered as JSON for toString. The
 * parcel constructor reads the fields in the same order writeToParcel writes them, so the two must
 * change together.
 */
package com.pelrara.android.common.trustedApps;

import android.os.Parcel;
import android.os.Parcelable;

import app.log.AppLogger;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrustedApplication implements Parcelable
{
	public String   packageName;
	public String[] signatures;
	public String[] versions;
	public boolean  checkVersion;
	
	public String toString()
	{
		return toJson().toString();
	}

	public final JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("packageName", packageName);
			json.put("checkVersion", checkVersion);
			// versions and signatures must be non-null here, since Arrays.asList rejects a null
			// array and only JSONException is caught.
			json.put("versions", new JSONArray(Arrays.asList(versions)));
			json.put("signatures", new JSONArray(Arrays.asList(signatures)));
		} catch (JSONException e) {
			AppLogger.trace(e);
		}
		return json;
	}

	@Override public int describeContents()
	{
		return 0;
	}
	
	public static final Creator CREATOR = new Creator()
	{
        public TrustedApplication createFromParcel(Parcel source)
        {
        	return new TrustedApplication(source);
        }
        
        public TrustedApplication[] newArray(int size)
        {
        	return new TrustedApplication[size];
        }
	};

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(packageName);
		dest.writeStringArray(signatures);
		dest.writeStringArray(versions);
		// The flag is stored as one byte, 1 or 0, and any nonzero byte reads back as true.
		dest.writeByte((byte)(checkVersion ? 1 : 0));
	}
	
	public TrustedApplication(Parcel in)
	{
		packageName     = in.readString();
		signatures      = in.createStringArray();
		versions        = in.createStringArray();
		checkVersion    = in.readByte() != 0;
	}
}
