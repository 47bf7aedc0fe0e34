/*
 * Activity that routes dialog creation and activity results to callbacks kept in two maps keyed by
 * integer id. onCreate allocates both maps, so onActivityResult, onCreateDialog and
 * onPrepareDialog rely on it having run; each looks up its id and falls back to the
 * AppCompatActivity behaviour when no callback is found. A result callback is removed when its
 * result arrives, and a dialog callback is removed when its dialog is dismissed through
 * DialogDismissListener. It also lets MDM.instance() supply the clipboard service, and finish
 * drops the exit animation when the launching intent asked for no animation.
 */
package com.pelrara.android.common;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.log.AppLogger;

import com.pelrara.android.common.mdm.MDM;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity that adds callback-style helpers 
 * for startActivityForResult() and showDialog().
 * 
 */
public class LotusFragmentActivity extends AppCompatActivity
{
    /**
     * A simple superset of DialogInterface.OnDismissListener to handle onCreateDialog and onPrepareDialog 
     * 
     */
    public static interface DialogCallback extends DialogInterface.OnDismissListener
    {
        /**
         * Called by onCreateDialog with null args; returning null lets the framework's default
         * dialog for that id be used.
         */
        Dialog onCreateDialog(Bundle args);
        /**
         * Called by onPrepareDialog before the dialog is shown, also with null args.
         */
        void prepareDialog(Dialog dialog, Bundle args);
    }
    
    /** 
     * A callback for handling startActivityForResult() instead of using onAcitivityResult()
     * 
     */
    public interface ActivityResultCallback
    {
        /**
         * Gets a null fragment and the result intent's extras, or null extras when no intent came
         * back.
         */
        void handleResult(Fragment fragment, int resultCode, Bundle extras);
    }
    
    /**
     * Keyed by dialog id; an entry is removed when its dialog is dismissed.
     */
    public Map<Integer, DialogCallback> dialogCallbacks;
    /**
     * Keyed by request code; each entry fires at most once because onActivityResult removes it
     * before calling it.
     */
    public Map<Integer, ActivityResultCallback> pendingResultCallbacks;
    
    /** 
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish()
    {
        super.finish();
        
        //
        // If FLAG_ACTIVITY_NO_ANIMATION was added to the intent, also disable the animation used when finish()ing the activity.
        //
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0)
        {
            // Zero for both animation resources cancels the transition, and it is called right
            // after super.finish() so it applies to this exit.
            overridePendingTransition(0, 0);
        }
    }
    
    @Override
    public Object getSystemService(String name)
    {
    	if(name.equals("clipboard") || name.equals("clipboardEx")) {
    		Object obj = null;
    		ClipboardManager clip = (ClipboardManager)super.getSystemService("clipboard");
    		Object clipex = null;
    		try{
    			clipex = super.getSystemService("clipboardEx");
    		}catch(Exception e){
    			// ignored, clipex stays null
    		}
    		obj = MDM.instance().getCustomClipboardManager(name, this, clip, clipex);
    		if(obj!=null) return obj;	
    	}
    	return super.getSystemService(name);
    }
    
    @Override
    public void invalidateOptionsMenu()
    {
        super.invalidateOptionsMenu();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // remove rather than get, so the callback is dropped as it is used; a request code with no
        // entry goes to the superclass.
        ActivityResultCallback callback = pendingResultCallbacks.remove(requestCode);
        if (callback == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return; 
        }
        
        callback.handleResult(null, resultCode, data != null ? data.getExtras() : null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A RuntimeException from the superclass onCreate is logged and the activity finished, but
        // execution goes on so both maps are still allocated and later lookups do not hit null
        // maps.
        try		
        {
            super.onCreate(savedInstanceState);
        }		
        catch (RuntimeException e1)
		{
			AppLogger.logException (e1, "AppCompatActivity.onCreate caught exception");
			finish();
		}
        // allocated but never stored
        new HashMap<Integer, Object>();
        dialogCallbacks = new HashMap<Integer, DialogCallback>();
        pendingResultCallbacks = new HashMap<Integer, ActivityResultCallback>();    
    }
    
    @Override
    public Dialog onCreateDialog(int id)
    {
        DialogCallback callback = dialogCallbacks.get(id);
        if (callback == null)
        {
            return super.onCreateDialog(id);
        }

        // If the callback returns null, its entry stays registered and the framework creates the
        // dialog.
        Dialog dialog = callback.onCreateDialog(null);
        if (dialog == null)
        {
            return super.onCreateDialog(id);
        }
        
        // Dismissing this dialog removes the id's callback, so it must be registered again for a
        // later showing to use it.
        dialog.setOnDismissListener(new DialogDismissListener(id));
        return dialog;
    }
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog)
    {
        DialogCallback callback = dialogCallbacks.get(id);
        if (callback == null)
        {
            super.onPrepareDialog(id, dialog);
            return;
        }
    
        callback.prepareDialog(dialog, null);
    }
    
    public class DialogDismissListener implements DialogInterface.OnDismissListener
    {
        public final int dialogId;
        
        public DialogDismissListener(int dialogId)
        {
            this.dialogId = dialogId;
        }
        
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Removing before notifying means the callback runs once, and a dismiss for an id with
            // no entry does nothing.
            DialogCallback callback = dialogCallbacks.remove(dialogId);
            if (callback != null)
            {
                callback.onDismiss(dialog);
            }
        }
    }
}
