/*
 * Defers building a drawable until it is needed. The parcel supplies the vertical alignment and a
 * wrapped ParcelableDrawable, and setContextAndCallback must be called before getDrawable can
 * create anything. getAnnotator exposes the wrapped object when it also implements TextAnnotator.
 */
package com.pelrara.android.common.livetext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.style.DynamicDrawableSpan;

import app.linkify.AnnotatorProvider;
import app.linkify.TextAnnotator;

/**
 * A DynamicDrawableSpan that can be Parcelled for sending across processes.
 * <p>
 * The actual drawable is wrapped in a {@link ParcelableDrawable} and created on first use.
 */
public class ParcelableDrawableSpan extends DynamicDrawableSpan implements ParcelableSpan,
		AnnotatorProvider {

	public ParcelableDrawable parcelableDrawable;
	public Drawable drawable;
	public Context context;
	public Drawable.Callback callback;

	public ParcelableDrawableSpan(Parcel p) {
		super(p.readInt());
		// This class's loader lets readParcelable find the concrete ParcelableDrawable class.
		ClassLoader l = ParcelableDrawableSpan.class.getClassLoader();
		parcelableDrawable = p.readParcelable(l);
	}

	public void setContextAndCallback(Context context, Drawable.Callback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	@Override
	public Drawable getDrawable() {
		if (drawable == null && parcelableDrawable != null && context != null) {
			drawable = parcelableDrawable.createDrawable(context, callback);
			// Clearing these after the first attempt drops the references; if createDrawable
			// returned null, later calls also return null because context is now null.
			context = null;
			callback = null;
		}
		
		return drawable;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public final int getSpanTypeId() {
		return -1;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Order must match the parcel constructor: the alignment int first, then the drawable.
		p.writeInt(mVerticalAlignment);
		p.writeParcelable(parcelableDrawable, flags);
	}

	@Override
	public int getSpanTypeIdInternal() {
		return -1;
	}

	@Override
	public void writeToParcelInternal(Parcel dest, int flags) {
		// do nothing
	}

	@Override
	public TextAnnotator getAnnotator() {
		if (parcelableDrawable instanceof TextAnnotator) {
			return (TextAnnotator)parcelableDrawable;
		}
		
		return null;
	}
}
