/*
 * Builds and shows non-cancelable one-button dialogs. A null title falls back to an error or info
 * label, and the icon follows the showError flag. showErrorDialog goes through showDialog, which
 * goes through createDialog.
 */
package app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.pelrara.android.common.ui.R;

public class DialogUtils {

	public static Dialog createDialog(Context context, String title, String message, boolean showError, OnClickListener onClickListener) {
		AlertDialog.Builder bldr = new AlertDialog.Builder(context);
		bldr.setMessage(message).setCancelable(false);
		if (onClickListener != null) {
			bldr.setNegativeButton(R.string.ok_button, onClickListener);
		}
		else {
			// Pressing OK still closes the dialog, because AlertDialog buttons dismiss it after
			// calling the listener.
			bldr.setNegativeButton(R.string.ok_button, new OnClickListener() { // Just
																				// dismiss
																				// dialog
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		}
		// A given title wins in both branches; only the fallback label and the icon depend on
		// showError.
		if (showError) {
			if (title != null) {
				bldr.setTitle(title);
			}
			else {
				bldr.setTitle(R.string.IDS_ERROR_LABEL);
			}
			bldr.setIcon(R.drawable.ic_dialog_alert);
		}
		else {
			if (title != null) {
				bldr.setTitle(title);
			}
			else {
				bldr.setTitle(R.string.IDS_INFO_LABEL);
			}
			bldr.setIcon(R.drawable.ic_anchor_status_security);
		}
		return bldr.create();
	}

	public static void showDialog(Context context, String title, String message, boolean showError, OnClickListener onClickListener) {

			createDialog(context, title, message, showError, onClickListener).show();
	}


	public static void showErrorDialog(Context context, String title, String message, OnClickListener onClickListener) {
		showDialog(context, title, message, true, onClickListener);
	}
}
