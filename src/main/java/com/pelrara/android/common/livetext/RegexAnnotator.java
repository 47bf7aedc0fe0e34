/*
 * A base for annotators that mark regex matches. A subclass supplies the pattern and a span
 * factory. annotateText walks the matches in order, attaches each non-null span with exclusive
 * bounds, and returns whether any span was added.
 */
package com.pelrara.android.common.livetext;

import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class RegexAnnotator extends Annotator
{
    public boolean annotateText(SpannableStringBuilder text)
    {
        // setSpan leaves the characters unchanged, so the matcher stays valid while spans are
        // added.
        Matcher matcher = getPattern().matcher(text);
        boolean modified = false;
        while (matcher.find())
        {
            int start = matcher.start(), end = matcher.end();
            Parcelable span = createSpan(text, start, end);
            if (span != null)
            {
                modified = true;
                text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return modified;
    }

    public abstract Pattern getPattern();

    public abstract Parcelable createSpan(Spanned message, int start, int end);
}
