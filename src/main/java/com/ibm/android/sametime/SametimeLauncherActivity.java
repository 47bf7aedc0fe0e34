/*
 * Entry activity that chooses between a provisioning flow and the normal login sequence. onCreate
 * first classifies the launching intent. It marks provisionIntent for a VIEW with data that is
 * either browsable or uses the "sametime" scheme, and records history launches. Then it proceeds
 * in one of two ways: when AppCrypto is or becomes ACTIVE it goes straight on to launchNext;
 * otherwise it grants MDM access and waits for MdmAccessListener's "EnableAccess" event, which
 * upgrades storage and relaunches. launchNext starts LaunchSequenceActivity or
 * ManageCommunityPreference for provisioning and polls briefly for a session. getSequenceItems
 * supplies the ordered items the base launcher runs.
 */
package com.ibm.android.sametime;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;

import com.ibm.android.sametime.ui.ManageCommunityPreference;
import com.pelrara.android.common.launch.LaunchSequenceActivity;
import com.pelrara.android.common.launch.LaunchSequenceItem;
import com.pelrara.android.common.launch.LauncherActivity;

import app.crypto.AppCrypto;
import app.device.AppUtils;
import app.launch.LaunchCallback;
import app.log.AppLogger;
import app.mdm.MdmController;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SametimeLauncherActivity extends LauncherActivity {

    /**
     * Static hop used by the inner listeners to re-enter launchNext on this activity.
     */
    public static void relaunch(SametimeLauncherActivity activity) {
        activity.launchNext();
    }
    
    public boolean provisionIntent;  // true if launched from a browsable or sametime: link
    public boolean launchedFromHistory;
    /**
     * Refreshed from preferences in launchNext and getSequenceItems and passed to
     * ManageCommunityPreference as an extra.
     */
    public boolean freshInstall;
    /**
     * Set before super.onCreate; when true it skips provisioning, the became-active call and the
     * session wait in launchNext.
     */
    public boolean restarting;

    public MdmAccessListener mdmListener;
    public MdmController appManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.fine("savedInstanceState = %s", savedInstanceState);

        restarting = needsLaunch();
        
        Intent intent = getIntent();
        Uri data = null;
        if (intent != null) {
            String action = intent.getAction();
            Set<String> categories = intent.getCategories();
            data = intent.getData();
            int flags = intent.getFlags();
            AppLogger.fine("intent action = %s\n\tcategories = %s\n\tdata = %s\n\tflags = %s", action, categories, data, flags);
            // Example: a VIEW intent with data whose scheme is "SameTime" counts as provisioning
            // even without the browsable category, because the scheme match ignores case.
            if ((data != null) && Intent.ACTION_VIEW.equals(action)) {
                if ((categories != null) && categories.contains(Intent.CATEGORY_BROWSABLE)) {
                    provisionIntent = true;
                } else {
                    String scheme = data.getScheme();
                    if ((scheme != null) && scheme.equalsIgnoreCase("sametime")) {
                        provisionIntent = true;
                    }
                }
            }
            // Bit test on the launch flags; a launch from the recents list never triggers
            // provisioning.
            if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
            	launchedFromHistory = true;
            }
        }

        super.onCreate(savedInstanceState);

        appManager = SametimeApplication.getBackgroundManager();
        // isTestMode is checked first, so appManager, which is null in test mode, is never
        // dereferenced there. An intent with data also bypasses the MDM wait.
        if (SametimeApplication.isTestMode() || !appManager.isEncryptionAvailable() || (data != null)) {
            final AppCrypto appCrypto = AppCrypto.getInstance();
            // Either launch now, or relaunch once on the first ACTIVE transition and then drop the
            // listener.
            if (appCrypto.isActive()) {
                launchNext();
            } else {
                // Wait for the application to initialize services
                appCrypto.addStateListener(new AppCrypto.StateListener() {
                    @Override
                    public void onStateChanged(AppCrypto.State newState, AppCrypto.State oldState) {
                        if (newState == AppCrypto.State.ACTIVE) {
                            relaunch(SametimeLauncherActivity.this);
                            AppCrypto.getInstance().removeStateListener(this);
                        }
                    }
                });
            }
        }
        else {
            // MDM path: access is granted and the listener waits for the "EnableAccess" operation
            // before anything launches.
            appManager.grantAccess(true);
            mdmListener = new MdmAccessListener();
            appManager.addMdmListener(mdmListener);
        }
    }
    
    public final void launchNext() {
        AppLogger.traceEntry();

        // Runs only after AppCrypto is active, when preferences are expected to exist.
        freshInstall = SametimePreferences.getInstance().isFirstInstall();

        // Provisioning happens only on a non-restart launch from a provisioning link that did not
        // come from history.
        if (!restarting && provisionIntent && !launchedFromHistory) {
            // invoke any launch actions
            if (freshInstall){
        		AppLogger.fine("SametimeLauncherActivity is re-starting LaunchSequenceActivity with new parameters.");
                List<LaunchSequenceItem> items = getSequenceItems();
                if (!items.isEmpty()) {
                    startActivity(new Intent(this, com.pelrara.android.common.launch.LaunchSequenceActivity.class)
                        .putParcelableArrayListExtra("com.pelrara.android.common.launch.launchSequence.sequenceItems", new ArrayList<LaunchSequenceItem>(items))
                        .putExtra("com.pelrara.android.common.launch.launchSequence.rapidLaunch", isRapidLaunch())
                    );
                }
        	}
        	else {
        		AppLogger.fine("SametimeLauncherActivity is starting standalone ManageCommunityPreference.");
        		startActivity(new Intent(this, ManageCommunityPreference.class)
        		    .setAction(Intent.ACTION_VIEW)
        		    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        		    .addCategory(Intent.CATEGORY_BROWSABLE)
        		    .setData(getIntent().getData())
        		    .putExtra("com.ibm.android.sametime.ui.ManageCommunityPreference.freshInstall", freshInstall)
        		    .putExtra("com.ibm.android.sametime.ui.ManageCommunityPreference.intentStamp", System.currentTimeMillis())
                );
        	}
            // finish() does not return, so the checks below still run with provisionIntent set.
            // appManager is null in test mode.
            if (appManager != null)
                appManager.removeMdmListener(mdmListener);
            // Dropping the listener before finish() stops this activity from receiving further MDM
            // operations.
            mdmListener = null;
            finish();
        }
        // A plain launch that is neither provisioning nor a restart counts as returning from the
        // background.
        if (!provisionIntent && !restarting) {
        	AppLogger.fine("Sametime is back from background");
        	AppUtils.onBecameActive();
		}
        // Polls up to 3 times at 800 ms, about 2.4 s in total, for a session to appear. If none
        // appears, the login service's auto-restart is turned off, so a later null-intent start
        // creates no session.
        if (!restarting && (SametimeSession.getCurrent() == null)) {
            // Give a restarting session a short time to appear
            AppLogger.fine("ST is restarting, waiting ...");
            for (int i = 0; i < 3; i++) {
                SystemClock.sleep(800);
                if (SametimeSession.getCurrent() != null) {
                    break;
                }
            }
            AppLogger.fine("done waiting");
            if (SametimeSession.getCurrent() == null) {
                AppLogger.fine("SametimeLauncherActivity.onCreate() Restarting is still not finished. Discard it.");
                SametimeLoginService.setAutoRestart(false);
            }
            return;
        } 
    }

    @Override
    public List<LaunchSequenceItem> getSequenceItems() {
        AppLogger.fine("mIsProvisionIntent = %b, mIsLaunchedFromHistory = %b", provisionIntent, launchedFromHistory);

        List<LaunchSequenceItem> result = new ArrayList<LaunchSequenceItem>();
    	if (provisionIntent && !launchedFromHistory) {
    	    // Read here too: on a cold start this runs (in super.onCreate) before launchNext sets it.
    	    // The preferences exist only once the encryption module is active.
    	    SametimePreferences prefs = SametimePreferences.getInstance();
    	    freshInstall = prefs != null ? prefs.isFirstInstall() : freshInstall;
    	    result.add(new LaunchSequenceItem(
    	            new Intent(this, ManageCommunityPreference.class)
    	            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    	            .addCategory(Intent.CATEGORY_BROWSABLE)
    	            .setData(getIntent().getData())
    	            .putExtra("com.ibm.android.sametime.ui.ManageCommunityPreference.freshInstall", freshInstall)
    	            .putExtra("com.ibm.android.sametime.ui.ManageCommunityPreference.intentStamp", System.currentTimeMillis()),
    	            false, true, false
    	    ));
    	}
    	result.add(new LaunchSequenceItem(new Intent(this, Login.class).addFlags(getIntent().getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        return result;
    }

    /**
     * Only the "EnableAccess" operation has an effect; every callback returns null and
     * setLaunchEnabled ignores its arguments.
     */
    public class MdmAccessListener implements LaunchCallback {

        public MdmAccessListener() {
        }

        @Override
        public void setLaunchEnabled(Context resolveContext, boolean enabled) {
        }

        @Override
        public Pair<LaunchSequenceItem[], Boolean> onOperation(Context resolveContext, String id, Bundle stage, Bundle result) {
            if ("EnableAccess".equals(id)) {
            	final AppCrypto appCrypto = AppCrypto.getInstance();
                AppLogger.fine("MDM Grant access event received in sametime application, init AppCrypto");
                // Storage is upgraded only when AppCrypto is not ready. The relaunch then happens
                // at once if it is active, or on the first ACTIVE transition otherwise.
                if (!appCrypto.isReady(resolveContext)) {
                	appCrypto.upgradeStorage(resolveContext);
                }
                if (appCrypto.isActive()) {
                    relaunch(SametimeLauncherActivity.this);
                } else {
                    appCrypto.addStateListener(new AppCrypto.StateListener() {
                        @Override
                        public void onStateChanged(AppCrypto.State newState, AppCrypto.State oldState) {
                            if (newState == AppCrypto.State.ACTIVE) {
                                relaunch(SametimeLauncherActivity.this);
                                AppCrypto.getInstance().removeStateListener(this);
                            }
                        }
                    });
                	AppLogger.fine(" Not Intializing since we don't have the key");
                }
            }
            return null;
        }

		@Override
		public Pair<LaunchSequenceItem[], Boolean> onConfig(
				Context resolveContext, Bundle result) {
			return null;
		}
    }
}
