/*
 * Keeps one clip's text in memory; SetText stores it and always returns true, and GetText returns
 * it.
 */
package android.sec.clipboard.data.list;

import android.sec.clipboard.data.ClipboardData;

/**
 * Stand-in for the vendor framework's plain-text clip.
 */
public class ClipboardDataText extends ClipboardData {

    private CharSequence mValue;

    public boolean SetText(CharSequence text) {
        mValue = text;
        return true;
    }

    public CharSequence GetText() {
        return mValue;
    }
}
