/*
 * Shows text with live links when the shared preference keyed by this class name is true, which is
 * the default. Each setText call narrows the auto-link mask, tags the text with a zero-length
 * Marker span, lets TextView apply the text, and then runs Linkify with the permission read from
 * the AnnotatorView attributes. Text that already carries a Marker passes through with
 * auto-linking off for that one call.
 */
package com.pelrara.android.common.livetext;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelrara.android.common.LotusApplication;
import com.pelrara.android.common.ui.R;
import com.pelrara.android.common.ui.view.CustomFontTextView;

import app.linkify.Linkify;

/**
 * A TextView that annotates its text with live links, unless this is disabled
 * in the application preferences.
 */
public class AnnotatedTextView extends CustomFontTextView {

    public boolean annotationsEnabled;
    public String permission;

    public AnnotatedTextView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public AnnotatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public AnnotatedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        SharedPreferences prefs = LotusApplication
                .getSharedPreferences(context);
        // The preference is read once per instance, so changing it later does not affect views
        // already built.
        annotationsEnabled = prefs.getBoolean("AnnotatedTextView", true);

        if(attrs != null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                    R.styleable.AnnotatorView);
            permission = styledAttrs
                    .getString(R.styleable.AnnotatorView_android_permission);
            styledAttrs.recycle();
        }

        // Any text the superclass constructor applied went through setText while this field still
        // held its default false, so it is set again here to be annotated.
        if (annotationsEnabled && getText().length() > 0) {
            setText(getText());
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (!annotationsEnabled) {
            super.setText(text, type);
            return;
        }

        int newMask = getAutoLinkMask();
        boolean wasPrelinkified = text instanceof Spanned ? ((Spanned) text)
                .getSpans(0, 0, Marker.class).length > 0 : false;

        // A Marker span flags text that has already been through this method.
        if (wasPrelinkified) {
            // A zero mask stops TextView from auto-linking text that already has its links; the
            // original mask is restored right after super.setText.
            setAutoLinkMask(0);
        } else {
            // Leave phone numbers out of the system auto-linking
            setAutoLinkMask(newMask & 0xb);
            if (!(text instanceof Spannable)) {
                if (text == null) {
                    text = "";
                }
                text = new SpannableString(text);
            }
            // This empty span at offset 0 is what the getSpans(0, 0, Marker.class) check finds
            // when the same text comes back through this method.
            Marker tmp = new Marker(null);
            ((Spannable) text).setSpan(tmp, 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        super.setText(text, type);

        // Run our own annotation unless the text was already marked
        if (wasPrelinkified) {
            setAutoLinkMask(newMask);
        } else {
            Linkify.linkify(this, permission);
        }
    }

    /**
     * Carries no state: it writes nothing to a parcel and ignores the parcel it is built from, so
     * only its presence on the text matters.
     */
    public static class Marker implements ParcelableSpan {

        public Marker(Parcel source) {}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {}

        @Override
        public int getSpanTypeId() {
            return -1;
        }

        @Override
        public int getSpanTypeIdInternal() {
            return -1;
        }

        @Override
        public void writeToParcelInternal(Parcel dest, int flags) {}
    }
}
