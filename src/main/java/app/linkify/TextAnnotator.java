package app.linkify;

import android.content.Context;

public interface TextAnnotator {
    /**
     * Callback interface for notifying of text annotation
     */
    public interface Callback {
        public void onAnnotated(TextAnnotator annotator);
    }

    /**
     * Annotates text for the given context; progress is reported through the callback's
     * onAnnotated.
     */
    public String annotate(Context context, TextAnnotator.Callback monitor);
}
