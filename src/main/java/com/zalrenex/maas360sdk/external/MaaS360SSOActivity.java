/*
 * Routes an Activity's lifecycle hooks and all twelve activity-launch methods through the
 * DlpActivityGuard singleton. Each lifecycle override lets the framework run first, then hands the
 * guard this activity and, for action modes, the mode's menu. Each launch override passes a
 * non-null intent, or a non-empty intent array, through the guard's filter and starts only what
 * comes back. A null result drops that launch without any error reaching the caller.
 * getSystemService lets the guard supply its own service object, falling back to the framework's
 * one when the guard returns null.
 */
package com.zalrenex.maas360sdk.external;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;

import dlp.restrict.DlpActivityGuard;

/**
 * The annotation only tells lint to treat the class as built for Jelly Bean and adds no runtime
 * check, so overrides of hooks from later API levels are reached only on framework versions that
 * call them.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MaaS360SSOActivity extends Activity {
    
    @Override
    public Object getSystemService(String name) {
        // The framework's service is fetched first and given to the guard with the service name,
        // so the guard can wrap or replace it; a null reply triggers a second framework lookup on
        // the next line.
        Object obj = DlpActivityGuard.getInstance().getSystemService(super.getSystemService(name), this, name);
        return (obj == null) ? super.getSystemService(name) : obj;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // The guard gets the mode's menu, not the mode, and only after the base class has handled
        // the start.
        DlpActivityGuard.getInstance().onActionModeStarted(mode.getMenu(), this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard is told about this activity only after super.onCreate, so the base activity is
        // fully set up before the guard sees it.
        DlpActivityGuard.getInstance().onCreate(this);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Unlike the other hooks this calls a static guard method with only the flag, so the guard
        // is not told which activity changed mode.
        DlpActivityGuard.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The delivered intent is reported to the guard after the framework has handled it; it is
        // not filtered, unlike the intents this activity launches.
        DlpActivityGuard.getInstance().onNewIntent(intent, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DlpActivityGuard.getInstance().onResume(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        DlpActivityGuard.getInstance().onUserInteraction(this);
    }

    @Override
    public void startActivities(Intent[] intents) {
        // A null or empty array skips the guard entirely, so the framework's own response to such
        // input is kept.
        if (intents == null || intents.length == 0) {
            super.startActivities(intents);
        } else {
            // The guard may return a changed array; null means nothing in the batch is started.
            Intent[] filteredIntents = DlpActivityGuard.getInstance().filterIntents(this, intents);
            if (filteredIntents != null) {
                super.startActivities(filteredIntents);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // A null intent bypasses the guard so the framework handles it exactly as it would without
        // this override.
        if (intent == null) {
            super.startActivity(intent);
            return;
        }

        // The caller's reference is replaced by the guard's result, so the framework starts the
        // filtered intent rather than the original; if the guard returns null, the method returns
        // with nothing launched.
        intent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (intent != null) {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intent == null) {
            super.startActivityForResult(intent, requestCode);
            return;
        }

        // Same filtering as startActivity; the request code is passed unchanged, so a blocked
        // launch leaves that request code unanswered.
        intent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (intent != null) {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        if (intent == null) {
            super.startActivityFromChild(child, intent, requestCode);
            return;
        }

        // The child activity is passed through untouched; only the intent goes through the guard.
        intent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (intent != null) {
            super.startActivityFromChild(child, intent, requestCode);
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (intent == null) {
            super.startActivityFromFragment(fragment, intent, requestCode);
            return;
        }

        // The fragment is passed through untouched; only the intent goes through the guard.
        intent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (intent != null) {
            super.startActivityFromFragment(fragment, intent, requestCode);
        }
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        if (intent == null) {
            return super.startActivityIfNeeded(intent, requestCode);
        }

        intent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (intent != null) {
            return super.startActivityIfNeeded(intent, requestCode);
        } else {
            // A blocked intent yields false, the same value the framework returns when it started
            // nothing, so callers cannot tell a blocked launch from one that was not needed.
            return false;
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (intent == null) {
            super.startActivity(intent, options);
            return;
        }

        // The options bundle is passed on unchanged; only the intent is filtered.
        intent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (intent != null) {
            super.startActivity(intent, options);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (intent == null) {
            super.startActivityForResult(intent, requestCode, options);
            return;
        }

        intent = DlpActivityGuard.getInstance().filterIntent(this, intent);

        if (intent != null) {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
        if (intent == null) {
            super.startActivityFromChild(child, intent, requestCode, options);
            return;
        }

        // Same pattern as the three-argument form, with the options bundle forwarded as given.
        intent = DlpActivityGuard.getInstance().filterIntent(this, intent);

        if (intent != null) {
            super.startActivityFromChild(child, intent, requestCode, options);
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        if (intent == null) {
            super.startActivityFromFragment(fragment, intent, requestCode, options);
            return;
        }

        intent = DlpActivityGuard.getInstance().filterIntent(this, intent);

        if (intent != null) {
            super.startActivityFromFragment(fragment, intent, requestCode, options);
        }
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        if (intent == null) {
            return super.startActivityIfNeeded(intent, requestCode, options);
        }

        intent = DlpActivityGuard.getInstance().filterIntent(this, intent);

        if (intent != null) {
            // As in the overload without options, false is returned both when the guard drops the
            // intent and when the framework starts nothing.
            return super.startActivityIfNeeded(intent, requestCode, options);
        }
        return false;
    }

    @Override
    public void startActivities(
        Intent[] intents,
        Bundle options){
        if (intents == null || intents.length == 0) {
            super.startActivities(
                intents,
                options);
        } else {
            // The whole array is filtered in one guard call rather than intent by intent; a null
            // reply skips the batch and options are forwarded unchanged.
            Intent[] filteredIntents = DlpActivityGuard.getInstance()
                .filterIntents(this, intents);
            if (filteredIntents != null) {
                super.startActivities(
                    filteredIntents,
                    options);
            }
        }

    }

}
