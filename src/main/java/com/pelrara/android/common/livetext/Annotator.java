package com.pelrara.android.common.livetext;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import app.log.AppLogger;

/**
 * Base class for components that annotate text with {@link IntentSpan}s, either
 * directly or in response to an ordered annotation broadcast.
 */
public abstract class Annotator extends BroadcastReceiver {

    public static class AnnotationResult {
        public Parcelable[] unannotated;
        public Parcelable[] annotated;

        public AnnotationResult(Parcelable[] unannotated, Parcelable[] annotated) {
            this.unannotated = unannotated;
            this.annotated = annotated;
        }
    }

    public static Annotator[] annotators = null;
    public static long timeLimitMillis = 15000;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Results are only read if an earlier receiver has already set them.
        Bundle results = getResultExtras(false);

        Bundle sourceBundle = intent.getBundleExtra("com.ibm.lotus.common.source.bundle");
        Parcelable[] unannotated = sourceBundle.getParcelableArray("com.ibm.lotus.common.data");
        Parcelable[] previousAnnotated = null;
        if (results != null) {
            previousAnnotated = results.getParcelableArray("com.ibm.lotus.common.data");
        }
        if (previousAnnotated == null) {
            previousAnnotated = new Parcelable[unannotated.length];
        }

        boolean updated = false;
        for (int i = 0; i < unannotated.length; i++) {
            ParcelableSpannableStringBuilder previous = (ParcelableSpannableStringBuilder) previousAnnotated[i];
            if (previous == null) {
                previous = (ParcelableSpannableStringBuilder) unannotated[i];
            }

            if (annotateText(previous)) {
                previousAnnotated[i] = previous;
                updated = true;
            }
        }

        if (updated) {
            if (results == null) {
                results = getResultExtras(true);
            }
            results.putParcelableArray("com.ibm.lotus.common.data", previousAnnotated);
        }
    }

    /**
     * Sends CharSequences off to all Android Annotator components for annotation.
     * @param context
     * @param resultReceiver
     * @param negotiatedPermission
     * @param text
     * @param lotusContext - If lotusContext is non-null the default annotators are
     * created when none exist yet
     */
    public static void sendAnnotationBroadcast(Context context,
            BroadcastReceiver resultReceiver, String negotiatedPermission,
            Object[] text, String lotusContext) {
        AnnotationResult r = annotateAll(context, text, lotusContext);
        Parcelable[] unannotated = r.unannotated;
        Parcelable[] annotated = r.annotated;

        Intent intent = new Intent("com.ibm.lotus.common.ANNOTATE");
        Bundle sourceData = new Bundle();
        sourceData.putParcelableArray("com.ibm.lotus.common.data", unannotated);
        intent.putExtra("com.ibm.lotus.common.source.bundle", sourceData);

        Bundle initialResults = null;
        if (annotated != null) {
            initialResults = new Bundle();
            initialResults.setClassLoader(ParcelableSpannableStringBuilder.class.getClassLoader());
            initialResults.putParcelableArray("com.ibm.lotus.common.data", annotated);
        }

        context.sendOrderedBroadcast(intent, negotiatedPermission,
                                     resultReceiver, null, Activity.RESULT_OK,
                                     null, initialResults);
    }

    /**
     * Checks whether annotation that began at startTime is still within the time limit,
     * logging when it is not.
     */
    public static boolean isWithinTimeLimit(long startTime) {
        boolean within = (System.currentTimeMillis() - startTime < timeLimitMillis);
        if (!within) {
            AppLogger.fine("Ran out of time on text annotation. Cutting our losses.");
        }

        return within;
    }

    /**
     *
     * @param context
     * @param data - List of data to format as CharSequence and annotate
     * @param lotusContext - If non-null the default annotators are created when none
     *         exist yet
     * @return The input CharSequences as annotated Parcelables (if no new
     *         annotations were set it is set to null) and original unannoted
     *         List as Parcelables
     */
    public static AnnotationResult annotateAll(Context context, Object[] data,
            String lotusContext) {
        Parcelable[] unannotated = new Parcelable[data.length];
        Parcelable[] annotated = null;

        long annotateBeginTime = System.currentTimeMillis();
        for (int i = 0; i < data.length; i++) {

            boolean hasAnnotations = false;
            ParcelableSpannableStringBuilder text = (ParcelableSpannableStringBuilder) ((data[i] instanceof ParcelableSpannableStringBuilder) ? data[i]
                    : new ParcelableSpannableStringBuilder((CharSequence)data[i]));

            // create if needed or adjust the phone number of existing PhoneNumberAnnotator
            if (annotators == null) {
                if (lotusContext != null) {
                    annotators = new Annotator[] {
                            new PhoneNumberAnnotator(context, text.toString()),
                            new UrlAnnotator(), new EmailAnnotator(context) };
                }
            } else if (annotators[0] instanceof PhoneNumberAnnotator) {
                ((PhoneNumberAnnotator) annotators[0]).setPhoneNumber(text.toString());
            }

            // Add a span to all instances of each pattern while time remains
            if (annotators != null && isWithinTimeLimit(annotateBeginTime)) {
                for (Annotator annotator : annotators) {
                    if (annotator != null) {
                        hasAnnotations |= annotator.annotateText(text);
                    }
                }
            }

            if (hasAnnotations) {
                if (annotated == null) {
                    annotated = new Parcelable[data.length];
                }
                annotated[i] = text;
            } else {
                unannotated[i] = text;
            }
        }

        return new AnnotationResult(unannotated, annotated);
    }

    /**
     *
     * @param text - Parameter to rewrite in place with any annotations
     * @return - True if any annotations were added, false if text was not altered
     */
    public abstract boolean annotateText(SpannableStringBuilder text);

    /**
     * Retrieve the {@link IntentSpan} between the specified start and end positions.
     * If one does not yet exist, it is created.
     * Intended to be used by subclasses to add functionality to the span.
     *
     * @param text
     * @param start
     * @param end
     * @return
     */
    public IntentSpan getIntentSpan(Spanned text, int start, int end) {
        IntentSpan intentSpan = null;
        for (IntentSpan span : text.getSpans(start, end,
                IntentSpan.class)) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if ((spanStart == start) && (spanEnd == end)) {
                intentSpan = span;
                break;
            }
        }

        if (intentSpan == null) {
            intentSpan = new IntentSpan();
        }

        return intentSpan;
    }
}
