/*
 * Activity that asks the user to upgrade the app. It shows an HTML message in a WebView and a
 * button that opens the app's store listing, plus a spinner to postpone the prompt when cancelling
 * is allowed. Intent extras decide the message, whether the user may leave, and whether soft-block
 * (days) or hard-block (hours) postpone choices apply. A spinner choice is saved to shared
 * preferences together with the current time and the soft-block flag. Any choice after the first
 * also broadcasts FORCE_UPGRADE_DIALOG_CANCEL_ACTION to this package and closes the activity; back
 * press sends the same broadcast, but only while cancelling is allowed.
 */
package com.zalrenex.maas360.android.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import app.logging.AppLogger;
import com.pelrara.android.common.R;

import java.io.UnsupportedEncodingException;

public class ForceUpgradeActivity extends Activity {

    /**
     * Force upgrade shared preference filename.
     */
    public static final String FORCE_UPGRADE_SHARED_PREF = "com.zalrenex.maas360.android." +
            "FORCE_UPGRADE_SHARED_PREF";

    /**
     * Name of the variable.
     */
    public static final String LAST_VIEWED_FORCED_UPGRADE_ACTIVITY = "LAST_VIEWED_FORCED_UPGRADE_ACTIVITY";
    /**
     * Preference key for the chosen delay in milliseconds, or -1 when no postponement is chosen.
     */
    public static final String NEXT_PROMPT_INTERVAL = "NEXT_PROMPT_INTERVAL";

    public static final String PURE_SOFT_BLOCK_MODE = "PURE_SOFT_BLOCK_MODE";


    /**
     * Action of the broadcast sent, restricted to this app's package, when the prompt is dismissed
     * or postponed.
     */
    public static final String FORCE_UPGRADE_DIALOG_CANCEL_ACTION = "FORCE_UPGRADE_DIALOG_CANCEL_ACTION";

    /**
     * Intent extra and saved-state keys; UPGRADE_MSG carries Base64-encoded UTF-8 HTML.
     */
    public static final String UPGRADE_MSG = "UPGRADE_MSG";
    public static final String ALLOW_CANCEL = "ALLOW_CANCEL";
    public static final String SHOW_SPINNER = "SHOW_SPINNER";

    /**
     * Delay stored for the first spinner entry, meaning no postponement.
     */
    public static final int DEFAULT_NEXT_INTERVAL_VALUE = -1;

    public static final String TAG = ForceUpgradeActivity.class.getSimpleName();

    /**
     * The spinner values in milliseconds.
     */
    public static long[] promptAfterSpinnerValues = new long[] {DEFAULT_NEXT_INTERVAL_VALUE, 
        DateUtils.DAY_IN_MILLIS, 3 * DateUtils.DAY_IN_MILLIS, 7 * DateUtils.DAY_IN_MILLIS};

    /**
     * Values for spinner
     */
    public static long[] promptAfterSpinnerValuesForHardBlock = new long[] { DEFAULT_NEXT_INTERVAL_VALUE, 
           DateUtils.HOUR_IN_MILLIS * 3, DateUtils.HOUR_IN_MILLIS * 6, DateUtils.HOUR_IN_MILLIS * 12 };

    public WebView upgradeMsg;

    /**
     * Starts true and is reset from each intent. openPlayStore also sets it true when no store app
     * can open the link.
     */
    public boolean allowCancel = true;

    public Spinner promptAfterDaysSpinner;

    public Button googlePlayLinkButton;

    public boolean isPureSoftBlock = false;

    /**
     * Only restored from, and saved to, the instance state bundle.
     */
    public boolean showSpinner = false;

    @Override
    public void onBackPressed() {
        // While cancelling is disallowed, back does nothing, so the store button is the only way
        // forward.
        if (allowCancel) {
            super.onBackPressed();
            sendCancelBroadcast();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.force_upgrade_activity_layout);
        setTitle(R.string.force_upgrade_heading);
        upgradeMsg = (WebView)findViewById(R.id.upgrade_msg_webview);
        // Keeps a touch outside the window from closing the prompt when it is shown as a dialog.
        setFinishOnTouchOutside(false);
        googlePlayLinkButton = (Button)findViewById(R.id.go_to_playstore_link);
        googlePlayLinkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPlayStore();
            }
        });

        promptAfterDaysSpinner = (Spinner) findViewById(R.id.prompt_after_days_spinner);
        promptAfterDaysSpinner.setOnItemSelectedListener(new PromptSelectionListener());
        // Runs before applyIntentExtras, which then sets the spinner visibility again based on
        // allowCancel.
        if (savedInstanceState != null) {
            restoreSpinnerState(savedInstanceState);
        }
        applyIntentExtras(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the extras just applied.
        setIntent(intent);
        applyIntentExtras(intent);
    }

    public final void restoreSpinnerState(Bundle savedInstanceState) {
        showSpinner = savedInstanceState.getBoolean(SHOW_SPINNER);
        if (showSpinner) {
            promptAfterDaysSpinner.setVisibility(View.VISIBLE);
        } else {
            promptAfterDaysSpinner.setVisibility(View.GONE);
        }
    }

    public static void openPlayStore(ForceUpgradeActivity forceUpgradeActivity) {
        forceUpgradeActivity.openPlayStore();
    }

    public final void openPlayStore() {
        String appPackageName = getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme targets the listing for this app's own package.
        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            AppLogger.logError(TAG, "Market App not found.");
            Toast.makeText(this, R.string.playstore_not_available, Toast.LENGTH_LONG).show();
            // allow user to cancel if play store cannot be accessed.
            allowCancel = true;
        }
    }

    public final void applyIntentExtras(Intent intent) {
        // When the extras are missing, the prompt defaults to cancellable and hard-block.
        allowCancel = intent.getBooleanExtra(ALLOW_CANCEL, true);
        isPureSoftBlock = intent.getBooleanExtra(PURE_SOFT_BLOCK_MODE, false);
        String message = intent.getStringExtra(UPGRADE_MSG);
        if (!TextUtils.isEmpty(message)) {
            try {
                // If Base64 decoding throws, for example on malformed input, the default message
                // is used instead of failing the activity.
                message = new String(android.util.Base64.decode(message, android.util.Base64.DEFAULT),
                        "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                AppLogger.logError(TAG, uee);
                message = "";
            } catch (Exception e) {
                AppLogger.logError(TAG, e);
                message = "";
            }
        } else {
            message = "";
        }

        // Example: an empty UPGRADE_MSG with ALLOW_CANCEL false shows the block text wrapped in
        // minimal HTML.
        if (TextUtils.isEmpty(message)) {
            String defaultMessage;
            if (allowCancel) {
                defaultMessage = getString(R.string.upgrade_app_text);
            } else {
                defaultMessage = getString(R.string.block_app_to_upgrade);
            }
            message = "<Html><Body><p><br><br><br><b>" + defaultMessage + "</b></p></Body></Html>";
        }
        // Loaded with no base URL, so the message renders as standalone HTML.
        upgradeMsg.loadDataWithBaseURL(null, message, "text/html", null, null);
        if (allowCancel) {
            promptAfterDaysSpinner.setVisibility(View.VISIBLE);
            // The adapter's entries must line up with the matching long array, because
            // onItemSelected indexes that array by position.
            if(isPureSoftBlock) {
                // for soft block we provide a larger value like 3 days
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.utils_spinner_layout,
                        getResources().getStringArray(R.array.postpone_prompt_by_days_options));
                promptAfterDaysSpinner.setAdapter(adapter);

            } else {
                // For hard block we provide smaller value like 3 hrs
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.utils_spinner_layout,
                        getResources().getStringArray(R.array.postpone_prompt_by_hours_options));
                promptAfterDaysSpinner.setAdapter(adapter);
            }


        } else {
            promptAfterDaysSpinner.setVisibility(View.GONE);
        }
    }

    public class PromptSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
           // Example: in hard-block mode, position 2 saves 6 * 3,600,000 = 21,600,000 ms. In
           // soft-block mode the same position saves 3 days, which is 259,200,000 ms.
           if(isPureSoftBlockMode(ForceUpgradeActivity.this)){
              saveUpgradePrefs(ForceUpgradeActivity.this,
                                   getPromptAfterSpinnerValues()[position],
                                   System.currentTimeMillis());
           }else{
              saveUpgradePrefs(ForceUpgradeActivity.this,
                                   getPromptAfterSpinnerValuesForHardBlock()[position],
                                   System.currentTimeMillis());

           }
            // Position 0 keeps the prompt open and stores interval -1. Any other choice postpones
            // the prompt by dismissing it.
            if (position != 0) {
                sendCancelBroadcast(ForceUpgradeActivity.this);
                ForceUpgradeActivity.this.finish();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Clearing the selection stores -1 for both the interval and the viewed time.
            saveUpgradePrefs(ForceUpgradeActivity.this, -1, -1);
        }

    }
    
    /**
     * Static helpers that forward to the given activity's instance methods, used by the inner
     * listener.
     */
    public static boolean isPureSoftBlockMode(ForceUpgradeActivity forceUpgradeActivity) {
        return forceUpgradeActivity.isPureSoftBlock;
    }

    public static void sendCancelBroadcast(ForceUpgradeActivity forceUpgradeActivity) {
        forceUpgradeActivity.sendCancelBroadcast();
    }

    public static void saveUpgradePrefs(ForceUpgradeActivity forceUpgradeActivity,
            long nextPromptInterval, long activityViewedTime) {
        forceUpgradeActivity.savePromptState(nextPromptInterval, activityViewedTime);
    }
    
    public static long[] getPromptAfterSpinnerValues() {
        return promptAfterSpinnerValues;
    }

    public final void sendCancelBroadcast() {
        Intent cancelIntent = new Intent(FORCE_UPGRADE_DIALOG_CANCEL_ACTION);
        // Limiting the broadcast to this package means only this app receives it.
        cancelIntent.setPackage(getPackageName());
        sendBroadcast(cancelIntent);
    }

    public final void savePromptState(long nextPromptInterval, long activityViewedTime) {
        // Writes all three values in a single commit, which finishes synchronously before the
        // method returns.
        SharedPreferences pref = getSharedPreferences(FORCE_UPGRADE_SHARED_PREF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(LAST_VIEWED_FORCED_UPGRADE_ACTIVITY,
                activityViewedTime);
        editor.putLong(NEXT_PROMPT_INTERVAL, nextPromptInterval);
        editor.putBoolean(PURE_SOFT_BLOCK_MODE, isPureSoftBlock);
        editor.commit();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that restoreSpinnerState can reapply the spinner's visibility after the
        // activity is recreated.
        outState.putBoolean(SHOW_SPINNER, showSpinner);
        super.onSaveInstanceState(outState);
    }
    
    public static long[] getPromptAfterSpinnerValuesForHardBlock() {
        return promptAfterSpinnerValuesForHardBlock;
    }

}
