/*
 * Annotates a TextView's text off the UI thread and writes the annotated result back into the
 * view. linkify switches the view to LinkMovementMethod when links are clickable, then starts a
 * thread running a LinkifyTask. The task copies the view's current text when it is constructed,
 * sends it out as an annotation broadcast with itself as the result receiver, and in onReceive
 * puts the returned spannable on the view. ViewCallback relays redraw and scheduling requests from
 * drawable spans to the view while it is still reachable.
 */
package app.linkify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.pelrara.android.common.livetext.Annotator;
import com.pelrara.android.common.livetext.ParcelableDrawableSpan;
import com.pelrara.android.common.livetext.ParcelableSpannableStringBuilder;

import java.lang.ref.WeakReference;

public class Linkify {
    public static class LinkifyTask extends BroadcastReceiver implements Runnable {
        public TextView view;
        public String text;
        public ParcelableSpannableStringBuilder spannable;

        public LinkifyTask(TextView view, String text) {
            this.view = view;
            this.text = text;

            // The copy is taken in the constructor, which runs on the caller's thread before the
            // worker thread starts, so the view is not read from the background thread.
            this.spannable = new ParcelableSpannableStringBuilder(view.getText());
        }

        @Override
        public void run() {
            // The task passes itself as the receiver, so the broadcast's result comes back through
            // onReceive; the builder goes out both as an object and as plain text.
            Annotator.sendAnnotationBroadcast(view.getContext(), this, text, new Object[] { spannable },
                    spannable.toString());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing false means no extras bundle is created when the result has none, so null is
            // checked.
            Bundle bundle = getResultExtras(false);
            if (bundle != null) {
                Parcelable[] parcelables = bundle.getParcelableArray("com.ibm.lotus.common.data");
                if (parcelables != null) {
                    // Only the first returned element is used, and it is cast to Spannable.
                    final Spannable result = (Spannable) parcelables[0];
                    final Parcelable[] drawables = result.getSpans(0, result.length(), ParcelableDrawableSpan.class);
                    // Each drawable span gets the context and a callback bound to this view, so it
                    // can trigger redraws after the text is set.
                    for (Parcelable drawable : drawables) {
                        ((ParcelableDrawableSpan) drawable).setContextAndCallback(context, new ViewCallback(view));
                    }
                    view.setText((CharSequence) parcelables[0]);
                }
                bundle.clear();
            }
            // The view reference is dropped so the finished task no longer keeps the view.
            view = null;
        }
    }

    public static class ViewCallback implements Drawable.Callback {
        public WeakReference viewRef;

        public ViewCallback(TextView view) {
            // A weak reference keeps drawable callbacks from holding the view in memory.
            viewRef = new WeakReference(view);
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            TextView view = (TextView) viewRef.get();
            // Setting the same text again makes the TextView lay out and redraw its spans.
            if (view != null)
                view.setText(view.getText());
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            TextView view = (TextView) viewRef.get();
            if (view != null)
                view.scheduleDrawable(who, what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            TextView view = (TextView) viewRef.get();
            if (view != null)
                view.unscheduleDrawable(who, what);
        }

    }

    /**
     * Annotates the given text on a background thread and sets the result on the view.
     */
    public static void linkify(TextView view, String text) {
        if (!(view.getMovementMethod() instanceof LinkMovementMethod)) {
            /* register LinkMovementMethod if clickable is enabled */
            if (view.getLinksClickable()) {
                // setMovementMethod can change the view's focusable setting, so the earlier value
                // is saved and restored.
                boolean isFocusable = view.isFocusable();
                view.setMovementMethod(LinkMovementMethod.getInstance());
                view.setFocusable(isFocusable);
            }
        }

        new Thread(new LinkifyTask(view, text)).start();
    }
}
