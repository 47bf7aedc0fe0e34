/*
 * Activity base that routes system service lookups, lifecycle events and activity launches through
 * the shared DlpActivityGuard. Each launch overload hands its intent, or intent array, to the
 * guard and starts only what the guard returns; a null result cancels the launch without error.
 * Null intents and null or empty arrays bypass the guard and reach the platform unchanged. The
 * guard's lifecycle hooks run after the matching superclass call.
 */
package com.zalrenex.maas360.android.dlpsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import dlp.restrict.DlpActivityGuard;

public class MaaS360SecureActivity extends Activity {
    @Override // android.app.Activity
    public Object getSystemService(String name) {
        // The guard receives the platform's service for the name and may return its own
        // replacement. When it returns null, super.getSystemService is looked up a second time, so
        // the caller gets the unmodified platform service.
        Object service = DlpActivityGuard.getInstance().getSystemService(super.getSystemService(name), this, name);
        if (service == null) {
            return super.getSystemService(name);
        }
        return service;
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DlpActivityGuard.getInstance().onCreate(this);
    }

    @Override // android.app.Activity
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The guard sees each new intent delivered to this existing instance, after the superclass
        // has handled it.
        DlpActivityGuard.getInstance().onNewIntent(intent, this);
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        DlpActivityGuard.getInstance().onResume(this);
    }

    @Override // android.app.Activity
    public void startActivities(Intent[] intents) {
        // A null or empty array skips the guard and goes straight to the platform. Otherwise the
        // filtered array replaces the original, and the return keeps the unfiltered call below
        // from running when the guard blocks the launch by returning null.
        if (intents != null && intents.length != 0) {
            Intent[] filterIntents = DlpActivityGuard.getInstance().filterIntents(this, intents);
            if (filterIntents != null) {
                super.startActivities(filterIntents);
            }
            return;
        }
        super.startActivities(intents);
    }

    @Override // android.app.Activity
    public void startActivity(Intent intent) {
        // A null intent is passed through untouched, leaving the platform's own handling of null
        // in place; the guard is only asked about real intents.
        if (intent == null) {
            super.startActivity(intent);
            return;
        }
        // If the guard returns null, the launch is dropped silently, with no exception and no
        // signal to the caller.
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            super.startActivity(filteredIntent);
        }
    }

    @Override // android.app.Activity
    public void startActivityForResult(Intent intent, int requestCode) {
        if (intent == null) {
            super.startActivityForResult(intent, requestCode);
            return;
        }
        // For a blocked launch, no result will ever arrive for requestCode, since nothing is
        // started.
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            super.startActivityForResult(filteredIntent, requestCode);
        }
    }

    @Override // android.app.Activity
    public void startActivityFromChild(Activity childActivity, Intent intent, int requestCode) {
        if (intent == null) {
            super.startActivityFromChild(childActivity, intent, requestCode);
            return;
        }
        // Filtering uses this activity rather than the child, so launches made on behalf of child
        // activities follow the same guard rules.
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            super.startActivityFromChild(childActivity, filteredIntent, requestCode);
        }
    }

    @Override // android.app.Activity
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        if (intent == null) {
            super.startActivityFromFragment(fragment, intent, requestCode);
            return;
        }
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            super.startActivityFromFragment(fragment, filteredIntent, requestCode);
        }
    }

    @Override // android.app.Activity
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        if (intent == null) {
            return super.startActivityIfNeeded(intent, requestCode);
        }
        // Returns false when the guard blocks the intent. That is the same value the platform uses
        // when no new activity was needed, so callers cannot tell the two cases apart.
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            return super.startActivityIfNeeded(filteredIntent, requestCode);
        }
        return false;
    }

    /**
     * The Bundle overloads follow the same null pass-through and filtering rules as the ones
     * above, passing the options bundle along unchanged.
     */
    @Override
    @TargetApi(16)
    public void startActivity(Intent intent, Bundle options) {
        if (intent == null) {
            super.startActivity(intent, options);
            return;
        }
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            super.startActivity(filteredIntent, options);
        }
    }

    @Override
    @TargetApi(16)
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (intent == null) {
            super.startActivityForResult(intent, requestCode, options);
            return;
        }
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            super.startActivityForResult(filteredIntent, requestCode, options);
        }
    }

    @Override
    @TargetApi(16)
    public void startActivityFromChild(Activity childActivity, Intent intent, int requestCode, Bundle options) {
        if (intent == null) {
            super.startActivityFromChild(childActivity, intent, requestCode, options);
            return;
        }
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            super.startActivityFromChild(childActivity, filteredIntent, requestCode, options);
        }
    }

    @Override
    @TargetApi(16)
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        if (intent == null) {
            super.startActivityFromFragment(fragment, intent, requestCode, options);
            return;
        }
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            super.startActivityFromFragment(fragment, filteredIntent, requestCode, options);
        }
    }

    @Override
    @TargetApi(16)
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        if (intent == null) {
            return super.startActivityIfNeeded(intent, requestCode, options);
        }
        Intent filteredIntent = DlpActivityGuard.getInstance().filterIntent(this, intent);
        if (filteredIntent != null) {
            return super.startActivityIfNeeded(filteredIntent, requestCode, options);
        }
        return false;
    }

    @Override
    @TargetApi(16)
    public void startActivities(Intent[] intents, Bundle options) {
        if (intents != null && intents.length != 0) {
            Intent[] filterIntents = DlpActivityGuard.getInstance().filterIntents(this, intents);
            if (filterIntents != null) {
                super.startActivities(filterIntents, options);
            }
            return;
        }
        super.startActivities(intents, options);
    }
}
