/*
 * Limits an edit field to 80 characters and silently drops colons that would start the field or
 * stand next to another colon. Android calls filter for each edit with the typed text
 * source[start,end) and the range [dstart,dend) of the current text it replaces. The colon rules
 * run first, and when no colon is dropped the parent's length check decides the result.
 */
package app.device;

import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import app.log.AppLogger;

/**
 * Length filter (80 characters) that also drops a colon typed next to another
 * colon or at the start of the field.
 */
public class ColonLengthFilter extends InputFilter.LengthFilter {
    public ColonLengthFilter() {
        super(80);
    }

    /**
     * One-element array ready to pass to a text field's setFilters.
     */
    public static InputFilter[] createInputFilters() {
        return new InputFilter[] {new ColonLengthFilter()};
    }

    @Override
    public CharSequence filter(
            CharSequence source,
            int start,
            int end,
            Spanned dest,
            int dstart,
            int dend) {
        try {
            final int destLen = dest.length();
            // False when dend is 0, which means the edit begins at the very start of the field, so
            // a colon as the first source character counts as starting the field.
            boolean dendInRange = (dend > 0) && (dend <= destLen);
            boolean colonSprouted = false;
            // Tracks whether the last character kept so far is a colon, seeded with the existing
            // character just before dend.
            boolean colonAtEnd = dendInRange && (dest.charAt(dend - 1) == ':');
            boolean colonAtStart = (dstart < destLen) && (dest.charAt(dstart) == ':');
            StringBuilder letters = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                boolean isColon = (c == ':');
                if (isColon) {
                    // Example: field "a:b" with the cursor between "a" and ":" (dstart=dend=1);
                    // typing ":" makes this the last source character with a colon right after it,
                    // so it is dropped and the result is empty.
                    if (i == (end - 1) && colonAtStart) {
                        // don't insert a colon right before an existing one
                        colonSprouted = true;
                        break;
                    }
                    // Drops a colon that follows a kept or existing colon, e.g. typing ":" after
                    // "a:" gives "", or one that is the first source character when the edit
                    // begins at position 0.
                    if (colonAtEnd || (i == start && !dendInRange)) {
                        colonAtEnd = true;
                        colonSprouted = true;
                        continue;
                    }
                }
                letters.append(c);
                colonAtEnd = isColon;
            }

            if (colonSprouted) {
                // keep the spans of the source
                if (source instanceof Spannable) {
                    SpannableString sp = new SpannableString(letters);
                    TextUtils.copySpansFrom((Spannable) source, start, start + letters.length(),
                            null, sp, 0);
                    return sp;
                }
                return letters.toString();
            }
            // if no colon was dropped, we just punt to our parent...
            return super.filter(source, start, end, dest, dstart, dend);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        // Reached only after an exception; returning null tells Android to accept the source
        // unchanged.
        return null;
    }
}
