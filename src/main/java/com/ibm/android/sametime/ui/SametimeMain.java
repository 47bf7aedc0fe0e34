/*
 * Abstract base activity for the main chat screen; concrete subclasses supply the layout, tab
 * selection and fragment swapping through the abstract hooks. A static field holds the live
 * instance. onCreate registers the activity with the session's preferences, chat manager,
 * conversations and audio/video call manager, and clearListeners removes those registrations
 * again. Most listener callbacks are turned into numbered messages on eventHandler, and
 * handleMessage switches on those codes. An incoming call goes from onIncomingCall to message 20,
 * then to showIncomingCallDialog, then to answer or decline. When a runtime permission is missing,
 * SametimePermissionManagementActivity is started, and onActivityResult resumes the flow by
 * request code, with callId, videoMode and callType carrying the call across that round trip.
 */
package com.ibm.android.sametime.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.util.SametimePermissionManagementActivity;
import com.ibm.android.sametime.util.ScreenMonitor;
import com.pelrara.android.common.mdm.MDM;

import app.audiochat.ui.AudioChatDialPadFragment;
import app.audiochat.ui.BaseFragment;
import app.audiochat.ui.ChatListCallbacks;
import app.audiochat.ui.ChatListFragment2;
import app.audiochat.ui.ChatViewFragment;
import app.audiochat.ui.ContactPagerFragment;
import app.audiochat.ui.ContactViewFragment;
import app.audiochat.ui.PagerFragment;
import app.audiochat.ui.VideoChatFragment;
import app.chat.AvCallManager;
import app.chat.MediaEventListener;
import app.common.PermissionPrompts;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.device.BitmapUtils;
import app.device.HtmlUtils;
import app.device.MessageListener;
import app.device.PushNotifier;
import app.device.TranscriptManager;
import app.device.UiHandler;
import app.listeners.BuddyListManager;
import app.listeners.GroupListener;
import app.listeners.Group;
import app.listeners.Person;
import app.log.AppLogger;
import app.login.AccountHelper;
import app.mdm.MdmController;
import app.session.ProxyListener;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import java.util.List;
import java.util.Set;

/**
 * Base class for the main activity.
 */
public abstract class SametimeMain extends AbstractActivity implements MessageListener, MediaEventListener, MediaEventListener.StateCallback, ProxyListener, GroupListener.PersonListener, SharedPreferences.OnSharedPreferenceChangeListener, VideoChatFragment.VideoChatContainer {
    /**
     * Set by showIncomingCallDialog and cleared by dismissVisibleDialog or by the dialog's own
     * click listener. While it is non-null, onIncomingCall does not open a second dialog and sends
     * action 1590 for the new call instead.
     */
    public static volatile AlertDialog visibleDialog;

    /**
     * Assigned in onCreate only when a session exists. Many methods (refreshStatusIcon,
     * refreshUserView, onPostResume, onIncomingCall) dereference it without a check, so they rely
     * on onCreate having taken the session branch.
     */
    public SametimePreferences prefs;

    /**
     * Static reference to the live main activity. It is set in onCreate and again in every
     * completed onResume, and cleared in onDestroy only when it still points at the destroyed
     * instance.
     */
    public static SametimeMain current;

    /**
     * The header views are not assigned in this class. refreshUserView uses avatarView and
     * nameView, and updateStatusIcon uses statusIconView, all without null checks, so a subclass
     * must set them before those run. Only subtitleView may stay null.
     */
    public TextView nameView;
    public TextView subtitleView;
    public ImageView avatarView;
    public ImageView statusIconView;
    /**
     * Used unchecked by setActionBarVisible, so it must be assigned before that method is called.
     */
    public ActionBar actionBar;

    /** saved args for audio chat if one is in progress */
    public Bundle audioArgs;
    /** permission prompt state: 1 until the AV permissions have been handled, then 2 */
    public int avPromptState;
    /** result code of the last call action */
    public int pendingResult;
    /** call id from the push intent */
    public String callId;
    /** if call was a video call */
    public boolean videoMode;
    /** call action: 1585 answers, 1580 declines */
    public int callType;
    /** user info for outgoing call */
    public String userInfo;
    /** whether we've completed onResume */
    public boolean resumeCompleted;

    /**
     * eventHandler is an inherited field, and it is created here so it exists before onCreate. The
     * activity is passed as the handler's listener, and the message codes sent through it
     * throughout this class are the ones handleMessage switches on.
     */
    public SametimeMain() {
        super();
        eventHandler = new UiHandler(this);
    }

    /**
     * Cancel the visible incoming call dialog, if any.
     */
    public static void dismissVisibleDialog() {
        // Reads the volatile field once, so the null check, isShowing and cancel all act on the
        // same dialog even if the field is replaced meanwhile. A dialog that exists but is no
        // longer showing is left in the field.
        AlertDialog vDial = visibleDialog;
        if (vDial != null && vDial.isShowing()) {
            vDial.cancel();
            visibleDialog = null;
        }
    }

    /**
     * Access singleton instance
     * @return current SametimeMain, may be null
     */
    public static SametimeMain getInstance() {
        return current;
    }

    /**
     * Return the class to use to get a SametimeMain instance
     * @return PanedSametimeMain for large screen, ChatDrawerMain for small
     */
    public static Class getMainClass() {
        // A live instance wins, so callers reopen the same subclass already in use; only without
        // one does the device type decide between the paned and drawer layouts.
        SametimeMain main = getInstance();
        if (main != null) {
            return main.getClass();
        }
        return SametimeApplication.isTablet() ? PanedSametimeMain.class : ChatDrawerMain.class;
    }

    /**
     * return the class to use to get a SametimeMain instance
     * @param context
     * @return PanedSametimeMain for large screen, ChatDrawerMain for small
     */
    public static Class getActivityClassFor(Context context) {
        // With a context, the layout test on that context decides and any live instance is
        // ignored; with a null context this falls back to getMainClass.
        return context != null ? app.common.AppUtils.isTabletLayout(context) ? PanedSametimeMain.class : ChatDrawerMain.class : getMainClass();
    }

    /** clear saved instance if it matches specified object */
    public static void clearInstance(SametimeMain inst) {
        // Compares references, so an older activity being destroyed after a newer one has
        // registered does not clear the newer registration.
        if (current == inst) {
            AppLogger.fine("instance %s removed", inst);
            current = null;
        }
    }

    /** record this object as the singleton */
    public static void setInstance(SametimeMain inst) {
        AppLogger.fine("instance = %s", inst);
        current = inst;
    }

    /** get the current detail fragment, or null */
    public ChatViewFragment getCurrentDetailFragment() {
        // A ContactPagerFragment yields its embedded chat fragment, which may itself be null; a
        // ChatViewFragment is returned as is; any other fragment, or none, gives null.
        ChatViewFragment detail = null;
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof ContactPagerFragment) {
            detail = ((ContactPagerFragment) fragment).getChatFragment();
        }
        else if (fragment instanceof ChatViewFragment) {
            detail = (ChatViewFragment) fragment;
        }
        return detail;
    }

    /**
     * Subclasses return the fragment in the main content area; the detail, video and dial pad
     * lookups, back handling and message 55 all start from it.
     */
    public abstract Fragment getCurrentFragment();

    /** show the soft keyboard */
    public void showKeyboard() {
        // The request goes through this class's getSystemService override, which passes any name
        // other than the clipboard ones straight to the superclass.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard for the view that has the focus; a toggle would hide one already shown.
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.showSoftInput(focus, 0);
        }
    }

    /** HOOKS */

    /** hook for subclasses */
    public void onResumeHook() {}

    /** show the tab with this id (drawer TAB_* id or tablet tab index) */
    public abstract void selectTab(int tabId);

    /**
     * Container view whose window token is used for the keyboard.
     * @return
     */
    public abstract ViewGroup getMainLayout();

    /** Implement fragment swapping */
    public abstract void swapFragments(Fragment top, Fragment bottom);

    /**
     * create detail fragment
     * @param args
     * @return the detail fragment
     */
    public abstract BaseFragment createDetailFragment(Bundle args);

    /**
     * Show the dial pad preset with a phone number
     * @param phoneNumber
     */
    public abstract void showDialPad(String phoneNumber);

    /** called from handleMessage() */
    public abstract void handleCallPush(Bundle args);

    /** called from handleMessage() */
    public abstract void handleInvite(Bundle args);

    /**
     * Show view for user.
     */
    public void showUserFragment(Person user, Fragment parent) {
        // A null user does nothing. The person's photo is cleared before the detail fragment is
        // built and swapped in.
        if (user != null) {
            user.clearPhoto();
            showUserFragmentTab(user, parent);
        }
    }

    /**
     * Final, so the tab choice below is the same for every subclass; the person is identified to
     * the detail fragment only by id.
     */
    public final void showUserFragmentTab(Person user, Fragment parent) {
        if (user != null) {
            Bundle args = new Bundle();
            args.putString("com.ibm.android.sametime.PERSON_ID", user.getId());
            SametimeSession session = SametimeSession.getCurrent();
            // Tab 12290 is chosen when the user can be called and there is either no session or no
            // offline messaging support; otherwise 12289. For example, canCall true with offline
            // messaging supported gives 12289.
            int tabIndex = user.canCall() && (session == null || !session.getChatService().supportsOfflineMessaging())
                    ? 12290 : 12289;
            args.putInt("TABINDEX", tabIndex);
            BaseFragment fragment = createDetailFragment(args);
            swapFragments(fragment, parent);
        }
    }

    /** Show the fragment for a group. */
    public void showGroupFragment(Group group, ContactViewFragment parent) {
        // A null group does nothing; otherwise a new ContactViewFragment for the group replaces
        // the parent, with selection highlighting requested.
        if (group != null) {
            Bundle args = new Bundle();
            String groupId = group.getId();
            args.putString("com.ibm.android.sametime.GROUP_ID", groupId);
            args.putBoolean("com.ibm.android.sametime.HIGHLIGHT_SELECTION", true);
            AppLogger.fine("ARG_GROUP_ID: %s", groupId);
            swapFragments(ContactViewFragment.newInstance(args), parent);
            // onTitleSet is empty in this class, so the group name only appears where a subclass
            // overrides it.
            onTitleSet(group.getName());
        }
    }

    /** Show a chat fragment for the given wrapper. */
    public void showWrapperFragment(int wrapper, Fragment parent) {
        // Only the wrapper number is passed; the new ChatViewFragment replaces the given parent
        // through the subclass's swapFragments.
        Bundle args = new Bundle();
        args.putInt("WRAPPER", wrapper);
        swapFragments(ChatViewFragment.newInstance(args), parent);
    }

    /**
     * Get the currently logged in user or null if not logged in.
     * @return Person, or null
     */
    public final Person getCurrentUser() {
        // The session's state object is the signed-in Person; a missing session gives null, which
        // callers such as updateStatusIcon treat as presence 0.
        SametimeSession session = SametimeSession.getCurrent();
        return session != null ? session.getState() : null;
    }

    /** The current video chat fragment */
    public VideoChatFragment getVideoChatFragment() {
        // Unwraps one level of PagerFragment to its current page, then accepts that page only if
        // it is a VideoChatFragment; otherwise null.
        VideoChatFragment chat = null;
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof PagerFragment) {
            currentFragment = (Fragment) ((PagerFragment) currentFragment).getCurrentPage();
        }
        if (currentFragment instanceof VideoChatFragment) {
            chat = (VideoChatFragment) currentFragment;
        }
        return chat;
    }

    /** The current dial pad fragment */
    public AudioChatDialPadFragment getDialPadFragment() {
        // Same one-level pager unwrapping as getVideoChatFragment, but matching the dial pad
        // fragment.
        AudioChatDialPadFragment contacts = null;
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof PagerFragment) {
            currentFragment = (Fragment) ((PagerFragment) currentFragment).getCurrentPage();
        }
        if (currentFragment instanceof AudioChatDialPadFragment) {
            contacts = (AudioChatDialPadFragment) currentFragment;
        }
        return contacts;
    }

    /**
     * Test whether a chat list is showing.
     * @return true if an active fragment is a ChatListFragment2
     */
    public boolean hasChatListFragment() {
        // Scans the inherited active-fragment list and stops at the first ChatListFragment2; an
        // empty list gives false.
        boolean result = false;
        for (ChatListCallbacks fragment : getActiveFragments()) {
            if (fragment instanceof ChatListFragment2) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Without a session nothing happens except a log line. With one, the keyboard is hidden and
     * any showing video chat is terminated before the online status is set to -5.
     */
    public void logoff() {
        SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {
            AppUtils.hideKeyboard(this);
            VideoChatFragment chat = getVideoChatFragment();
            if (chat != null) {
                chat.terminateChat();
            }
            session.setOnlineStatus(-5);
        }
        else {
            AppLogger.fine("Didn't call logoff because session or community is null");
        }
    }

    /**
     * Go to the home screen.
     * Can be called to leave the app in the background.
     */
    public void goToHomeScreen() {
        // Starts the launcher's home activity, which leaves this activity in the background
        // without finishing it.
        AppLogger.fine("go to device home screen");
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    /**
     * When the camera still needs a prompt, the permission activity is started with request 20482,
     * and onActivityResult places the call after a grant. Otherwise a call is placed to userInfo
     * only when the call manager exists, userInfo is set and no outgoing call is already in
     * progress. Any exception is logged, not thrown.
     */
    public final void setupAvEnvironment() {
        SametimeSession session = SametimeSession.getCurrent();
        if (session == null) {
            AppLogger.fine("session is null");
            return;
        }

        if (PermissionPrompts.shouldPrompt(this, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(this, SametimePermissionManagementActivity.class);
            intent.putExtra(PermissionPrompts.permissionExtra, Manifest.permission.CAMERA);
            startActivityForResult(intent, 20482);
        } else {

            AvCallManager avMgr = session.getAvCallManager();
            if (avMgr != null && userInfo != null && !avMgr.isOutgoingCall()) {
                // Place call
                try {
                    avMgr.placeCall(userInfo);
                    AppLogger.fine("avSetupEnvironment from userInfo %s", userInfo);
                }
                catch (Exception e) {
                    AppLogger.error(e, "avSetupEnvironment");
                }
            }
        }
    }

    /**
     * update the views from the GUI thread
     */
    public void updateViews() {
        // Sends codes 51 and 52 through sendUnique. Neither code has a case in this class's
        // handleMessage, whose switch returns false for them.
        eventHandler.sendUnique(51);
        eventHandler.sendUnique(52);
    }

    /**
     * request a refresh from the GUI thread
     */
    public void requestRefresh() {
        // Sends only code 51; many callbacks below use this after a call or audio state change.
        eventHandler.sendUnique(51);
    }

    @Override
    @SuppressLint("WrongConstant")
    public Object getSystemService(String name) {
        // Only the names "clipboard" and "clipboardEx" are intercepted. The standard clipboard
        // and, if obtainable, the extended one are handed to the MDM layer, and its manager is
        // returned when non-null. Every other name, and the case where MDM returns null, goes to
        // super.getSystemService(name). A null name would throw at name.equals.
        if (name.equals("clipboard") || name.equals("clipboardEx")) {
            ClipboardManager stdcbm = (ClipboardManager) super.getSystemService(Context.CLIPBOARD_SERVICE);
            Object exceptionClipboardManager = null;
            try {
                // A failed lookup of the extended clipboard leaves the variable null and
                // continues, so MDM still receives the standard manager.
                exceptionClipboardManager = super.getSystemService("clipboardEx");
            } catch( Exception ex ) {
                AppLogger.fine("Intentionally ignoring exceptions here");
            }

            // a null result means the MDM provides no clipboard manager of its own
            Object mdmcbm = MDM.instance().getCustomClipboardManager(name, this, stdcbm, exceptionClipboardManager);
            if (mdmcbm != null) {
                return mdmcbm;
            }
        }
        return super.getSystemService(name);
    }

    /**
     * enable notifications
     */
    @Override
    public void onRemoteHold() {
        // Routes audio through setNotificationsEnabled(true), which also requests a refresh.
        setNotificationsEnabled(true);
    }

    /**
     * Also reached through onSutStatusReady below.
     */
    public void onAudioReady() {
        setNotificationsEnabled(true);
    }

    /**
     * Only requests a refresh; onCallHold calls this.
     */
    public void onAudioChanged() {
        requestRefresh();
    }

    /**
     * @param args
     */
    public final Bundle buildCallBundle(Bundle args) {
        // Converts push-intent extras to the short keys that showIncomingCallDialog reads: callId,
        // callerId, videoMode and callerDisplayName. A missing VIDEO_MODE extra becomes false, and
        // missing strings become null.
        Bundle bundle = new Bundle();
        bundle.putString("callId", args.getString("com.ibm.android.sametime.CALL_ID"));
        bundle.putString("callerId", args.getString("callerId"));
        bundle.putBoolean("videoMode", args.getBoolean("com.ibm.android.sametime.VIDEO_MODE"));
        bundle.putString("callerDisplayName", args.getString("callerDisplayName"));
        return bundle;
    }

    /**
     * update the status icon
     * @param status OnlineStatus; 0 is shown while the user's presence is 0
     */
    public final void updateStatusIcon(int status) {
        // When the user's presence is 0, or there is no user, the icon for 0 is shown whatever
        // status was passed. For example, presence 0 with status 3 shows 0, and presence 2 with
        // status 3 shows 3. Code 51 is then queued.
        Person user = getCurrentUser();
        int presence = user != null ? user.getPresence() : 0;
        int shown = presence == 0 ? presence : status;
        statusIconView.setImageDrawable(AppUtils.getStatusDrawable(shown, false, true, this));
        eventHandler.sendUnique(51);
    }

    /**
     * disable notifications
     */
    @Override
    public void onCallResume() {
        setNotificationsEnabled(false);
    }

    /**
     * set the audio chat args
     * @param args
     */
    public void setAudioArgs(Bundle args) {
        // Stored args are written into the saved state by onSaveInstanceState and cleared by
        // onCallEnded.
        AppLogger.fine("audioArgs = %s", args);
        audioArgs = args;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a session every result is dropped, including those the chat fragment would
        // otherwise receive in the final branch.
        SametimeSession session = SametimeSession.getCurrent();
        if (session == null) {
            AppLogger.fine("session is null");
            return;
        }

        AvCallManager avMgr = session.getAvCallManager();

        // Each permission branch requires RESULT_CANCELED from the permission activity and then
        // re-checks the permission itself, so a cancelled prompt without a grant does nothing.
        // Here, granted audio continues the video answer through startCameraCall, which may still
        // ask for the camera under 28673.
        if (requestCode == 24577) { /* Incoming Video permission */
            if (resultCode == RESULT_CANCELED && PermissionPrompts.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                startCameraCall(this, avMgr);
            }
        } else if (requestCode == 36865) { /* incoming audio permission */
            if (resultCode == RESULT_CANCELED && PermissionPrompts.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                // Answers using the callType, callId and videoMode fields as last stored, and
                // keeps the return code in pendingResult.
                pendingResult = avMgr.handleCallAction(callType, callId, videoMode);
            }
        } else if (requestCode == 28673) { /* camera permission for an incoming video call */
            if (resultCode == RESULT_CANCELED && PermissionPrompts.isPermissionGranted(this, Manifest.permission.CAMERA)) {
                // Camera granted for an incoming video call: answers with 1585, the same step
                // startCameraCall takes when no prompt is needed.
                pendingResult = avMgr.handleCallAction(1585, callId, videoMode);
            }
        } else if (requestCode == 20481) { /* audio permission */
            // Result of the audio prompt from refreshUserView. A grant continues into
            // setupAvEnvironment, which may itself prompt for the camera. Without a grant, or with
            // any other result code, the camera is still prompted for if needed.
            if (resultCode == RESULT_CANCELED) {
                if (PermissionPrompts.isPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                    setupAvEnvironment();
                } else if (PermissionPrompts.shouldPrompt(this, Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(this, SametimePermissionManagementActivity.class);
                    intent.putExtra(PermissionPrompts.permissionExtra, Manifest.permission.CAMERA);
                    startActivityForResult(intent, 20482);
                }
            } else if (PermissionPrompts.shouldPrompt(this, Manifest.permission.CAMERA)) {
                Intent intent = new Intent(this, SametimePermissionManagementActivity.class);
                intent.putExtra(PermissionPrompts.permissionExtra, Manifest.permission.CAMERA);
                startActivityForResult(intent, 20482);
            }
        } else if (requestCode == 20482) { /* camera permission */
            // Camera granted: repeats the call-placing step of setupAvEnvironment under the same
            // three conditions, with exceptions logged.
            if (resultCode == RESULT_CANCELED && PermissionPrompts.isPermissionGranted(this, Manifest.permission.CAMERA)) {
                AvCallManager acm = session.getAvCallManager();
                if (acm != null && userInfo != null && !acm.isOutgoingCall()) {
                    // Place call
                    try {
                        acm.placeCall(userInfo);
                        AppLogger.fine("avSetupEnvironment from userInfo %s", userInfo);
                    }
                    catch (Exception e) {
                        AppLogger.error(e, "avSetupEnvironment");
                    }
                }
            }
        } else {
            // Give the fragment a shot at it.
            ChatViewFragment activeChatFragment = getCurrentDetailFragment();
            if (activeChatFragment != null) {
                activeChatFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no session the activity cannot work. super.onCreate is still called, with null so
        // no saved state is restored, then a toast is shown and the activity finishes. None of the
        // listeners are registered in this case and prefs stays null.
        SametimeSession session = SametimeSession.getCurrent();
        if (session == null) {
            AppLogger.fine("SametimeSession is null, exiting");
            super.onCreate(null);
            SametimeApplication.setInForeground(true);
            Toast.makeText(this, R.string.PROCESS_KILLED_BY_OS, Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            super.onCreate(savedInstanceState);
            // Registers as the live instance before subscribing, so callbacks that look up the
            // instance find this one.
            setInstance(this);
            prefs = session.getSettings();
            // Each registration here is undone in clearListeners; keep the two lists in step when
            // adding a listener.
            prefs.registerListener(this);
            session.getChatManager().addListener(this);
            session.getConversations().addListener(this);
            AvCallManager avMgr = session.getAvCallManager();
            avMgr.addListener(this);
            avMgr.addControlListener(this);
            // Without the cached NEON capability flag the call manager is switched to audio only;
            // onIncomingCall also declines video calls on such devices.
            if (!prefs.isCachedCpuHasNeon()) {
                avMgr.switchToAudioOnly();
            }
            // Only a fresh launch, not a recreation with saved state, clears the inactive flag.
            if (savedInstanceState == null) {
                AppUtils.clearInactiveFlag();
            }
            AccountHelper.getInstance().refresh();
            // Enables one round of permission prompts in refreshUserView, which moves the state to
            // 2.
            avPromptState = 1;
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are removed and the static instance cleared after the platform teardown;
        // clearInstance leaves a newer instance in place.
        super.onDestroy();
        clearListeners();
        clearInstance(this);
        AppLogger.fine("instance set to null\n\n\n");
    }

    /**
     * Only a current fragment that implements ChatListCallbacks is asked; any other fragment, or
     * none, means back is not consumed.
     */
    public boolean consumeBackEvent() {
        try {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof ChatListCallbacks) {
                // The fragment's handleBackPressed answer decides whether back is consumed. Any exception
                // counts as not consumed, so back proceeds normally.
                boolean consumed = ((ChatListCallbacks) currentFragment).handleBackPressed();
                AppLogger.fine("[%s] consumed back event: %b", currentFragment, consumed);
                return consumed;
            }
        } catch (Exception e) {
            AppLogger.error(e, "in consumeBackEvent");
        }

        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see this intent instead of the one that started
        // the activity.
        AppLogger.fine("intent = %s", intent);
        super.onNewIntent(intent);
        setIntent(intent);

        STNotificationManager nm = STNotificationManager.getInstance();
        nm.handleDeletedIntent(intent);
        // The notification id picks the branch: 4 shows the next queued notice, 5 is the call
        // notification that onClickToCallComplete clears, and any other id is treated as a
        // navigation request.
        final int nId = nm.getNotificationId(intent);

        if (nId == 4) {
            PushNotifier.showNextNotice(this);
        }
        else if (nId == 5) {
            // The callId field is overwritten before the checks below, so a missing session or
            // call id still leaves the new, possibly null, value in it.
            callId = intent.getStringExtra("com.ibm.android.sametime.CALL_ID");
            SametimeSession session = SametimeSession.getCurrent();
            if (session == null || callId == null) {
                return;
            }
            videoMode = intent.getBooleanExtra("com.ibm.android.sametime.VIDEO_MODE", false);
            final AvCallManager callMgr = session.getAvCallManager();

            int rc = 0;
            String action = intent.getAction();
            // Answer: a video call asks for audio under 24577 or goes to startCameraCall; an audio
            // call asks for audio under 36865 or answers at once with 1585. While a prompt is
            // pending rc stays 0 and onActivityResult finishes the answer.
            if ("com.ibm.android.sametime.ACTION_ANSWER".equals(action)) {
                if (videoMode) {
                    if (PermissionPrompts.shouldPrompt(this, Manifest.permission.RECORD_AUDIO)) {
                        Intent permissionIntent = new Intent(this, SametimePermissionManagementActivity.class);
                        permissionIntent.putExtra(PermissionPrompts.permissionExtra, Manifest.permission.RECORD_AUDIO);
                        startActivityForResult(permissionIntent, 24577);
                        rc = 0;
                    }
                    else {
                        startCameraCall(this, callMgr);
                    }
                }
                else {
                    if (PermissionPrompts.shouldPrompt(this, Manifest.permission.RECORD_AUDIO)) {
                        Intent permissionIntent = new Intent(this, SametimePermissionManagementActivity.class);
                        permissionIntent.putExtra(PermissionPrompts.permissionExtra, Manifest.permission.RECORD_AUDIO);
                        startActivityForResult(permissionIntent, 36865);
                        rc = 0;
                    }
                    else {
                        rc = callMgr.handleCallAction(1585, callId, videoMode);
                    }
                }
            }
            else if ("com.ibm.android.sametime.ACTION_DECLINE".equals(action)) {
                // Decline needs no permission and is sent immediately with action 1580.
                rc = callMgr.handleCallAction(1580, callId, videoMode);
            }
            else {
                // Any other action with extras shows the answer/decline dialog, after
                // buildCallBundle has renamed the extras to the keys the dialog reads.
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    bundle = buildCallBundle(bundle);
                    showIncomingCallDialog(bundle);
                }
            }

            if (rc != 0) {
                AppLogger.fine("AV_INCOMING_CALL ERROR: %s - %d", callId, Integer.valueOf(rc));
            }
        }
        else {
            // A TARGET extra is forwarded as a message whose code is the target value, carrying
            // all extras, the same way handleViewSwitch does; -1 or no extra sends nothing.
            int target = intent.getIntExtra("com.ibm.android.sametime.TARGET", -1);
            Bundle args = intent.getExtras();
            if (target != -1) {
                eventHandler.sendWithArgs(target, 0, 0, args);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that onCallInitiated ignores call events until the next onResume sets it
        // again.
        resumeCompleted = false;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        SametimeSession session = SametimeSession.getCurrent();
        // A missing session or a session state of 0 or below sends the user back to login.
        // isPushEnabled is always false in this class, so push is re-initialised whenever the
        // session has no push and the user has not disabled push notifications.
        if (session == null || session.getSessionState() <= 0) {
            returnToLogin();
        }
        else if (!isPushEnabled() && !session.isPushEnabled() && !prefs.isDisablePushNotification()) {
            AppLogger.fine("Push notification has been detected as disabled.  Checking if we can enable it.");
            session.initPush();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLogger.fine("savedInstanceState = %s", savedInstanceState);
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the audio args written under the same key by onSaveInstanceState.
            audioArgs = savedInstanceState.getBundle("audioFragment");

            SametimeSession session = SametimeSession.getCurrent();
            if (session != null) {
                // A pending incoming call kept by the call manager is delivered again through
                // onIncomingCall, so the answer dialog comes back after recreation.
                Bundle args = session.getAvCallManager().getIncomingBundle();
                if (args != null) {
                    onIncomingCall(args);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SametimeSession session = SametimeSession.getCurrent();
        // The resume work below needs both a session and a signed-in user; without them nothing is
        // done and resumeCompleted stays false.
        if (session != null && session.getState() != null) {
            AppLogger.fine("Get current User from Main Page onResume" +  session.getState().getName() + " Status is " +  session.getState().getPresence());
            Person user = session.getState();
            // Presence 0 together with a null status message and a null second name is treated as
            // a user object left empty after the process was killed, and the activity finishes, as
            // onCreate does when the session is missing.
            if (user.getPresence() == 0 && user.getStatusMessage() == null && user.getName2() == null) {
                SametimeApplication.setInForeground(true);
                AppLogger.fine("Sametime Main Page Activity - Process is ever terminated by OS -> Back to Log in page ");
                Toast.makeText(this, R.string.PROCESS_KILLED_BY_OS, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Set first, before the rest of the resume work. onCallInitiated ignores events while
                // this is false.
                resumeCompleted = true;
                setInstance(this);
                AppUtils.onBecameActive();
                refreshUserView();
                refreshStatusIcon();
                PushNotifier.showNextNotice(this);
                applyTranscriptSettings();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves audioArgs under "audioFragment", even when null, for onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        outState.putBundle("audioFragment", audioArgs);
        AppLogger.fine("outState = %s", outState);
    }

    /** @see android.content.ContextWrapper#startActivity() */
    @Override
    public void startActivity(Intent intent) {
        // For ACTION_VIEW intents, setFlags replaces all existing flags with
        // FLAG_ACTIVITY_NEW_TASK. URLs with http, https or either custom secure-browser scheme go
        // to the MDM secure browser when it is enabled, and the intent is then never started, even
        // if the browser fails to open. Every other intent goes to the platform.
        final String MAAS360_SCHEME = "maas360browser://";
        final String MAAS360_SCHEME_EX = "maas360browsers://";
        final String HTTP_SCHEME = "http://";
        final String HTTPS_SCHEME = "https://";
        boolean sentIntentToMaas360Browser = false;

        if (intent != null) {
            String intentAction = intent.getAction();
            if (intentAction != null) {
                if (intentAction.equals(Intent.ACTION_VIEW)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri openUri = intent.getData();
                    if (openUri != null) {
                        String url = openUri.toString();
                        if (url.startsWith(HTTP_SCHEME) || url.startsWith(HTTPS_SCHEME) || url.startsWith(MAAS360_SCHEME) || url.startsWith(MAAS360_SCHEME_EX)) { //    Intercept links going to Browser
                            MdmController mdmController = SametimeApplication.getBackgroundManager();
                            if (mdmController.isSecureBrowserEnabled()) {
                                AppLogger.fine("MDM Launching secure web browser!");
                                if (!mdmController.openSecureBrowser(url)) {
                                    AppLogger.fine("MDM There was an error opening the secure browser for: %s", url);
                                }
                                // Set even when openSecureBrowser fails, so the URL is not opened
                                // in a regular browser either.
                                sentIntentToMaas360Browser = true;
                            }
                        }
                    }
                }
            }
        }

        if (!sentIntentToMaas360Browser) {
            try {
                // Errors from the platform, such as no activity matching the intent, are logged
                // instead of thrown.
                super.startActivity(intent);
            } catch (Exception ex) {
                AppLogger.error(ex, "starting activity %s failed", intent);
            }
        }
    }

    /**
     * Mirrors the registrations in onCreate. The single try means an exception on one removal
     * skips the remaining ones but never propagates. Both onDestroy and returnToLogin call this,
     * so it can run twice.
     */
    public void clearListeners() {
        try {
            SametimeSession session = SametimeSession.getCurrent();
            if (session != null) {
                AvCallManager avMgr = session.getAvCallManager();
                avMgr.removeListener(this);
                avMgr.removeControlListener(this);
                session.getConversations().removeListener(this);
                session.getChatManager().removeListener(this);
            }
            if (prefs != null) {
                prefs.unregisterListener(this);
            }
        }
        catch (Exception e) {
            AppLogger.error(e, "clearListeners");
        }
    }

    /** enable or disable notifications */
    public final void setNotificationsEnabled(boolean enable) {
        // Without a session nothing happens, including no refresh.
        SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {
            AvCallManager avMgr = session.getAvCallManager();
            // Enabling routes audio. onRemoteHold and onAudioReady enable it; onCallResume disables it.
            avMgr.setAudioRouted(enable);
            requestRefresh();
        }
    }

    /**
     * Refresh the user view and, when audio/video is available, ask for the
     * missing permissions or set up the AV environment.
     */
    public void refreshUserView() {
        // Does nothing without a signed-in user. The name view falls back to the user id when the
        // name is null or only whitespace.
        Person user = getCurrentUser();
        if (user != null) {
            Drawable avatar = BitmapUtils.createContactDrawable(this, user, 6);
            avatarView.setImageDrawable(avatar);
            String name = user.getName();
            String id = user.getId();
            nameView.setText(HtmlUtils.hasNonWhitespace(name) ? name : id);
            SametimeApplication.getBidiTextHelper().applyCurrentDirection(nameView, true);

            if (subtitleView != null) {
                subtitleView.setText(prefs.getCommunityName());
                SametimeApplication.getBidiTextHelper().applyCurrentDirection(subtitleView, true);
            }
            // The mail address becomes userInfo, the target of every placeCall in this class, and
            // is cached in preferences when non-null.
            userInfo = user.getMailAddress();
            if (userInfo != null) {
                prefs.setCachedEmailAddress(userInfo);
            }

            // Check if the device can place and receive Audio/Video calls.
            SametimeSession session = SametimeSession.getCurrent();
            // The audio/video branch needs a session, video or audio call support, and the "hasAV"
            // flag enabled in the dark launch configuration.
            if (session != null && (AvCallUtils.supportsVideoCalls() || AvCallUtils.supportsAudioCalls()) && SametimeApplication.getDarkLaunchConfig().isEnabled("hasAV")) {
                // RECORD_AUDIO is asked for first, then CAMERA, and only while avPromptState is 1.
                // Their results continue in onActivityResult under 20481 and 20482.
                if (PermissionPrompts.shouldPrompt(this, Manifest.permission.RECORD_AUDIO) && avPromptState == 1){
                    Intent permissionIntent = new Intent(this, SametimePermissionManagementActivity.class);
                    permissionIntent.putExtra(PermissionPrompts.permissionExtra, Manifest.permission.RECORD_AUDIO);
                    startActivityForResult(permissionIntent, 20481);
                }
                else if (PermissionPrompts.shouldPrompt(this, Manifest.permission.CAMERA) && avPromptState == 1) {
                    Intent permissionIntent = new Intent(this, SametimePermissionManagementActivity.class);
                    permissionIntent.putExtra(PermissionPrompts.permissionExtra, Manifest.permission.CAMERA);
                    startActivityForResult(permissionIntent, 20482);
                }
                else {
                    AvCallManager avMgr = session.getAvCallManager();
                    if (avMgr != null && userInfo != null && !avMgr.isOutgoingCall()) {
                        // Place call
                        try {
                            avMgr.placeCall(userInfo);
                            AppLogger.fine("avSetupEnvironment from userInfo %s", userInfo);
                            // A placed call returns before avPromptState becomes 2 and before the
                            // final log.
                            return;
                        }
                        catch (Exception e) {
                            AppLogger.error(e, "avSetupEnvironment");
                        }
                    }
                }
                // Reached after a prompt has been started and after a failed or skipped call. For
                // example, with state 1 and audio missing, 20481 is started and the state becomes
                // 2. A later refresh with audio still missing skips both prompts and goes straight
                // to the call-placing branch.
                avPromptState = 2;
            }
            // Logged whenever no call was placed, including when the audio/video branch was
            // skipped entirely.
            AppLogger.fine("avSetupEnvironment was not called");
        }
    }

    public void setActionBarVisible(boolean visible) {
        // Visible shows the title, set to the app name, and hides the custom view; hidden does the
        // reverse.
        AppLogger.fine("hide = %b", visible);
        if (visible) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.app_name);
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * When the session's chat service reports messaging enabled, expired history is cleaned and
     * transcripts are turned off in preferences; otherwise nothing changes.
     */
    public final void applyTranscriptSettings() {
        SametimeSession session = SametimeSession.getCurrent();
        if (session != null && session.getChatService().isMessagingEnabled()) {
            TranscriptManager.cleanExpiredHistory(this, true);
            prefs.setEnableTranscripts(false);
        }
    }

    /**
     * Both are empty hooks here; showGroupFragment calls onTitleSet.
     */
    public void onTitleSet(String title) {}
    public void selectListItem(String id) {}

    public void refreshStatusIcon() {
        // Uses the status saved in preferences, which updateStatusIcon still replaces with 0 while
        // presence is 0.
        updateStatusIcon(prefs.getStatus());
    }

    @Override
    public void onAvStateChanged() {
    }

    /** SUT status ready (AvCallManager event 818). */
    @Override
    public void onSutStatusReady() {
        // Routes audio through onAudioReady and setNotificationsEnabled(true).
        onAudioReady();
    }

    /** The audio/video server is unavailable (AvCallManager event 162). */
    @Override
    public void onMediaServiceUnavailable() {
        // Shows the modal notice from onAvUnavailable.
        onAvUnavailable();
    }

    /** An incoming call while the app is in the foreground. */
    @Override
    public void onIncomingCallReceived(Bundle args) {
        // Goes through the same checks as a restored call: network, an already visible dialog, and
        // NEON support.
        onIncomingCall(args);
    }

    /** The call was put on hold. */
    @Override
    public void onCallHold() {
        // Only requests a refresh through onAudioChanged.
        onAudioChanged();
    }

    /**
     * Always false here; onPostResume's push re-initialisation depends on subclasses overriding
     * it.
     */
    public boolean isPushEnabled() {
        return false;
    }

    @Override
    public void onSipCallIncoming(Bundle args) {
    }

    @Override
    public void onCallEnded(Bundle args) {
        // Queues a refresh, then updates the ongoing notification once the dialog is gone.
        requestRefresh();
        // The call has ended, so the incoming call dialog and the saved audio args are no longer
        // needed.
        dismissVisibleDialog();
        STNotificationManager.getInstance().refreshOngoingStatus();
        audioArgs = null;
    }

    @Override
    public void onMuteChanged(boolean muted, boolean isVideo) {
    }

    @Override
    public void onRemoteAspectRatioChanged(float position) {
    }

    @Override
    public void onLocalAspectRatioChanged(float position) {
    }

    public void onMenuStateChanged() {
        // Asks the platform to rebuild the options menu.
        invalidateOptionsMenu();
    }

    @Override
    public void onStateChanged(int state) {
        Person user = getCurrentUser();
        // States below 2, or no signed-in user, send nothing. State 3 takes the status saved in
        // preferences, and any higher state takes the user's presence; the value goes to code 49
        // as arg1.
        if (user != null && state >= 2) {
            int status = state == 3 ? SametimeSession.getCurrent().getSettings().getStatus() : user.getPresence();
            eventHandler.sendWithArgs(49, status, 0, null);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        Object obj = msg.obj;
        // Bundle arguments travel in obj for most codes; code 20 instead reads the message data
        // set by onIncomingCall.
        Bundle args = (obj instanceof Bundle) ? (Bundle)obj : null;

        switch(what) {
            case 20:
                // Bring up dialog to ask whether to accept phone call as a video/audio call
                showIncomingCallDialog(msg.getData());
                break;
            case 27:
                if (args != null) {
                    // Closes the detail only if it shows the person named in args; missing args do
                    // nothing.
                    closeDetailFor(args.getString("com.ibm.android.sametime.PERSON_ID"));
                }
                break;
            case 49:
                int status = msg.arg1; // online status
                // A negative arg1 means use the current presence instead, or 0 with no user. For
                // example, arg1 -1 with presence 2 shows 2.
                if (status < 0) {
                    Person user = getCurrentUser();
                    status = (user != null) ? user.getPresence() : 0;
                }
                updateStatusIcon(status);
                break;
            case 50:
                refreshUserView();
                break;
            case 54:
                if(args != null) {
                    // An inviter id marks a call push for handleCallPush; without one the args go
                    // to handleInvite.
                    if(args.getString("com.ibm.android.sametime.INVITER_ID") != null) {
                        handleCallPush(args);
                    }
                    else {
                        handleInvite(args);
                    }
                }
                break;
            case 55:
                if (args != null) {
                    // Forces tab 12290 into the caller's args, so the bundle in obj is changed in
                    // place, before the new detail fragment replaces the current one.
                    args.putInt("TABINDEX", 12290);
                    BaseFragment fragment = createDetailFragment(args);
                    Fragment current = getCurrentFragment();
                    swapFragments(fragment, current);
                }
                break;
            case 56:
                // Refreshes even when no detail fragment is showing. Action 28 closes any detail
                // fragment, and action 27 closes it only for the person in ACTION_PARAM.
                requestRefresh();
                ChatViewFragment detail = getCurrentDetailFragment();
                if (detail != null && args != null) {
                    int action = args.getInt("com.ibm.android.sametime.ACTION");
                    if (action == 28) {
                        closeDetailFor(null);
                    }
                    else if (action == 27) {
                        closeDetailFor(args.getString("com.ibm.android.sametime.ACTION_PARAM"));
                    }
                }
                break;
            case 59:
            case 61:
                // onLogout maps reasons -2 and all others except -1 to these two codes, and both
                // return to login.
                returnToLogin();
                break;
            case 60:
                // Restarts this same subclass with the forced-logout action. It is built in every
                // case but used only when this activity is not on top or the app is in the
                // background.
                Intent intent = new Intent(getBaseContext(), getClass()).setAction("sametimeMain.forced_logged_out");
                if (AppUtils.isSametimeTop(this)) {
                    if (getClass().getName().equals(AppUtils.getTopActivityClassName(this))) {
                        AppLogger.fine("Sametime is in foreground and SametimeMain is on Top");
                        returnToLogin();
                    }
                    else {
                        AppLogger.fine("Sametime is in foreground but SametimeMain is not on Top");
                        startActivity(intent);
                    }
                } else { // Sametime in background
                    AppLogger.fine("Sametime is in background and SametimeMain was either on Top or not");
                    STNotificationManager.getInstance()
                            .showSimpleNotification(3, getString(R.string.MSG_APP_WAS_LOGGED_OUT), intent,
                            STNotificationManager.channelStatus);
                }
                break;
            case 62:
                // Releases any fixed orientation so the platform chooses again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            default:
                // Codes without a case, including 51 and 52, are reported as unhandled.
                return false;
        }
        return true;
    }

    public void handleViewSwitch(Bundle args) {
        AppLogger.fine("handleViewSwitch(%s)", args);
        // args must be non-null; a missing TARGET sends nothing, otherwise the target value is the
        // message code.
        final int target = args.getInt("com.ibm.android.sametime.TARGET", -1);
        if (target != -1) {
            eventHandler.sendWithArgs(target, 0, 0, args);
        }
    }

    // returns true if a detail fragment for the contact (or any, if null) is active
    public boolean hasDetailFragment(String contactId) {
        // A null contactId matches any chat fragment; otherwise the fragment's conference id must
        // equal it.
        boolean result = false;

        for (ChatListCallbacks fragment : getActiveFragments()) {
            if (fragment instanceof ChatViewFragment) {
                ChatViewFragment messageFragment = (ChatViewFragment)fragment;
                if (contactId == null || contactId.equals(messageFragment.getConferenceId())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Static accessors that take the instance explicitly; the incoming-call dialog's click
     * listener reads and writes the call fields through them.
     */
    public static int setCallType(SametimeMain instance, int callType) {
        instance.callType = callType;
        return callType;
    }

    public static int getCallType(SametimeMain instance) {
        return instance.callType;
    }

    public static int setPendingResult(SametimeMain instance, int pendingResult) {
        instance.pendingResult = pendingResult;
        return pendingResult;
    }

    public static int getPendingResult(SametimeMain instance) {
        return instance.pendingResult;
    }

    public static boolean isVideoMode(SametimeMain instance) {
        return instance.videoMode;
    }

    public static String getCallId(SametimeMain instance) {
        return instance.callId;
    }

    /**
     * The dialog's listener calls this with null before cancelling, so onIncomingCall stops
     * treating a dialog as open.
     */
    public static AlertDialog setVisibleDialog(AlertDialog dialog) {
        visibleDialog = dialog;
        return dialog;
    }

    /**
     * Forwards to the instance method; callers pass the same activity as instance and context.
     */
    public static void startCameraCall(SametimeMain instance, SametimeMain context, AvCallManager callMgr) {
        instance.startCameraCall(context, callMgr);
    }

    // Bring up dialog to ask whether to accept phone call as a video/audio call.
    public void showIncomingCallDialog(Bundle args) {
        // Wakes the screen, stores callId in the field, then builds a modal answer/decline dialog.
        // The choice is handled later in the click listener, so the call fields must still hold
        // this call when a button is pressed.
        AppLogger.fine("args = %s", args);
        SametimeSession session = SametimeSession.getCurrent();
        if (session == null) {
            AppLogger.fine("session is null");
            return;
        }

        ScreenMonitor.getInstance().wakeUpScreen();

        final String callerDisplayName = args.getString("callerDisplayName");
        String callerId = args.getString("callerId");
        callId = args.getString("callId");

        BuddyListManager cs = session.getConversations();
        // May create a contact for an unknown caller id. The person's name is used, but when the
        // name equals the id and a display name was sent, the display name wins. For example, name
        // "x", id "x" and display name "D" give "D".
        Person person = cs.getOrCreateContact(callerId, null, true);
        if (person != null) {
            callerId = person.getName();
            if (callerId.equals(person.getId()) && !TextUtils.isEmpty(callerDisplayName)) {
                callerId = callerDisplayName;
            }
        }

        videoMode = args.getBoolean("videoMode");

        final AvCallManager avCallManager = session.getAvCallManager();

        // With no active voice call the message is the plain video or voice invite. With an active
        // call it is the voice or video disconnect warning.
        int msgId = R.string.AV_VOICE_INVITE_DISCONNECT;
        if (!avCallManager.voiceClient.hasActiveCall()) {
            msgId = videoMode ? R.string.WANTS_TO_VIDEO_CHAT : R.string.WANTS_TO_VOICE_CHAT;
        }
        else if (videoMode) {
            msgId = R.string.AV_VIDEO_INVITE_DISCONNECT;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog has only positive and negative buttons, so answer maps to 1585 and
                // anything else to 1580.
                setCallType(SametimeMain.this, (which == DialogInterface.BUTTON_POSITIVE) ? 1585 : 1580);
                // Answering follows the same permission steps as onNewIntent: video asks for audio
                // under 24577 or goes to startCameraCall, and audio asks under 36865 or answers at
                // once. Declining calls handleCallAction immediately.
                if (getCallType(SametimeMain.this) == 1585) {
                    if (isVideoMode(SametimeMain.this)) {
                        if (PermissionPrompts.shouldPrompt(SametimeMain.this, Manifest.permission.RECORD_AUDIO)) {
                            Intent intent = new Intent(SametimeMain.this, SametimePermissionManagementActivity.class);
                            intent.putExtra(PermissionPrompts.permissionExtra, Manifest.permission.RECORD_AUDIO);
                            SametimeMain.this.startActivityForResult(intent, 24577);
                        } else {
                            startCameraCall(SametimeMain.this, SametimeMain.this, avCallManager);
                        }
                    } else {
                        if (PermissionPrompts.shouldPrompt(SametimeMain.this, Manifest.permission.RECORD_AUDIO)) {
                            Intent intent = new Intent(SametimeMain.this, SametimePermissionManagementActivity.class);
                            intent.putExtra(PermissionPrompts.permissionExtra, Manifest.permission.RECORD_AUDIO);
                            SametimeMain.this.startActivityForResult(intent, 36865);
                        } else {
                            setPendingResult(SametimeMain.this, avCallManager.handleCallAction(getCallType(SametimeMain.this), getCallId(SametimeMain.this), isVideoMode(SametimeMain.this)));
                        }
                    }
                } else {
                    setPendingResult(SametimeMain.this, avCallManager.handleCallAction(getCallType(SametimeMain.this), getCallId(SametimeMain.this), isVideoMode(SametimeMain.this)));
                }

                if (getPendingResult(SametimeMain.this) != 0) {
                    AppLogger.fine("AV_INCOMING_CALL ERROR: %s - %d", getCallId(SametimeMain.this), Integer.valueOf(getPendingResult(SametimeMain.this)));
                }
                // The static field is cleared before the dialog is cancelled, so a later incoming
                // call gets a new dialog instead of action 1590.
                setVisibleDialog(null);
                dialog.cancel();
            }
        };

        visibleDialog = new AlertDialog.Builder(this)
                .setTitle((videoMode ? R.string.VIDEO_CHAT_INVITATION : R.string.VIDEO_AUDIO_INVITATION))
                .setMessage(getString(msgId, SametimeApplication.getBidiTextHelper().formatCurrent(callerId)))
                .setPositiveButton(R.string.ANSWER, listener)
                .setNegativeButton(R.string.DECLINE, listener)
                .create();

        // Neither an outside touch nor back closes the dialog; only the two buttons do.
        visibleDialog.setCanceledOnTouchOutside(false);
        visibleDialog.setCancelable(false);
        visibleDialog.show();
    }

    /**
     * A missing camera permission starts the prompt under 28673, and onActivityResult answers with
     * 1585 after a grant; otherwise the call is answered at once and the code is kept in
     * pendingResult. The context parameter is used only to build the prompt intent.
     */
    public final void startCameraCall(SametimeMain context, AvCallManager callMgr) {
        if (PermissionPrompts.shouldPrompt(this, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(context, SametimePermissionManagementActivity.class);
            intent.putExtra(PermissionPrompts.permissionExtra, Manifest.permission.CAMERA);
            startActivityForResult(intent, 28673);
        } else {
            pendingResult = callMgr.handleCallAction(1585, callId, videoMode);
        }
    }

    /**
     * The checks run in order: a network not allowed for audio/video declines with 1580; an
     * already visible dialog sends 1590 for this call; a video call without NEON is declined,
     * switched to audio only and reported in a toast. Otherwise code 20 carries args as message
     * data to showIncomingCallDialog. Nothing happens without a session.
     */
    public void onIncomingCall(Bundle args) {
        SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {
            Context context = session.getContext();
            String incomingCallId = args.getString("callId");
            boolean video = args.getBoolean("videoMode");
            if (!AvCallUtils.isAvNetworkAllowed(context)) {
                AppLogger.fine("Incoming call: AV not okay per wifi, declining call.");
                if (session.getAvCallManager().handleCallAction(1580, incomingCallId, video) != 0) {
                    AppLogger.fine("AV_INCOMING_CALL ERROR: Error declining call because wifi, have to wait tell noresponse");
                }
            } else if (visibleDialog != null) {
                int rc = session.getAvCallManager().handleCallAction(1590, incomingCallId, video);
                if (rc != 0) {
                    AppLogger.fine("AV_INCOMING_CALL ERROR: %s - %d", incomingCallId, Integer.valueOf(rc));
                }
            } else if (video && !prefs.isCachedCpuHasNeon()) {
                AppLogger.fine("Incoming video call: Neon not supported, ending call");
                if (session.getAvCallManager().handleCallAction(1580, incomingCallId, video) != 0) {
                    AppLogger.fine("AV_INCOMING_CALL ERROR: Error declining call because non-neon, have to wait tell noresponse");
                }
                session.getAvCallManager().switchToAudioOnly();
                Toast.makeText(context, "Incoming call declined because neon is not supported", Toast.LENGTH_LONG).show();
            } else {
                Message message = eventHandler.obtainMessage(20);
                message.setData(args);
                eventHandler.sendMessage(message);
            }
        }
    }

    public void onAvUnavailable() {
        // A one-button modal notice; its button only dismisses it.
        new AlertDialog.Builder(this).setMessage(R.string.AV_UNAVAILABLE_MSG)
                .setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    // MediaEventListener members
    @Override
    public void onParticipantConnected(Bundle args) {
        // Refreshes the views and the ongoing-call notification when a participant joins.
        requestRefresh();
        STNotificationManager.getInstance().refreshOngoingStatus();
    }

    @Override
    public void onClickToCallComplete(Bundle args) {
        requestRefresh();
        STNotificationManager nm = STNotificationManager.getInstance();
        nm.refreshOngoingStatus();
        // Removes notification 5, the id onNewIntent treats as the incoming-call notification.
        nm.clearNotification(5);
    }

    @Override
    public void onCallInitiated(Bundle args) {
        // Ignored unless onResume has completed. A video call selects tab 5, and an audio call
        // keeps its args for saving and restoring.
        if (resumeCompleted) {
            boolean videoMode = args.getBoolean("videoMode");
            if (videoMode) {
                showVideoTab();
            }
            else {
                setAudioArgs(args);
            }
        }
    }

    public final void showVideoTab() {
        AppLogger.traceEntry();
        // Tab 5 is passed to the subclass's selectTab; the meaning of the id depends on that
        // subclass.
        selectTab(5);
    }

    public final void closeDetailFor(String personId) {
        ChatViewFragment fragment = getCurrentDetailFragment();
        // A null personId closes whatever chat is showing; otherwise only a chat for that person.
        // The chat is emptied and its wrapper cleared before onBackPressed pops it.
        if (fragment != null && (personId == null || fragment.isCurrentChat(personId))) {
            fragment.closeEmptyChat();
            fragment.clearWrapper();
            AppUtils.hideKeyboard(this);
            onBackPressed();
        }
    }

    @Override
    public void onLogout(int reason) {
        // Reason -1 maps to 60 (forced logout handling), -2 to 59, and every other reason to 61;
        // 59 and 61 both return to login in handleMessage.
        eventHandler.sendUnique((reason == -1
                ? 60
                : reason == -2
                ? 59
                : 61));
    }

    // Returns to the Login screen when we lose all connections
    public void returnToLogin() {
        // Listeners are removed before shutdown, so no callback reaches this activity while the
        // app shuts down.
        clearListeners();
        AppUtils.shutdownApp(this);
    }

    @Override
    public void onLoginResult(int result, String user, String pass, int status, String ver) {
        Person stateUser = getCurrentUser();
        // Skips the update request while one is already in progress, then posts the new status as
        // code 49 and a user view refresh as code 50.
        if (stateUser != null && !stateUser.updateInProgress) {
            stateUser.requestUpdate();
        }
        eventHandler.sendWithArgs(49, status, 0, null);
        eventHandler.sendUnique(50);
        SametimeSession session = SametimeSession.getCurrent();
        if(session != null) {
            AvCallUtils.isAvNetworkAllowed(session.getContext());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }

    @Override
    public void onPersonAdded(Person user) {
    }

    @Override
    public void onPersonsAdded(Set users) {
    }

    @Override
    public void onPersonRemoved(Person user) {
        // Compares references, so only removal of the exact Person object held by the session
        // triggers a user view refresh.
        if(user == getCurrentUser()) {
            eventHandler.sendEmptyMessage(50);
        }
    }

    @Override
    public void onPersonChanged(Person user) {
    }
}
