package com.pelrara.android.common.launch;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity class defining how to set up a launch sequence for an application. When it is the
 * only activity in its task, it starts a {@link LaunchSequenceActivity} with the
 * {@link LaunchSequenceItem} instances returned from {@link #getSequenceItems()}, and then
 * finishes. Subclasses provide the items and may choose a rapid launch.
 */
public abstract class LauncherActivity extends Activity
{

    /**
     * Return a list of {@link LaunchSequenceItem} instances defining which activities should
     * be launched, in which order, and with which restrictions. This list may be either
     * empty or {@code null}.
     */
    public List<LaunchSequenceItem> getSequenceItems()
    {
        return new ArrayList<LaunchSequenceItem>();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (needsLaunch())
        {
            List<LaunchSequenceItem> items = getSequenceItems();
            if (items != null && items.size() > 0)
            {
                startActivity(new Intent(this, LaunchSequenceActivity.class)
                        .addFlags(getIntent().getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putParcelableArrayListExtra("com.pelrara.android.common.launch.launchSequence.sequenceItems",
                                                     new ArrayList<LaunchSequenceItem>(items))
                        .putExtra("com.pelrara.android.common.launch.launchSequence.rapidLaunch",
                                isRapidLaunch()));

            }
        }
        finish();
    }

    public boolean needsLaunch()
    {
        ActivityManager mgr = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);

        ActivityManager.RunningTaskInfo taskInfo = mgr.getRunningTasks(1).get(0);
        boolean launch = 2 > taskInfo.numActivities;

        AppLogger.fine("needsLaunch %d activites, needsLaunch=%b", taskInfo.numActivities, launch);

        return launch;
    }

    public boolean isRapidLaunch()
    {
        return false;
    }

}
