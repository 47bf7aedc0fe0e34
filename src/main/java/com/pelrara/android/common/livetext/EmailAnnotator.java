/*
 * Finds e-mail-like text and turns each match into a mail-sending link. createSpan builds an
 * ACTION_SENDTO intent with a mailto URI and pins it to an installed handler whose package matches
 * a fixed prefix, when one exists. It then adds the intent to the IntentSpan already covering that
 * exact range, or to a new one.
 */
package com.pelrara.android.common.livetext;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.Spanned;

import java.util.List;
import java.util.regex.Pattern;

public class EmailAnnotator extends RegexAnnotator {

    public Context context;
    public static final Pattern EMAIL_PATTERN = Pattern
            .compile("[\\w\\+\\.\\%\\-]{1,256}"
                    + "\\@" + "\\w[\\w\\-]{0,64}(" + "\\."
                    + "\\w[\\w\\-]{0,25})+");

    public EmailAnnotator(Context context) {
        this.context = context;

    }

    @Override
    public Pattern getPattern() {
        return EMAIL_PATTERN;
    }

    @Override
    public Parcelable createSpan(Spanned text, int start, int end) {
        IntentSpan intentSpan = getIntentSpan(text, start, end);

        Uri data = Uri.fromParts("mailto", text.subSequence(start, end)
                .toString(), null);
        Intent intent = new Intent(Intent.ACTION_SENDTO, data);
        setTravelerPackage(intent);
        if (intentSpan.addIntentNoBinder(intent)) {
            return intentSpan;
        } else {
            // Null means an equal intent, by filterEquals, was already on the span, so nothing new
            // was added.
            return null;
        }
    }

    public final void setTravelerPackage(Intent intent) {
        if (context != null) {
            PackageManager pm = null;
            if ((pm = context.getPackageManager()) != null) {
                List<ResolveInfo> resolveInfos = pm.queryIntentActivities(
                        intent, 0);
                // There is no break, so when several handlers match the prefix, the last one
                // listed wins.
                for (ResolveInfo resolveinfo : resolveInfos) {
                    if (resolveinfo.activityInfo.packageName.startsWith("com.pelrara.sync.traveler")) {
                        intent.setPackage(resolveinfo.activityInfo.packageName);
                    }
                }
            }
        }

    }
}
