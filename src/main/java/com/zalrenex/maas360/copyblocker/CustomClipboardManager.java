/*
 * Wraps a platform ClipboardManager so that, while copy-paste is restricted, copied text is kept
 * aside through ClipboardHelper and the real clipboard holds only the blocked message. Reads
 * through this wrapper swap that message back for the kept text. Both overrides forward to
 * delegatingClipboard, which only the two-argument constructor sets. They also share the static
 * checker. setCopyPasteRestrictChecker passes its checker on to SamsungClipboardManager as well,
 * so both wrappers follow one policy.
 */
package com.zalrenex.maas360.copyblocker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.ServiceManager;
import android.text.TextUtils;

import e.a.a.clipboard.ClipboardHelper;

public class CustomClipboardManager extends ClipboardManager {
    public static String MAAS_360_MIME_TYPE_IDENTIFIER  = "maas360:content:clipboard:";

    public static CustomClipboardManager instance;

    /**
     * Static, so every instance and the static setter share one policy; both overrides treat null
     * as restricted.
     */
    public static ICopypasteRestrictChecker copyPasteRestrictChecker;
    public ClipboardManager delegatingClipboard = null;

    public Context mContext = null;

    public CustomClipboardManager(Context context, Handler handler) throws ServiceManager.ServiceNotFoundException {
        super(context, handler);
        this.mContext = context;
    }
    
    public CustomClipboardManager(Context context, ClipboardManager delegateClipboard) throws ServiceManager.ServiceNotFoundException {
        // Runs the Handler constructor on the given context's main looper, then keeps the delegate
        // that both overrides read and write.
        this(context, new Handler(context.getMainLooper()));
        this.delegatingClipboard = delegateClipboard;
    }

    public static CustomClipboardManager getInstance() {
        return instance;
    }

    public static void setCopyPasteRestrictChecker(ICopypasteRestrictChecker checker) {
        copyPasteRestrictChecker = checker;
        SamsungClipboardManager.setCopyPasteRestrictChecker(checker);
    }

    public static void setInstance(CustomClipboardManager value) {
        instance = value;
    }

    @Override
    public ClipData getPrimaryClip() {
        // Only when no checker is set, or the checker reports a restriction, is the delegate's
        // clip rewritten.
        if (copyPasteRestrictChecker == null || copyPasteRestrictChecker.isDataProtectionRestrictCopyPaste()) {
            ClipData m360ClipData = delegatingClipboard.getPrimaryClip();
            if (m360ClipData == null) {
                return null;
            } else {
                // Only the first item is examined; a null item leaves the empty string, which
                // leads to the stored-text branch.
                CharSequence clipBoardText = "";
                if (m360ClipData.getItemAt(0) != null) {
                    clipBoardText = m360ClipData.getItemAt(0).getText();
                }

                if (TextUtils.isEmpty(clipBoardText)) {
                    //Empty clip: hand out the stored clipboard text instead
                    String clipboardText = ClipboardHelper.getClipboardText(mContext);
                    ClipData.Item generatedClipItem = new ClipData.Item(clipboardText);
                    // Builds a one-item clip that keeps the original label and first MIME type but
                    // carries the text read from ClipboardHelper.
                    return new ClipData(m360ClipData.getDescription().getLabel(),
                            new String[] { m360ClipData.getDescription().getMimeType(0) },
                            generatedClipItem);
                } else if (TextUtils.equals(ClipboardHelper.getBlockedMessage(mContext), clipBoardText)) {
                    //Clip only holds the blocked message: hand out the stored clipboard text instead
                    String clipboardText = ClipboardHelper.getClipboardText(mContext);
                    ClipData.Item generatedClipItem = new ClipData.Item(clipboardText);
                    return new ClipData(m360ClipData.getDescription().getLabel(),
                            new String[] { m360ClipData.getDescription().getMimeType(0) },
                            generatedClipItem);
                } else {
                    // Any other text is handed back unchanged.
                    return m360ClipData;
                }
                
            }
        }

        // Unrestricted: the delegate's clip is returned as is.
        return delegatingClipboard.getPrimaryClip();
    }

    @Override
    public void setPrimaryClip(ClipData clip) {
        // A null clip is dropped without touching the delegate.
        if (clip == null) {
            return;
        }

        if (copyPasteRestrictChecker == null || copyPasteRestrictChecker.isDataProtectionRestrictCopyPaste()) {
            String clipBoardText = "";
            // Null text becomes the empty string so it can be compared with the blocked message
            // and stored.
            if (clip.getItemAt(0).getText() == null) {
                clipBoardText = "";
            } else {
                clipBoardText = clip.getItemAt(0).getText().toString();
            }
            
            String blockedMessage = ClipboardHelper.getBlockedMessage(mContext);
            // Without this check, copying the blocked message itself would overwrite the stored
            // text with the message.
            if (blockedMessage.equals(clipBoardText)) {
                //Ignore clips that only carry the blocked message
                return;
            }
            
            // The real text is stored first. The delegate then gets a clip whose only item is the
            // blocked message, with the original label and first MIME type, so readers of the
            // system clipboard see just the message.
            ClipboardHelper.setClipboardText(mContext, clipBoardText);
            ClipData.Item clipItem = new ClipData.Item(blockedMessage);
            ClipData generatedClip = new ClipData(clip.getDescription().getLabel(), new String[] { clip
                    .getDescription().getMimeType(0) }, clipItem);

            delegatingClipboard.setPrimaryClip(generatedClip);
            return;
        }
        
        // Unrestricted: the caller's clip reaches the delegate unchanged.
        delegatingClipboard.setPrimaryClip(clip);
        
    }

}
