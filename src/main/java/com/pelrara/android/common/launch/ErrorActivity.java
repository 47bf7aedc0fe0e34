package com.pelrara.android.common.launch;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrara.android.common.Condition;

import app.log.AppLogger;

/**
 * Abstract implementation of an Activity to be returned by {@link ActivityCheck#getErrorActivity()}. This
 * activity finishes with {@code RESULT_OK} once its check passes, and allows "back" only when the
 * "com.pelrara.android.common.launch.errorActivity.allowBack" extra of its incoming intent is true.
 */
public abstract class ErrorActivity extends AppCompatActivity
{

    public boolean allowBack;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        allowBack = getIntent().getBooleanExtra("com.pelrara.android.common.launch.errorActivity.allowBack", false);
    }

    /**
     * Return the {@link ActivityCheck} used to determine whether the error condition has been
     * resolved.
     */
    public abstract ActivityCheck getActivityCheck();

    @Override
    public void onStart()
    {
        super.onStart();

        Condition check = getActivityCheck();
        if (check == null || check.isSatisfied(this))
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        if (allowBack)
        {
            try
            {
                super.onBackPressed();
            }
            catch (IllegalStateException e)
            {
                AppLogger.logException(e);
                finish();
            }
        }
        else
        {
            // instead of going back, go to the home screen
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            startActivity(intent);
        }
    }

}
