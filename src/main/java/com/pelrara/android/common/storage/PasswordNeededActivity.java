/*
 * Prompts for the app password when no secret is held, verifies it, and finishes with RESULT_OK or
 * RESULT_CANCELED. onStart picks a dialog: a notice when MDM encryption is available, otherwise
 * the password prompt, whose Cancel button is dropped if the launching intent asks for that. One
 * onClick handler serves all three dialogs and tells them apart by comparing against the stored
 * invalidPasswordDialog and mdmDialog fields, which onCreateDialog sets. A wrong password shows an
 * error dialog whose button reopens the prompt.
 */
package com.pelrara.android.common.storage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrara.android.common.R;
import com.pelrara.android.common.launch.ActivityCheck;
import com.pelrara.android.common.launch.ErrorActivity;
import com.pelrara.android.common.mdm.MDM;

import app.common.AppUtils;
import app.crypto.AppCrypto;
import app.log.AppLogger;

/**
 * Activity to show a password entry dialog if there is no
 * current password.
 */
public class PasswordNeededActivity extends ErrorActivity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they must stay distinct,
	 * since onCreateDialog switches on them.
	 */
	protected static final int PASSWORD_MISSING           = 3498720;
	private   static final int INVALID_PASSWORD           = 3498721;
	private   static final int MDM_NOT_INITIALIZED        = 3498722;
	
	/**
	 * Rebound each time the prompt is built and read by onClick and onPostResume, so it is null
	 * until the prompt has been created once.
	 */
	public    EditText  passwordEntry;
	/**
	 * When true, the prompt has no Cancel button and cannot be dismissed with back.
	 */
	public    boolean   disableCancel = false;
	
	public Dialog invalidPasswordDialog;
	public Dialog mdmDialog;
	
	public boolean isMdmEncryptionAvailable2() { return MDM.instance().isMdmEncryptionAvailable(); }
	
	public void finishCancelled()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * removeDialog drops the managed prompt so it is not restored after finishing; returning true
	 * lets checkPassword return this result directly.
	 */
	public boolean finishWithSuccess()
	{
		removeDialog(PASSWORD_MISSING);
		setResult(RESULT_OK);
		finish();
		return true;
	}
	
	/**
	 * Returns true on both paths: on failure it shows the error dialog and leaves the secret
	 * unchanged; on success it stores the password as the secret and finishes with RESULT_OK.
	 */
	public boolean checkPassword(String password)
	{
		if (!AppCrypto.getInstance().verifySecret(this, password)) return showInvalidPasswordDialog();
		AppCrypto.getInstance().setSecret(this, password);
		return finishWithSuccess();
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		removeDialog(PASSWORD_MISSING);
		finishCancelled();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// invalid password
		if (dialog == invalidPasswordDialog)
		{
			// The prompt was removed before the check, so this makes onCreateDialog build a fresh
			// prompt with an empty entry.
			showDialog(PASSWORD_MISSING);
		}
		// MDM not initialized
		else if (dialog == mdmDialog)
		{
			finishCancelled();
		}
		// main password dialog
		else
		{
			// Removing the prompt before acting on the button makes any later showDialog rebuild
			// it instead of reusing the old one.
			removeDialog(PASSWORD_MISSING);
			if (DialogInterface.BUTTON_NEGATIVE == which) finishCancelled();
			else checkPassword(passwordEntry.getText().toString());
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		AppLogger.fine("Displaying password prompt");
		
		switch (id)
		{
			case PASSWORD_MISSING:
				LayoutInflater inflater = getLayoutInflater();
				// passwordEntry is rebound to the new view here, so onClick reads the field of the
				// prompt currently shown.
				View view = inflater.inflate(R.layout.password_needed_dialog, null);
				passwordEntry = (EditText) view.findViewById(R.id.password_needed_entry);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
	        		.setTitle(getPackageManager().getApplicationLabel(getApplicationInfo()))
	        		.setMessage(R.string.password_missing)
	        		.setView(view)
	        		.setPositiveButton(getText(R.string.ok_button), this);
				if (disableCancel)
				{
					builder.setCancelable(false);
					// Don't show negative button or add the on cancel listener
				}
				else
				{
					builder.setNegativeButton(getText(R.string.cancel_button), this)
					.setOnCancelListener(this);
				}
				final AlertDialog alertDialog = builder.create();
				// Touches outside the dialog never dismiss it, even when cancelling is allowed.
				alertDialog.setCanceledOnTouchOutside(false);
				
				//When the EditText receives focus, show the keyboard
				passwordEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							alertDialog.getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
				return alertDialog;
			case INVALID_PASSWORD:
				invalidPasswordDialog = AppUtils.createAlertDialog(this, getString(R.string.password_invalid), true, this);
				return invalidPasswordDialog;
			case MDM_NOT_INITIALIZED:
				mdmDialog = AppUtils.createAlertDialog(this, getString(R.string.mdm_not_initialized, MDM.instance().getMdmManagingPackageLabel(this)), true, this);
				return mdmDialog;
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public void onPostResume()
	{
		super.onPostResume();
		// Focusing the entry fires its focus listener, which forces the soft keyboard open.
		if (null!= passwordEntry) passwordEntry.requestFocus();
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == PASSWORD_MISSING)
		{
			// onPrepareDialog runs on every show, so the warning line follows getWarningMessage
			// each time; a null message collapses it with GONE.
			TextView warningMessage = (TextView) dialog.findViewById(R.id.password_warning_message);
			String text = getWarningMessage();
			if (text != null)
			{
				warningMessage.setText(text);
				warningMessage.setVisibility(View.VISIBLE);
			}
			else
			{
				warningMessage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Get a warning message that is shown in the password dialog,
	 * or null to hide the warning.
	 */
	public String getWarningMessage()
	{
		// Returns null here, so the warning view stays hidden unless a subclass overrides this.
		return null;
	}

	public boolean showInvalidPasswordDialog()
	 {
	     showDialog(INVALID_PASSWORD);
	     return true;
	 }

	@Override
	public void onStart()
	{
		super.onStart();
		
		// No dialog is shown when the activity is already finishing.
		if (isFinishing()) return; 
		
		if (isMdmEncryptionAvailable2())
		{
			showDialog(MDM_NOT_INITIALIZED);
		}
		else
		{
			// The cancel flag stays false when the intent carries no extras or lacks the key.
			Bundle data = getIntent().getExtras();
			if (data != null)
			{
				disableCancel = data.getBoolean("com.pelrara.sync.traveler.android.common.PasswordNeededActivity.DisableCancel", false);
			}
			showDialog(PASSWORD_MISSING);
		}
	}
	
	@Override
	public ActivityCheck getActivityCheck()
	{
		return PasswordCheck.INSTANCE;
	}
}
