package com.pelrara.android.common.livetext;

import android.content.Intent;
import android.os.Parcelable;
import android.text.Spanned;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Turns each web address in the text into a span that opens it (ACTION_VIEW); an address written
 * without a scheme opens as http, and the domain after an '@' is left alone.
 */
public class UrlAnnotator extends RegexAnnotator
{
    @Override
    public Pattern getPattern()
    {
        return Patterns.WEB_URL;
    }

    @Override
    public Parcelable createSpan(Spanned message, int start, int end)
    {
        // The domain of an e-mail address is the mail annotator's, not a link.
        if (start > 0 && message.charAt(start - 1) == '@')
            return null;

        String url = message.subSequence(start, end).toString();

        if (!Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://").matcher(url).find())
            url = "http://" + url;

        IntentSpan span = getIntentSpan(message, start, end);

        return span.addLink(Intent.ACTION_VIEW, url) ? span : null;
    }
}
