package com.pelrara.android.common.launch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.marker.ChatMarker;

import com.pelrara.android.common.LotusFragmentActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract extension of {@link LotusFragmentActivity} that can be extended to add condition checking to an Activity.
 * Override {@link #getChecks(Context)} to provide individual checks. Each check is encapsulated by an
 * {@link ActivityCheck}:
 * <ul>
 * <li>If all checks pass, the lifecycle hooks of this class are invoked.</li>
 * <li>If a check fails, the hooks are skipped and the error activity of the failing check is started for a result.
 * If that activity is cancelled, this activity finishes; otherwise the checks run again.</li>
 * <li>If checks that failed pass again later, this activity is restarted.</li>
 * </ul>
 */
public abstract class CheckedActivity extends LotusFragmentActivity implements ChatMarker
{

    private static final int CHECK_FAILED = 100;

    public long lastCheckTime;
    public boolean initialized;
    public boolean passed;
    public Bundle savedState;
    public Intent pendingIntent;

    /**
     * Returns whether the checks may run. If not, this activity is replaced by the activity started with
     * {@link #getBlockedActivityIntent()}.
     *
     * @return TRUE if the checks should run, otherwise FALSE
     */
    public boolean shouldCheck()
    {
        return true;
    }

    /**
     * Return an intent that will launch a replacement activity when checks do not run and the current activity needs
     * to be replaced.
     */
    public Intent getBlockedActivityIntent()
    {
        return null;
    }

    /**
     * Get the list of checks to be performed by this check activity.
     * 
     * @param context
     *            {@link Context}
     * @return {@link List} list of {@link ActivityCheck}, the checks that should be run on this activity
     */
    public List<ActivityCheck> getChecks(Context context)
    {
        return new ArrayList<ActivityCheck>();
    }

    // Results are reused for 3 seconds after a run.
    public boolean runChecks(boolean invokeAttempts, boolean convertFails)
    {
        if (System.currentTimeMillis() < lastCheckTime + 3000)
        {
            return passed;
        }
        if (!shouldCheck())
        {
            passed = false;
            Intent intent = getBlockedActivityIntent();
            startActivity(intent);
            finish();
            return passed;
        }
        lastCheckTime = System.currentTimeMillis();

        List<ActivityCheck> checks = getChecks(this);

        Iterator<ActivityCheck> checkIterator = checks.iterator();
        while (checkIterator.hasNext())
        {
            ActivityCheck check = checkIterator.next();
            if (!check.isSatisfied(this))
            {
                if (invokeAttempts)
                {
                    if (check.getErrorActivity() != null)
                    {
                        Intent errorIntent = new Intent(this, check.getErrorActivity());

                        // open without a transition animation
                        errorIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                        errorIntent.putExtra("com.pelrara.android.common.launch.errorActivity.allowBack", allowsBack());

                        startActivityForResult(errorIntent, CHECK_FAILED);
                    }
                }
                passed = false;

                return passed;
            }
        }
        if (!convertFails && !passed)
        {
            restartActivity();

            return false;
        }
        else
        {
            passed = true;
            return passed;
        }
    }

    public boolean allowsBack()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        boolean invokeErrorActivityOnAttempt = savedState != null ? savedState.getBoolean(
                "CheckedActivity_showErrorOnFail", true) : true;

        if (runChecks(invokeErrorActivityOnAttempt, true))
        {
            initialized = true;
            onFirstCheckPassed(savedState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case CHECK_FAILED:
                if (resultCode != RESULT_CANCELED)
                {
                    lastCheckTime = Long.MAX_VALUE;
                }
                else
                {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void restartActivity()
    {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0); // turn off finish animation
        startActivity(intent);
        overridePendingTransition(0, 0); // turn off start animation
    }

    public final boolean checkAccess(boolean invokeErrorActivityOnAttempt)
    {
        return runChecks(invokeErrorActivityOnAttempt, false);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        pendingIntent = intent;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (checkAccess(true))
        {
            onStartChecks();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (checkAccess(true))
        {
            if (pendingIntent != null)
            {
                handlePendingIntent(pendingIntent);
                pendingIntent = null;
            }
            onResumeChecks();
        }
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        if (checkAccess(true))
        {
            lastCheckTime = 0;
            onChecksPassed();
        }
    }

    public void handlePendingIntent(Intent intent)
    {

    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        if (checkAccess(true))
        {
            if (!initialized)
            {
                initialized = true;
                onFirstCheckPassed(savedState);
            }
            onRestartChecks();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        try
        {
            super.onSaveInstanceState(outState);
        }
        catch (IllegalStateException e)
        {
            // ignored; the check state below is still saved
        }
        if (passed)
        {
            saveCheckState(outState);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (checkAccess(true))
        {
            restoreCheckState(savedInstanceState);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (passed)
        {
            onChecksPaused();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (passed)
        {
            onStopChecks();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (initialized)
        {
            releaseChecks();
        }
        passed = false;
        initialized = false;
        savedState = null;
    }

    public void onFirstCheckPassed(Bundle savedInstanceState)
    {

    }

    public void onStartChecks()
    {

    }

    public void onResumeChecks()
    {

    }

    public void onChecksPassed()
    {

    }

    public void onRestartChecks()
    {

    }

    public void onChecksPaused()
    {

    }

    public void onStopChecks()
    {

    }

    public void releaseChecks()
    {

    }

    public void restoreCheckState(Bundle savedInstanceState)
    {

    }

    public void saveCheckState(Bundle outState)
    {

    }

}
