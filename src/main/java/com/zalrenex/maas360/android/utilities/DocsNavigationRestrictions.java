/*
 * Parcelable holder of six boolean flags that limit what a documents navigation view shows.
 * writeToParcel writes each flag as the string "true" or "false". readFromParcel reads them back
 * in the same order through Boolean.valueOf, so the field order in the two methods must stay in
 * step.
 */
package com.zalrenex.maas360.android.utilities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the docs navigation options. None of the variables in this class can contain null, so a
 * default state is always set in case any of the parceled values is missing or null.
 */
public class DocsNavigationRestrictions implements Parcelable {

    public boolean showFiles;
    public boolean showDirs;
    public boolean showSources;
    public boolean showSelectedFolder;
    public boolean showOnlySignedInSources;
    public boolean showOnlyWritableSources;

    /**
     * Creator that Android uses to rebuild instances from a parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public DocsNavigationRestrictions createFromParcel(Parcel in) {
            return new DocsNavigationRestrictions(in);
        }

        public DocsNavigationRestrictions[] newArray(int size) {
            return new DocsNavigationRestrictions[size];
        }
    };

    public DocsNavigationRestrictions(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Boolean.valueOf returns true only for "true", ignoring case, so a null or missing string
     * leaves the flag false.
     */
    public void readFromParcel(Parcel parcel) {
        showFiles = Boolean.valueOf(parcel.readString());
        showDirs = Boolean.valueOf(parcel.readString());
        showSources = Boolean.valueOf(parcel.readString());
        showSelectedFolder = Boolean.valueOf(parcel.readString());
        showOnlySignedInSources = Boolean.valueOf(parcel.readString());
        showOnlyWritableSources = Boolean.valueOf(parcel.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(String.valueOf(showFiles));
        out.writeString(String.valueOf(showDirs));
        out.writeString(String.valueOf(showSources));
        out.writeString(String.valueOf(showSelectedFolder));
        out.writeString(String.valueOf(showOnlySignedInSources));
        out.writeString(String.valueOf(showOnlyWritableSources));
    }
}
