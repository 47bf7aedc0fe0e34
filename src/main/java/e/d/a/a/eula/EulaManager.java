/*
 * Shows the license agreement and notices in a dialog and records acceptance as the
 * "eula.accepted" flag in the private "eula" preferences. showEulaIfNeeded returns true only when
 * the flag is set and comparison is false. Otherwise it shows the dialog and returns false, and
 * the outcome comes only through the buttons: Accept saves the flag, while Reject or cancelling
 * sets the reject result and finishes the activity.
 */
package e.d.a.a.eula;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.ibm.android.sametime.R;

import app.device.CustomDialog;

import app.log.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class EulaManager {

    public static boolean showEulaIfNeeded(final Activity activity, final boolean comparison) {
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences preferences = activity.getSharedPreferences("eula", 0);
        if (preferences.getBoolean("eula.accepted", false) && !comparison) {
            return true;
        }

        final CustomDialog dialog = new CustomDialog(activity, R.string.license_title);
        // When forced, the text is only shown with an OK button; otherwise it has to be accepted or rejected
        if (comparison == true) {
            dialog.hideAction();
            dialog.setPrimaryButton(com.pelrara.android.R.string.ok_button, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                }
            });
        } else {
            dialog.setCancelable(true);
            dialog.setPrimaryButton(R.string.accept_caption, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveEulaAcceptance(preferences);
                    dialog.dismiss();
                }
            });
            dialog.setSecondaryButton(R.string.reject_caption, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    rejectEula(activity);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    rejectEula(activity);
                }
            });
        }
        // The text goes in as the chunk list from readEulaText rather than as one string.
        dialog.showMessageList(readEulaText(activity));
        dialog.show();
        return false;
    }

    /**
     * Reads the eula and notices raw resources as UTF-8 into one list of chunks. A chunk closes
     * once it reaches 2000 characters after a whole line, so it can run past 2000 by up to one
     * line: at 1990 characters, a 30-character line plus its newline makes a 2021-character chunk.
     * Each file's remaining text is added as its own chunk, even if empty, so the two files never
     * share a chunk. An IOException discards any chunks already read and returns an empty list.
     */
    public static List<String> readEulaText(Activity activity) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(activity.getApplicationContext().getResources().openRawResource(R.raw.eula), "UTF-8"));

            StringBuilder builder = new StringBuilder(2100);
            String line;
            List<String> list = new ArrayList<String>();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');

                // Start a new chunk every 2000 characters
                if (builder.length() >= 2000) {
                    list.add(builder.toString());
                    builder.setLength(0);
                }
            }

            list.add(builder.toString());
            reader.close();
            builder.setLength(0);

            reader = new BufferedReader(new InputStreamReader(activity.getApplicationContext().getResources().openRawResource(R.raw.notices), "UTF-8"));
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');

                // Start a new chunk every 2000 characters
                if (builder.length() >= 2000) {
                    list.add(builder.toString());
                    builder.setLength(0);
                }
            }

            list.add(builder.toString());
            reader.close();
            return list;
        } catch (IOException e) {
            AppLogger.fine(e);
            return new ArrayList<String>();
        } finally {
            // Closes whichever reader is still assigned on failure; after a normal return it
            // closes the notices reader a second time, which BufferedReader allows.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void rejectEula(Activity activity) {
        // Result code reported to the caller when the EULA is rejected
        activity.setResult(77777);
        activity.finish();
    }

    public static void saveEulaAcceptance(SharedPreferences preferences) {
        // commit writes synchronously, before the dialog is dismissed.
        preferences.edit().putBoolean("eula.accepted", true).commit();
    }

    /**
     * Reads the same flag without showing anything; returns false when the flag is missing.
     */
    public static boolean isEulaAccepted(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("eula", 0);
        return preferences != null && preferences.getBoolean("eula.accepted", false);
    }

}
