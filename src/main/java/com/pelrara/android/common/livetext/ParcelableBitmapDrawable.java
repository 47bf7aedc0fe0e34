/*
 * Stands in for an image by its content URI, which is the only thing parcelled. createDrawable
 * reads the URI through the content resolver and builds a BitmapDrawable bounded to its intrinsic
 * size, while annotate renders the same URI as an HTML img tag. The parcel constructor and
 * writeToParcel must read and write the URI in the same order for CREATOR to restore it.
 */
package com.pelrara.android.common.livetext;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.linkify.TextAnnotator;

import java.io.InputStream;

/**
 * A Parcelable {@link Drawable} that uses a {@link BitmapDrawable} as its target. The data is
 * represented as a {@link Uri} that is read through the content resolver.
 */
public class ParcelableBitmapDrawable implements ParcelableDrawable, TextAnnotator {

    public Uri uri;

    public ParcelableBitmapDrawable(Parcel p) {
        uri = p.readParcelable(null);
    }

    @Override
    public Drawable createDrawable(Context context, Drawable.Callback callback) {
        Drawable drawable = null;

        // A null context yields null without touching the URI.
        if (context != null) {
            try {
                ContentResolver resolver = context.getContentResolver();
                InputStream in = resolver.openInputStream(uri);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // If decodeStream returns null this call throws, and the catch below turns
                    // that into a null result, as it does for an unreadable URI.
                    bitmap.setDensity(160);
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                } finally {
                    // Closing in finally releases the stream even when decoding fails.
                    in.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return drawable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeParcelable(uri, flags);
    }

    public static final Parcelable.Creator<ParcelableBitmapDrawable> CREATOR = new Parcelable.Creator<ParcelableBitmapDrawable>() {

        @Override
        public ParcelableBitmapDrawable[] newArray(int size) {
            return new ParcelableBitmapDrawable[size];
        }

        @Override
        public ParcelableBitmapDrawable createFromParcel(Parcel source) {
            return new ParcelableBitmapDrawable(source);
        }
    };

	@Override
	public String annotate(Context context, TextAnnotator.Callback config) {
		return "<img src='" + uri + "'></img>";
	}
}
