/*
 * Explains why one Android permission, named in the launch intent, is needed and lets the user act
 * on it. If the user asked never to be prompted again, the button opens this app's system settings
 * page and a cancel link appears; otherwise the button requests the permission with request code
 * 1. onRequestPermissionsResult logs each outcome and records denials. It then either asks for the
 * other half of a contacts or storage read/write pair with request code 3, or maps the request
 * code to an activity result and finishes.
 */
package com.ibm.android.sametime.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ibm.android.sametime.R;
import com.pelrara.android.common.LotusApplication;

import app.session.SametimeSession;
import app.device.PermissionReport;
import app.common.PermissionPrompts;
import app.log.AppLogger;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class SametimePermissionManagementActivity extends AppCompatActivity {

    /**
     * Read from the intent in onCreate; when it is null, the explanatory texts keep their layout
     * defaults.
     */
    public String permission;
    public SharedPreferences preferences;
    /**
     * Non-empty when the prompt was launched from preferences; enableLocationPreference acts only
     * when it equals shareLocation.
     */
    public String source;
    /**
     * Decides whether pressing the button opens settings or requests the permission.
     */
    public boolean openSettings;

    public SametimePermissionManagementActivity() {
        openSettings = false;
        // Preferences are fetched in the constructor, before onCreate runs.
        preferences = LotusApplication.getSharedPreferences(this);
    }

    /**
     * Stores overwriteValue under pref only when PermissionReport.getPrefBoolean, given
     * defaultValue, returns true; otherwise the denial is only logged. For shareLocation, a true
     * value becomes false.
     */
    public void savePermissionPreference(String pref, boolean defaultValue, boolean overwriteValue, String permission, int message) {
        if (PermissionReport.getPrefBoolean(preferences, pref, defaultValue)) {
            preferences.edit().putBoolean(pref, overwriteValue).apply();
        } else {
            AppLogger.infoResource(R.string.permissions_log_message_denied, permission);
        }
    }

    public void readIntentExtras(Intent intent) {
        // A null intent leaves permission and source null.
        if(intent == null) {
            return;
        }

        intent.getBooleanExtra(PermissionPrompts.initialRequestExtra, false);
        permission = intent.getStringExtra(PermissionPrompts.permissionExtra);
        source = intent.getStringExtra(PermissionPrompts.fromPreferencesExtra);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras(getIntent());
        setContentView(R.layout.activity_sametime_management);
        final Button button = (Button) findViewById(R.id.button);
        final TextView reason = (TextView) findViewById(R.id.reason_text);
        final TextView whatNow = (TextView) findViewById(R.id.action_text);
        final TextView hmm = (TextView) findViewById(R.id.hmm_text);
        // closes the prompt without requesting the permission
        final TextView cancel = (TextView) findViewById(R.id.cancel_text);
        cancel.setVisibility(View.INVISIBLE);

        if(permission != null) {
            hmm.setText(R.string.android_permission_needed);
            // For a permission the user chose never to be prompted for, the button is relabelled
            // to open settings and cancel becomes visible.
            if(PermissionPrompts.isDontPrompt(permission)) {
                whatNow.setText(R.string.user_requested_to_not_be_prompted_again);
                cancel.setVisibility(View.VISIBLE);
                button.setText(R.string.settings);
                openSettings = true;
            } else {
                whatNow.setVisibility(View.INVISIBLE);
            }

            // Storage, phone state, accounts, and any permission not listed leave the reason text
            // as laid out.
            if(permission.equals(Manifest.permission.WRITE_CONTACTS)) {
                reason.setText(R.string.permissions_settings_export_chat_contacts);
            } else if(permission.equals(Manifest.permission.CAMERA)) {
                reason.setText(R.string.permission_camera);
            } else if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // quiet
            } else if(permission.equals(Manifest.permission.CALL_PHONE)) {
                reason.setText(R.string.permissions_disabled_call_phone_reason_text);
            } else if(permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                // quiet
            } else if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                reason.setText(R.string.permission_location);
            } else if(permission.equals(Manifest.permission.RECORD_AUDIO)) {
                reason.setText(R.string.permission_audio);
            } else if(permission.equals(Manifest.permission.GET_ACCOUNTS)) {
                // quiet
            }

        }

        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled on the first press so that repeated taps send no second request; the
                // activity then finishes.
                button.setEnabled(false);
                if(openSettings) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Starts the settings screen in a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    setResult(Activity.RESULT_FIRST_USER);//non-critical
                    finish();
                } else {
                    // Request code 1 is the code that resultCodeFor turns into a 0 or 1 result.
                    ActivityCompat.requestPermissions(SametimePermissionManagementActivity.this, new String[]{permission}, 1);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_FIRST_USER); //non-critical
                finish();
            }
        });
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> pairedPermissions = new ArrayList<String>();
        // grantResults lines up with permissions by index.
        for(int i = 0; i < permissions.length; i++) {
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                AppLogger.infoResource(R.string.permissions_log_message_granted, permissions[i]); {
                    // Runs for every granted permission whenever the prompt came from preferences,
                    // not only for location.
                    if(!TextUtils.isEmpty(source)) {
                        enableLocationPreference();
                    }
                    // Granting one half of a contacts or storage read/write pair queues the other
                    // half if PermissionPrompts still wants to prompt for it.
                    if(permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                        if(PermissionPrompts.shouldPrompt(this, Manifest.permission.WRITE_CONTACTS)) {
                            pairedPermissions.add(Manifest.permission.WRITE_CONTACTS);
                        }
                    } else if(permissions[i].equals(Manifest.permission.WRITE_CONTACTS)) {
                        if(PermissionPrompts.shouldPrompt(this, Manifest.permission.READ_CONTACTS)) {
                            pairedPermissions.add(Manifest.permission.READ_CONTACTS);
                        }
                    } else if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if(PermissionPrompts.shouldPrompt(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            pairedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    } else if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if(PermissionPrompts.shouldPrompt(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            pairedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                    }
                }
            } else {
                if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // A denied location permission sets the shareLocation preference to false.
                    savePermissionPreference("shareLocation", false, false, permissions[i], R.string.permission_location_denied);
                } else {
                    AppLogger.infoResource(R.string.permissions_log_message_denied, permissions[i]);
                }
                // After a denial, a false rationale result is taken to mean the user chose not to
                // be asked again. The next prompt then shows the settings button.
                if(!shouldShowRequestPermissionRationale(permissions[i])) {
                    if(PermissionPrompts.addDontPrompt(permissions[i])) {
                        AppLogger.fine("User requested to never be prompted again for permission " + permissions[i]);
                    }
                }
            }
        }

        // The follow-up request comes back to this method with code 3. resultCodeFor gives -2 for
        // that code, so that pass finishes without setting a result.
        if(!pairedPermissions.isEmpty()) {
            AppLogger.fine("Requesting permission for READ/WRITE pair for the following: %s", pairedPermissions.toString());
            // ask for the other permission of the READ/WRITE pair
            ActivityCompat.requestPermissions(this, pairedPermissions.toArray(new String[0]), 3);
        } else {
            int result = resultCodeFor(requestCode, grantResults);
            // Every value except -2 is at least RESULT_OK (-1) and is set.
            if(result >= Activity.RESULT_OK) {
                setResult(result);
            }
            finish();
        }
    }

    public void enableLocationPreference() {
        // Only a shareLocation source does anything. It turns the preference on, then refreshes
        // the location settings and resends the status if a session exists.
        if(source.equals("shareLocation")) {
            preferences.edit().putBoolean("shareLocation", true).apply();

            AppLogger.fine("Enabling ACCESS_FINE_LOCATION since the call was from preferences and the permission was granted");
            final SametimeSession session = SametimeSession.getCurrent();
            if(null != session) {
                session.getSettings().updateLocation(session.getContext());
                session.getChatManager().sendStatusIfLoggedIn();
            }
        }
    }

    // maps the request code and grant results to an activity result; -2 means no result is set
    public static int resultCodeFor(int requestCode, int[] granted) {
        // Example: request 1 with grantResults [GRANTED] gives 0, and with [DENIED] gives 1;
        // request 2 gives -1. Any other code, or an empty result array such as an interrupted
        // request returns, gives -2.
        if(granted.length > 0) {
            if(requestCode == 1) {
                return granted[0] == PackageManager.PERMISSION_GRANTED ? 0 : 1;
            } else if(requestCode == 2) {
                return -1;
            }
        }
        return -2;
    }
}
