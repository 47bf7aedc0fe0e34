/*
 * Attaches call links to phone numbers and passcodes that PhoneNumberExtractor finds in the stored
 * phoneNumber string, not in the text. Each match is located at its first occurrence in the
 * lower-cased text. Candidates that share a start or an end with a kept one are resolved in favour
 * of the longer span. annotateText is overridden because getPattern returns null, so the inherited
 * regex path cannot run for this class.
 */
package com.pelrara.android.common.livetext;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import app.common.phone.PhoneNumberExtractor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class PhoneNumberAnnotator extends RegexAnnotator
{

    /**
     * The source for extraction, set by the constructor or setPhoneNumber.
     */
    public String phoneNumber;
    public PhoneNumberExtractor finder;

    public PhoneNumberAnnotator(Context ctx, String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
        finder = new PhoneNumberExtractor(ctx);
    }

    public final boolean annotateText(SpannableStringBuilder text)
    {
        List<String> result = new ArrayList<String>();
        result.add(text.toString());
        Set<String> matches = finder.extractNumbersAndPasscodes(this.phoneNumber);
        boolean modified = false;

        List<Integer> startList = new ArrayList<Integer>();
        List<Integer> endList = new ArrayList<Integer>();
        List<Parcelable> spannablelist = new ArrayList<Parcelable>();

        for (String match : matches)
        {
            // If the match is absent, start is -1. For example, "555" gives the range [-1, 2), so
            // subSequence in createSpan throws and the candidate is dropped.
            int start = text.toString().toLowerCase().indexOf(match);
            int end = match.length() + start;
            Parcelable span = createSpan(text, start, end);
            if (span != null)
            {
                // Example: with [10, 17) kept, a new [10, 22) shares start index 0, and since 12 >
                // 7 it replaces the old span at the same position. A candidate sharing neither
                // bound is added even if it overlaps a kept span.
                int sindex = startList.indexOf(start);
                int eindex = endList.indexOf(end);
                if (sindex == -1 && eindex == -1)
                {
                    spannablelist.add(span);
                    startList.add(start);
                    endList.add(end);
                }
                else
                {
                    try
                    {
                        // A start match is preferred over an end match.
                        int index = sindex != -1 ? sindex : eindex;
                        if (index < endList.size() && end - start > endList.get(index) - startList.get(index))
                        {

                            spannablelist.remove(index);
                            spannablelist.add(index, span);
                            startList.remove(index);
                            startList.add(index, start);
                            endList.remove(index);
                            endList.add(index, end);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        // Spans are set only after every candidate is decided; a range that is out of bounds is
        // skipped.
        for (int i = 0; i < spannablelist.size(); i++)
        {
            try
            {
                text.setSpan(spannablelist.get(i), startList.get(i), endList.get(i), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            catch (IndexOutOfBoundsException ioobe)
            {
            }
        }
        // Reports true whenever a candidate was kept.
        if (spannablelist.size() > 0)
        {
            modified = true;
        }
        return modified;
    }

    public Pattern getPattern()
    {
        return null;
    }

    /**
     * Returns null if the range is out of bounds or IntentSpan does not accept the intent. The
     * span covers the length of the string returned by stripPasscodeHints, counted from start, and
     * the call URI is built from that same string.
     */
    public Parcelable createSpan(Spanned message, int start, int end)
    {
        String match;
        try
        {
            match = message.subSequence(start, end).toString();
        }
        catch (Exception e)
        {
            return null;
        }
        String number = finder.stripPasscodeHints(match, ";");
        IntentSpan span = getIntentSpan(message, start, number.length() + start);
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(buildTelUri(number));
        return !span.addIntentNoBinder(intent) ? null : span;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    /**
     * '#' is percent-encoded so it is not read as the start of a URI fragment. For example,
     * "123#45" becomes "tel:123%2345".
     */
    public final Uri buildTelUri(String descriptor)
    {
        return Uri.parse(("tel:" + descriptor).replace("#", Uri.encode("#")));
    }

}
