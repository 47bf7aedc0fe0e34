package android.sec.clipboard.data.list;

import android.sec.clipboard.data.ClipboardData;

/**
 * Stand-in for the vendor framework's HTML clip; the plain text sits in mValuePlainText.
 */
public class ClipboardDataHTMLFragment extends ClipboardData {

    private CharSequence mValuePlainText;

    public CharSequence getText() {
        return mValuePlainText;
    }
}
