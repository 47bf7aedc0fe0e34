package com.pelrara.android.common.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.pelrara.android.common.Condition;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Activity responsible for actually launching a sequence of activities, as defined by a list of
 * instances of {@link LaunchSequenceItem}. The {@link Intent} used to start this activity also
 * defines the kind of launch that will be executed, with two kinds of launch supported:
 * <ul>
 * <li>rapid: this launch starts all activities defined in the launch sequence at once</li>
 * <li>slow: this launch will start activities "one at a time", each after the completion of the
 * previous</li>
 * </ul>
 * To indicate that this launch sequence activity should perform a rapid launch, the
 * intent's extras will need to have the
 * "com.pelrara.android.common.launch.launchSequence.rapidLaunch" key set to a value of {@code true}.
 */
public final class LaunchSequenceActivity extends Activity
{

    public ArrayList<LaunchSequenceItem> sequenceItems;
    public int currentIndex;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if (savedInstanceState != null)
        {
            sequenceItems =
                    savedInstanceState.getParcelableArrayList("com.pelrara.android.common.launch.launchSequence.sequenceItems");
            currentIndex = savedInstanceState.getInt("com.pelrara.android.common.launch.launchSequence.index", 0);
        }
        else
        {
            sequenceItems =
                    intent.getParcelableArrayListExtra("com.pelrara.android.common.launch.launchSequence.sequenceItems");

            if (sequenceItems == null || sequenceItems.isEmpty())
            {
                finish();
            }
            else if (intent.getBooleanExtra("com.pelrara.android.common.launch.launchSequence.rapidLaunch", false))
            {
                launchAllRapid();
            }
            else
            {
                launchFromIndex(currentIndex, null);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putParcelableArrayList("com.pelrara.android.common.launch.launchSequence.sequenceItems",
                sequenceItems);
        outState.putInt("com.pelrara.android.common.launch.launchSequence.index", currentIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != currentIndex)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if (sequenceItems.get(currentIndex).handler.onActivityResult(requestCode, resultCode, data))
        {
            finish();
        }
        else
        {
            // result code 2 also skips the following item
            if (resultCode == 2)
            {
                ++currentIndex;
            }

            launchFromIndex(++currentIndex, data);
        }
    }

    public final void launchFromIndex(int startIndex, Intent intent)
    {
        if (startIndex < 0 || sequenceItems.size() <= startIndex)
        {
            finish();
            return;
        }

        for (currentIndex = startIndex; currentIndex < sequenceItems.size(); ++currentIndex)
        {
            boolean doLaunch = true;

            LaunchSequenceItem item = sequenceItems.get(currentIndex);
            if (item.conditions != null && item.conditions.size() > 0)
            {
                for (Condition cc : item.conditions)
                {
                    // stop the whole sequence if the handler asks for it; otherwise the item
                    // is launched only if every one of its conditions passes
                    boolean condResult = cc.isSatisfied(this);
                    if (item.handler.blocksLaunch(cc, condResult))
                    {
                        finish();

                        String message = cc.getMessage(this);
                        if (message != null && message.length() > 0)
                        {
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            AppLogger.fine(message);
                        }
                        return;
                    }
                    doLaunch &= condResult;
                }
            }

            if (doLaunch)
            {
                item.intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                if (intent != null)
                {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null)
                    {
                        item.intent.putExtras(bundle);
                    }
                }

                startActivityForResult(item.intent, currentIndex);
                item.handler.onLaunched(item.intent, currentIndex);
                return;
            }
        }

        finish();
    }

    public final void launchAllRapid()
    {
        Iterator<LaunchSequenceItem> iter = sequenceItems.iterator();
        while (iter.hasNext())
        {
            LaunchSequenceItem item = iter.next();
            boolean doLaunch = true;
            if (item.conditions != null && item.conditions.size() > 0)
            {
                for (Condition cc : item.conditions)
                {
                    // stop the whole sequence if the handler asks for it; otherwise the item
                    // is launched only if every one of its conditions passes
                    boolean condResult = cc.isSatisfied(this);
                    if (item.handler.blocksLaunch(cc, condResult))
                    {
                        finish();
                        return;
                    }
                    doLaunch &= condResult;
                }
            }
            if (doLaunch)
            {
                item.intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(item.intent);
                item.handler.prepareIntent(item.intent);
            }
        }
        finish();
    }

}
