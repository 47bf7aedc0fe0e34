/*
 * Applies the same guard routing as the plain Activity wrapper to an AppCompatActivity, so screens
 * built on the support library get the same treatment. Lifecycle hooks call the base class first
 * and then inform the DlpActivityGuard singleton with this activity. Every launch method sends its
 * non-null intent, or non-empty intent array, through the guard's filter and starts only the
 * returned result. A null result silently cancels the launch. System services come from the guard
 * when it returns one and from the framework otherwise.
 */
package com.zalrenex.maas360sdk.external;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;

import androidx.appcompat.app.AppCompatActivity;

import dlp.restrict.DlpActivityGuard;

/**
 * There is no TargetApi annotation here; the overridden hooks are reached only when the running
 * framework and AppCompatActivity call them.
 */
public class MaaS360SSOAppCompatActivity extends AppCompatActivity {
    
        @Override
        public Object getSystemService(String name) {
            // The framework's service object and its name go to the guard first; when the guard
            // returns null, the service is looked up from the framework a second time.
            Object obj = DlpActivityGuard.getInstance().getSystemService(super.getSystemService(name), this, name);
            return (obj == null) ? super.getSystemService(name) : obj;
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            super.onActionModeStarted(mode);
            // The menu is handed over only after AppCompatActivity has processed the new action
            // mode.
            DlpActivityGuard.getInstance().onActionModeStarted(mode.getMenu(), this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The guard is informed only after super.onCreate has finished, so the AppCompat setup
            // is complete before the guard acts on this activity.
            DlpActivityGuard.getInstance().onCreate(this);
        }

        @Override
        public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
            super.onMultiWindowModeChanged(isInMultiWindowMode);
            // This is a static guard call that receives only the new mode flag and no activity
            // reference.
            DlpActivityGuard.onMultiWindowModeChanged(isInMultiWindowMode);
        }

        @Override
        public void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // Incoming intents are reported to the guard after delivery but are not filtered; only
            // outgoing launches are.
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
            // Null or empty arrays go straight to the base class, so its handling of that input is
            // kept unchanged.
            if (intents == null || intents.length == 0) {
                super.startActivities(intents);
            } else {
                // One guard call filters the whole batch; a null reply means none of the intents
                // are started.
                Intent[] filteredIntents = DlpActivityGuard.getInstance().filterIntents(this, intents);
                if (filteredIntents != null) {
                    super.startActivities(filteredIntents);
                }
            }
        }

        @Override
        public void startActivity(Intent intent) {
            // A null intent skips the guard, so the framework treats the null as it normally
            // would.
            if (intent == null) {
                super.startActivity(intent);
                return;
            }

            // The filtered intent replaces the parameter before launch; if the guard returns null,
            // for example for an intent it does not allow, the method returns with no activity
            // started and no error.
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

            // The request code is forwarded unchanged, so a filtered-out launch leaves the caller
            // waiting on a result that this launch will not produce.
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

            // The child activity is forwarded as given; only the intent passes through the guard.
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

            // The fragment is forwarded as given; only the intent passes through the guard.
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
                // A blocked intent gives false, indistinguishable to callers from the framework
                // deciding no new activity was needed.
                return false;
            }
        }

        @Override
        public void startActivity(Intent intent, Bundle options) {
            if (intent == null) {
                super.startActivity(intent, options);
                return;
            }

            // The options bundle is passed on untouched; filtering applies to the intent alone.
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

            // The filtered intent and the unchanged options reach the base class only when the
            // guard returns a non-null intent.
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

            // Same rule as the three-argument overload, with the options forwarded unchanged.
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

            // Same rule as the three-argument overload, with the options forwarded unchanged.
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
                return super.startActivityIfNeeded(intent, requestCode, options);
            }
            // Reached only when the guard dropped the intent.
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
                // The batch is filtered as a whole, and a null reply skips it; the options bundle
                // is forwarded unchanged.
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
