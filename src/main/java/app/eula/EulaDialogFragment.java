/*
 * Shows a license agreement in an AlertDialog and records acceptance in the private "eula"
 * preferences file that isEulaAccepted reads. The fragment must be created through newInstance,
 * because showEula reads the title resource from the arguments Bundle that newInstance sets.
 * Accepting writes a boolean flag with a synchronous commit. Rejecting or cancelling finishes the
 * calling activity, and the caller's dismiss listener runs after any of these paths.
 */
package app.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.pelrara.android.R;

public final class EulaDialogFragment extends DialogFragment
{
    public static void saveEulaAccepted(final SharedPreferences sharedPreferences)
    {
        // commit() writes synchronously and its boolean result is ignored; the flag is only ever
        // set to true in this class.
        sharedPreferences.edit().putBoolean("eula.accepted", true).commit();
    }

    public static void acceptEula(final SharedPreferences sharedPreferences)
    {
        saveEulaAccepted(sharedPreferences);
    }

    public static boolean isEulaAccepted(final Activity activity)
    {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("eula", 0);
        // Mode 0 is MODE_PRIVATE, and showEula saves into this same file, so the flag it writes is
        // the one read here; a missing key yields false.
        return sharedPreferences != null && sharedPreferences.getBoolean("eula.accepted", false);
    }

    public static void finishActivity(final Activity activity)
    {
        activity.finish();
    }

    public static EulaDialogFragment newInstance()
    {
        final EulaDialogFragment eulaDialogFragment = new EulaDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.license_title);
        eulaDialogFragment.setArguments(bundle);
        return eulaDialogFragment;
    }

    public static void rejectEula(final Activity activity)
    {
        finishActivity(activity);
    }

    public boolean showEula(final Activity activity, final String message, final DialogInterface.OnDismissListener onDismissListener)
    {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences("eula", 0);
        // getArguments() returns null unless the fragment was built by newInstance.
        final int titleResId = this.getArguments().getInt("title");
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(titleResId).setMessage(message).setPositiveButton(R.string.accept_caption, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int n) {
                EulaDialogFragment.acceptEula(sharedPreferences);
            }
        }).setNegativeButton(R.string.reject_caption, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int n) {
                // Reject and any cancel both finish the activity, so leaving the dialog without
                // accepting closes it.
                EulaDialogFragment.rejectEula(activity);
            }
        }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialogInterface) {
                EulaDialogFragment.rejectEula(activity);
            }
        }).create();
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
        // Returns true whatever the user picks; the outcome reaches the caller only through the
        // saved flag and the dismiss listener.
        return true;
    }
}
