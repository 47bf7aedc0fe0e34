/*
 * Applies the same restriction as CustomClipboardManager to the ClipboardExManager clipboard API.
 * setData stores the real text via ClipboardHelper and forwards only a text item holding the
 * blocked message. Both getData overloads go through dataToPaste, which puts the stored text back
 * into what the delegate returns. The checker is static, and
 * CustomClipboardManager.setCopyPasteRestrictChecker forwards its checker here; null counts as
 * restricted. Plain text and HTML fragment data keep their type, while other data is replaced by a
 * new text item on paste.
 */
package com.zalrenex.maas360.copyblocker;

import android.content.Context;
import android.os.Handler;
import android.sec.clipboard.ClipboardExManager;
import android.sec.clipboard.data.ClipboardData;
import android.sec.clipboard.data.list.ClipboardDataHTMLFragment;
import android.sec.clipboard.data.list.ClipboardDataText;
import android.text.TextUtils;

import e.a.a.clipboard.ClipboardHelper;
import app.logging.AppLogger;

import java.lang.reflect.Field;

public class SamsungClipboardManager extends ClipboardExManager {
    public static final String TAG = "SamsungClipboardManager";
    public static SamsungClipboardManager instance;
    /**
     * Every read and write goes to this delegate; only the three-argument constructor sets it.
     */
    public ClipboardExManager delegatingClipboardManager = null;
    public static ICopypasteRestrictChecker copyPasteRestrictChecker;

    public Context mContext = null;
	
	public SamsungClipboardManager(Context context, Handler handler) {
        super(context, handler);
        mContext = context;
    }
	
    public SamsungClipboardManager(Context context, Handler handler, ClipboardExManager delegateClipboardManager) {
        this(context, handler);
        this.delegatingClipboardManager = delegateClipboardManager;
    }
	
	public static SamsungClipboardManager getInstance() {
        return instance;
    }

    public static void setCopyPasteRestrictChecker(ICopypasteRestrictChecker checker) {
        copyPasteRestrictChecker = checker;
    }

    public static void setInstance(SamsungClipboardManager value) {
        instance = value;
    }

    /**
     * The passed context is not used; dataToPaste reads the delegate with mContext's application
     * context.
     */
    @Override
    public ClipboardData getData(Context context, int index) {
        return dataToPaste(index);
    }

    @Override
    public ClipboardData getData(int index) {
        return dataToPaste(index);
    }

    @Override
    public boolean setData(Context context, ClipboardData data) {
        // Restricted when no checker is set or the checker reports a restriction.
        if (copyPasteRestrictChecker == null || copyPasteRestrictChecker.isDataProtectionRestrictCopyPaste()) {
            //Store the real text and push the blocked message to the system clipboard
            String clipboardText = "";
            // Only text and HTML fragment data yield text; for any other type the empty string is
            // stored in its place.
            if (data instanceof ClipboardDataText) {
                clipboardText = ((ClipboardDataText) data).GetText() != null ? ((ClipboardDataText) data)
                        .GetText().toString() : "";
            } else if (data instanceof ClipboardDataHTMLFragment) {
                clipboardText = ((ClipboardDataHTMLFragment) data).getText() != null ? ((ClipboardDataHTMLFragment) data)
                        .getText().toString() : "";
            }

            ClipboardHelper.setClipboardText(mContext, clipboardText);

            String blockedMessage = ClipboardHelper.getBlockedMessage(mContext);
            ClipboardDataText textClipboardData = new ClipboardDataText();
            textClipboardData.SetText(blockedMessage);
            // The delegate gets a new text item holding only the blocked message, written with the
            // application context. True is returned without looking at the delegate's result.
            delegatingClipboardManager.setData(context.getApplicationContext(), textClipboardData);
            return true;
        }

        // Unrestricted: the original data and context pass through, and true is returned whatever
        // the delegate does.
        delegatingClipboardManager.setData(context, data);
        return true;
    }

    /**
     * Reads the item at index from the delegate. When restricted, it replaces empty text, or text
     * equal to the blocked message, with the stored text. For example, if "abc" was stored at copy
     * time and the delegate holds the blocked message, the paste gets "abc". Text and HTML objects
     * are changed in place and returned.
     */
    private ClipboardData dataToPaste(int index) {
        try {
            if (copyPasteRestrictChecker == null || copyPasteRestrictChecker.isDataProtectionRestrictCopyPaste()) {
                ClipboardData m360ClipboardData = delegatingClipboardManager.getData(mContext.getApplicationContext(),
                        index);
                if (m360ClipboardData == null) {
                    return null;
                } else {
                    String clipboardText = "";
                    if (m360ClipboardData instanceof ClipboardDataText) {
                        CharSequence currentText = ((ClipboardDataText) m360ClipboardData).GetText();
                        if (TextUtils.isEmpty(currentText)) {
                            //Empty clip: hand out the stored clipboard text instead
                            clipboardText = ClipboardHelper.getClipboardText(mContext);
                            ((ClipboardDataText) m360ClipboardData).SetText(clipboardText);
                            return m360ClipboardData;
                        } else if (TextUtils.equals(ClipboardHelper.getBlockedMessage(mContext), currentText)) {
                            //Clip only holds the blocked message: hand out the stored clipboard text instead
                            clipboardText = ClipboardHelper.getClipboardText(mContext);
                            ((ClipboardDataText) m360ClipboardData).SetText(clipboardText);
                            return m360ClipboardData;
                        } else {
                            return m360ClipboardData;
                        }
                        
                    } else if (m360ClipboardData instanceof ClipboardDataHTMLFragment) {
                        //HTML fragments keep their plain text in a private field
                        Field field = m360ClipboardData.getClass().getDeclaredField("mValuePlainText");
                        // setAccessible lets the private plain-text field be read and written; if
                        // the field does not exist, the exception goes to the catch and null is
                        // returned.
                        field.setAccessible(true);
                        clipboardText = (String) field.get(m360ClipboardData);
                        
                        if (TextUtils.isEmpty(clipboardText)) {
                            clipboardText = ClipboardHelper.getClipboardText(mContext);
                            // Writes the stored text into the same field, so the fragment's plain
                            // text becomes the kept text.
                            field.set(m360ClipboardData, clipboardText);
                            return m360ClipboardData;
                        } else if (TextUtils.equals(ClipboardHelper.getBlockedMessage(mContext), clipboardText)) {
                            clipboardText = ClipboardHelper.getClipboardText(mContext);
                            field.set(m360ClipboardData, clipboardText);
                            return m360ClipboardData;
                        } else {
                            return m360ClipboardData;
                        }
                        
                    } else {
                        // For any other data type the delegate's object is not returned; a new
                        // text item holding the stored text takes its place.
                        clipboardText = ClipboardHelper.getClipboardText(mContext);
                        ClipboardDataText textData = new ClipboardDataText();
                        textData.SetText(clipboardText);
                        return textData;
                    }
                }
            }
            // Unrestricted: the delegate's data for the index is returned unchanged.
            return delegatingClipboardManager.getData(mContext.getApplicationContext(), index);
        } catch (Exception ex) {
            // Reflection or delegate failures are logged, and execution falls through to return
            // null, so the paste yields nothing.
            AppLogger.logError(TAG, ex, "Could not set paste data to clipboard: ");
        }

        return null;
    }

}
