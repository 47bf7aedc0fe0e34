/*
 * Runs the login screen: it fills the community, user name and password fields from
 * SametimePreferences, checks the input in logon(), saves it, and builds a new current session
 * whose chat manager logs in on a background thread. The chat manager reports back through the
 * ProxyListener methods, which turn server result codes into event numbers that match the cases of
 * handleMessage. Each event either updates the progress text or picks a dialog id for the nested
 * LoginDialogFragment, which calls back into onDialogResult. A managed-account path asks for a
 * token in autoLogon() and resumes in run(AccountManagerFuture), while SAML and advanced-form
 * logins return through onActivityResult. Shared state lives in fields such as loginInProgress,
 * sessionPending, authToken and progressMessage, plus one static instance guarded by instanceLock
 * and a static flag that sends onCreate, onStart, onActivityCreated and onResume to the lockout
 * screen when cleared.
 */
package app.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.audiochat.ui.BaseFragment;
import app.audiochat.ui.StatusViewFragment;
import app.device.AdvancedFormLauncher;
import app.device.AppUtils;
import app.device.HtmlUtils;
import app.device.LogSender;
import app.device.SamlLauncher;
import app.device.TranscriptManager;
import e.d.a.a.eula.EulaManager;
import app.listeners.GroupListener;
import app.log.AppLogger;
import app.mdm.MdmController;
import app.net.AuthenticationPrefs;
import app.session.CommunityPreference;
import app.session.CommunityProxy;
import app.session.ProxyListener;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import com.ibm.android.sametime.MdmDisableAccessActivity;
import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.SametimeLoginService;
import com.ibm.android.sametime.ui.ManageCommunityPreference;
import com.ibm.android.sametime.ui.SametimeMain;
import com.pelrara.android.common.mdm.MDM;
import text.bidi.BidiTextHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as listener for several sources at once: ProxyListener receives login results and state
 * changes, CountListener reports when the contact list request finishes, OnClickListener serves
 * the login and status buttons and the info layout, and AccountManagerCallback receives the token
 * request made in autoLogon().
 */
public class LoginFragment extends BaseFragment implements ProxyListener, GroupListener.CountListener, View.OnClickListener,
        AccountManagerCallback {
	/**
	 * Process-wide switch: when false, onCreate, onStart, onActivityCreated and onResume open the
	 * lockout screen, logon() does nothing, and onPause ends the process with System.exit(0).
	 */
	public static boolean mdmEnabled = true;

	/**
	 * Set to the host activity in onActivityCreated and used for the text-to-speech check and
	 * transcript setup.
	 */
	public Context context;
	/**
	 * Assigned in onActivityCreated; most methods dereference it directly, so they must not run
	 * before that callback, while updateFields, logoffCleanup and onDestroy test it for null
	 * first.
	 */
	public SametimePreferences settings;

	/**
	 * Every read and write of instance synchronizes on this lock: getInstance, obtainInstance, the
	 * constructor and onDestroy.
	 */
	public static final Object instanceLock = new Object();
	/**
	 * Set by every constructor call and set back to null in onDestroy, so getInstance() can return
	 * null after a destroy until another fragment is built.
	 */
	public static volatile LoginFragment instance;

	/**
	 * Assigned in onActivityCreated; autoLogon, hasManagedAccount and logon rely on it being set.
	 */
	public AccountHelper accountHelper;
	/**
	 * True when autoLogon() found a managed account for the saved user name; logon() calls
	 * storeCredentials only while it is false.
	 */
	public boolean autoLogon;
	// 8192 = none, 8193 = automatic login, 8194 = crash notice
	public int pendingAction = 8192;
	/**
	 * Set by the login thread once login() returns and cleared on a failed result, a cancel, a
	 * logout or when the contact-list count arrives; if still true when onActivityCreated runs,
	 * the listener and progress dialog are restored.
	 */
	public boolean loginInProgress;
	/**
	 * Set after a successful login result requested the contact list; logonWithContext and
	 * clearSessionState reset it, the latter after calling refreshConnection.
	 */
	public boolean sessionPending;
	public View infoLayout;
	/**
	 * Created only on tablets in onCreateView; phones leave it null and use the options menu
	 * instead.
	 */
	public InfoPopupMenu infoMenu;
	public Button statusButton;
	public Button loginButton;
	public TextView communityView;
	public TextView usernameView;
	public TextView passwordView;
	/**
	 * Set after onResume first calls showEulaIfNeeded, so later resumes of the same fragment
	 * object do not call it again while the EULA is still not accepted.
	 */
	public boolean infoMenuShown;
	/**
	 * Progress dialog of the current attempt; it is replaced on each new attempt and closed
	 * through dismissProgressDialog, which tolerates null.
	 */
	public ProgressDialog progressDialog;
    /**
     * Set by run() when the account manager returned a non-empty token; a generic failure (event
     * 4098) then retries logon() once and clears the flag instead of showing the error dialog.
     */
    public boolean authTokenReceived = false;
    /**
     * Handed to the chat manager through setToken in createSession: empty for a button login, the
     * account manager token after run(), or the user name read from a SAML response.
     */
    public String authToken = "";
    /**
     * Current progress text, kept so onActivityCreated can show a new dialog with the same wording
     * after the view is rebuilt mid-login.
     */
    public String progressMessage;

    /**
     * Set by onBackPressed and reset in onStart; while true, saveCredentials stores only the user
     * name and onDestroy skips logoffCleanup.
     */
    public boolean backPressed;
    /**
     * Read from settings in onStart and onActivityCreated; a fresh install queues the auto-login
     * action, and onResume writes the stored flag back to false.
     */
    public boolean freshInstall; // true if the app is freshly installed
    /**
     * True when onCreate got a saved state bundle; onStart then does not queue auto-login, though
     * a fresh install still does.
     */
    public boolean reinstated = false;
    /**
     * Set in onAttach; logon() shows the progress dialog only once this is true.
     */
    public boolean attached;

	public static boolean isMdmEnabled() {
		return mdmEnabled;
	}
	public static void setMdmEnabled(boolean mdmEnabled) {
		LoginFragment.mdmEnabled = mdmEnabled;
	}


	/**
	 * The result is null after onDestroy until a new fragment is constructed.
	 */
	public static LoginFragment getInstance() {
		synchronized (instanceLock) {
			return instance;
		}
	}

	/**
	 * Gives back the shared fragment or constructs one; a null bundle leaves any existing
	 * arguments as they were.
	 */
	public static LoginFragment obtainInstance(Bundle savedInstanceState) {
		synchronized (instanceLock) {
			if (instance != null) {
				// A reused instance keeps all its fields, such as loginInProgress and
				// progressMessage; only its bundle changes. When getArguments() already holds a bundle, that
				// bundle's contents are replaced in place instead of passing a new one to setArguments().
				if (savedInstanceState != null) {
					if (instance.getArguments() != null) {
						instance.getArguments().clear();
						instance.getArguments().putAll(savedInstanceState);
					}
					else {
						instance.setArguments(savedInstanceState);
					}
				}
			}
			else {
				// The constructor also stores itself in instance while this thread already holds
				// instanceLock, which works because Java monitors are reentrant.
				instance = new LoginFragment();
				if (savedInstanceState != null) {
					instance.setArguments(savedInstanceState);
				}
			}
			return instance;
		}
	}

    public LoginFragment() {
		synchronized (instanceLock) {
			// Every construction, not only obtainInstance(), replaces the shared instance, so the
			// most recently built fragment wins. onDestroy() sets it back to null.
			instance = this;
		}
		// Starts false for each new object; only onAttach sets it to true.
		this.attached = false;
	}

	//
	// END STATIC METHODS
	//


	public void clearSessionState() {
		// The connection is refreshed only when a contact list was requested, and the flag is
		// cleared so a second call skips it; clearCurrent runs afterwards, while the session is
		// still current during the refresh.
		SametimeSession session = getSession();
		if (sessionPending) {
			if (session != null) {
				session.getChatManager().refreshConnection();
			}
			sessionPending = false;
		}
		if (session != null) {
			SametimeSession.clearCurrent();
		}
	}

	public final void dismissProgressDialog() {
		// Copied into a local so the null test, isShowing and dismiss act on one dialog even if
		// the field is reassigned; any exception from dismiss is logged at fine level and not
		// rethrown.
		ProgressDialog progressDialog = this.progressDialog;
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			}
			catch (Exception e) {
				AppLogger.fine("%s occurred while dismissing %s", e, progressDialog);
			}
		}
	}

	/**
	 * Runs on back press, and from onDestroy() when disconnected and back was not pressed.
	 */
	public final void logoffCleanup() {
		AppLogger.traceEntry();
		// Clears only the stored password; the user name stays for updateFields on the next start.
		// A null settings means onActivityCreated never ran.
		if (this.settings != null) {
			this.settings.clearPassword();
		}

		// Speech shutdown and log export happen on each cleanup, whether or not a login ever
		// happened.
		STNotificationManager.getInstance().shutdownSpeech();

		new LogSender().exportLogFiles();
	}

    public final String getPasswordText() {
        // Returned as typed, including leading or trailing spaces, unlike the user name.
        return this.passwordView.getText().toString();
    }

    public final String getUsernameText() {
        // Trimmed, so ' user1 ' is saved and compared as 'user1' in saveCredentials.
        return this.usernameView.getText().toString().trim();
    }

    /**
     * The outcome arrives later in run(AccountManagerFuture), since this fragment is passed as the
     * callback; nothing here waits for the token.
     */
    public final void autoLogon() {
		this.autoLogon = hasManagedAccount();

		if (this.autoLogon) {
			// The account is looked up again after hasManagedAccount; a null result here ends the
			// attempt with no request and no message.
			Account account = this.accountHelper.getAccount(this.settings.getUserName());
			if (account != null) {
				this.accountHelper.requestAuthToken(account, "com.ibm.android.sametime.token",
						null, getActivity(), this, null);
			}
		}
		else {
			AppLogger.fine("Auto logon failed, user does not have a managed account");
		}
	}

	/**
	 * Checks only that an account exists for the saved user name; tokens and passwords are not
	 * looked at.
	 */
	public final boolean hasManagedAccount() {
        return this.accountHelper.getAccount(this.settings.getUserName()) != null;
	}

	/**
	 * Does nothing until settings is assigned; onStart calls it on each start when isMdmEnabled()
	 * is true.
	 */
	public void updateFields() {
		if (this.settings != null) {
			// Shown by default and hidden below only for the email-only form, so switching back to
			// a password community makes it reappear.
			this.passwordView.setVisibility(View.VISIBLE);
			// The shown values come from getUserName() and getPassword(). Event
			// 4101 and onResume refill the fields from the same two settings.
			final String username = this.settings.getUserName();
            if(this.usernameView != null) {
                this.usernameView.setText(username);
            }
			final String password = this.settings.getPassword();
            if(this.passwordView != null) {
				// Communities on the SAML flow, and cloud communities, get an email-only form
				// until the auth endpoint is ready: the hint asks for an email address and the
				// password is cleared and hidden. Other communities fill the password only when
				// their savePassword flag is set.
				CommunityPreference activeCommunity = this.settings.getActiveCommunity();
				if((activeCommunity.getLoginFlow() == ChatListenerBase.LoginFlow.SAML_FLOW || activeCommunity.isCloudCommunity()) &&
						!this.settings.isAuthEndpointReady()) {
					this.usernameView.setHint(getString(R.string.BLUEID_LOGIN_EMAIL_ADDRESS_1));
					this.passwordView.setText("");
					this.passwordView.setVisibility(View.GONE);
				}else if (activeCommunity.getBoolean("savePassword")) {
                    this.passwordView.setText(password);
                } else {
                    this.passwordView.setText("");
                }
            }
            if(this.communityView != null) {
                this.communityView.setText(this.settings.getCommunityName());
            }
		}
	}

    /**
     * The session is created and this fragment registered on its chat manager before the login
     * thread starts, so the first callback already finds the listener in place.
     */
    public void startLogon(){
		// username/password are in SametimePreferences
		createSession(null, "", false);
		this.logonWithContext(null);
    }

    /**
     * Called from onResume once the EULA is accepted, and handles at most one item per call in
     * this order: pending auto-login, pending crash notice, a negative stored connection state,
     * then a missing community. Example: pendingAction 8194 with state -1 shows only the crash
     * dialog and leaves -1 stored for the next resume.
     */
    public final void checkConnectionState() {
		int latestConnectionState = this.settings.getLatestConnectionState();
		AppLogger.fine("latestConnectionState = %s", CommunityProxy.stateName(latestConnectionState));

		// Each pending action is reset to 8192 before it acts, so it runs once per queueing.
		if (this.pendingAction == 8193) {
			AppLogger.fine("PendingAction = AUTO_LOGIN");
			this.pendingAction = 8192;
			autoLogon();
		}
		else if (this.pendingAction == 8194) {
			AppLogger.fine("PendingAction = CRASH_NOTICE");
			this.pendingAction = 8192;
			showDialog(6);
		}
		else if (latestConnectionState < 0) {
			// -1 shows the logged-off-elsewhere dialog and -2 the connection-failed dialog; any
			// other negative value shows nothing, and every negative value is reset to 0.
			if (latestConnectionState == -1) {
				showDialog(10);
			}
			else if (latestConnectionState == -2) {
				showDialog(12);
			}
			this.settings.setLatestConnectionState(0);
		}
		else {
			// With no community configured, dialog 8 offers to open the community settings, but
			// only when waitForConfig(500) returns false.
			if (this.settings.getCommunityCount() == 0) {
				if (!MDM.instance().waitForConfig(500)) {
					showDialog(8);
				}
			}
		}
	}

	/**
     * store actual username entered
     */
    public final void saveCredentials() {
    	AppLogger.traceEntry();
        // Views are null before onCreateView; nothing is saved then.
        if (this.usernameView == null || this.passwordView == null) {
        	AppLogger.fine("Error: mUsernameTextView and/getPassword()or mPasswordTextView is null");
            return;
        }
        String username = getUsernameText();

        // On a back press only the user name is written and the cached email is cleared; the
        // password field is not saved.
        if (this.backPressed) {
            this.settings.setUserName(username);
            this.settings.setCachedEmailAddress(null);
		}
		else {
			if (this.settings != null) {
				// A changed user name drops the cached email address. Example: stored 'user1' and
				// field 'user2' clear the cache, then 'user2' and the typed password are stored;
				// an unchanged name keeps the cache.
				if (!this.settings.getUserName().equals(username)) {
					this.settings.setCachedEmailAddress(null);
				}
				this.settings.setUserName(username);
				this.settings.setPassword(getPasswordText());
			}
		}
	}

	/**
	 * The status icon goes on the right for right-to-left locales and on the left otherwise; the
	 * text comes from buildStatusText for the same status.
	 */
	public final void updateStatusButton() {
		final FragmentActivity activity = getActivity();
		final int status = this.settings.getStatus();
		if (BidiTextHelper.getLayoutDirection(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
		    this.statusButton.setCompoundDrawablesWithIntrinsicBounds(null, null, AppUtils.getStatusDrawable(status, false, false, activity), null);
		} else {
		    this.statusButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getStatusDrawable(status, false, false, activity), null, null, null);
	    }
		this.statusButton.setText(this.settings.buildStatusText(status, activity, false));
	}

    // Method used to get MDM lockout message, and start NO MDM Access activity
    public final void showMdmDisabled() {
        AppLogger.fine("MDM access disabled -- Displaying no access activity");
        Intent intent = new Intent(getActivity(), MdmDisableAccessActivity.class);//Creating intent to start new activity
        // The lockout message from the background manager travels as the 'MDM Message' extra; the
        // hosting activity then finishes, so back does not return to the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("MDM Message", SametimeApplication.getBackgroundManager().getBlockMessage());
        startActivity(intent);
        getActivity().finish(); //Close current activity
    }

	/**
	 * Checks run in order and each failure returns before any session exists: lockout flag,
	 * community count, login-required dialog, password, user name. Only after all pass are account
	 * credentials stored, rotation locked, preferences saved, the progress dialog shown and
	 * startLogon called.
	 */
	public final void logon() {
		if (isMdmEnabled()) {
			AppLogger.traceEntry();
			try {
				// Device info logging is best effort; its exceptions are swallowed so they do not
				// stop the login.
				AppLogger.info(AppUtils.getDeviceInfo(getActivity()));
			}
			catch (Exception e) {
				AppLogger.fine("Intentionally ignoring exceptions here");
			}
	
			// Clears any stored -1 or -2 so checkConnectionState does not show an old logoff
			// dialog on the next resume.
			this.settings.setLatestConnectionState(0);
	
			if (this.settings.getCommunityCount() == 0) {
				showDialog(8);
				return;
			}
			
			LoginDialogFragment dialog;
			if (getFragmentManager() != null) {
				// When login is required, dialog 7 collects proxy credentials seeded with the
				// typed values; its OK button reaches onDialogResult(7), which calls logon() again
				// from the top.
				if (this.settings.isLoginRequired()) {
					dialog = createDialog(7);
					Bundle args = new Bundle();
					args.putString("userName", getUsernameText());
					args.putString("password", getPasswordText());
					dialog.setArguments(args);
					dialog.show(getFragmentManager(), "dialog");
					return;
				}
			}
			else {
				AppLogger.fine("FragmentManager is null");
			}
			String password = this.passwordView.getText().toString();
			// The password check applies only while the field is visible, so the email-only form
			// passes with an empty password. Example: '   ' in a visible field makes
			// hasNonWhitespace return false and shows the fill-password toast.
			if (!HtmlUtils.hasNonWhitespace(password) && this.passwordView.getVisibility() == View.VISIBLE) {
				showToast(R.string.LOGIN_ERROR_FILL_PASSWORD,Toast.LENGTH_LONG);
				return;
			}
			String username = this.usernameView.getText().toString();
			// The user name is checked whatever form is shown.
			if (!HtmlUtils.hasNonWhitespace(username)) {
				showToast(R.string.LOGIN_ERROR_FILL_USERID,Toast.LENGTH_LONG);
				return;
			}
	
			if (!this.autoLogon) {
				this.accountHelper.storeCredentials(username, password);
			}
	
			// Rotation stays locked for the attempt. onCountChanged and onResume set the orientation
			// back to unspecified.
			AppUtils.lockToRotation(getActivity());
			saveCredentials();
			
			// Before onAttach the progress dialog and its message are skipped and the attempt runs
			// without one.
			if (attached) {
				progressMessage = getResources().getString(R.string.MSG_LOGIN_CONNECTING);
				progressDialog = showLoginProgress(getActivity(), "", progressMessage, true);
			}
			startLogon();
		}
	}

	public final void showDialogIfResumed(int id) {
		// The progress dialog is always dismissed, but the error dialog shows only when isResumed() is
		// true.
		dismissProgressDialog();
		if (isResumed()) {
			showDialog(id);
		}
	}

	/**
	 * Marks the notification manager as disconnected; most failure events in handleMessage call it
	 * before their dialog.
	 */
	public final void disableNotifications() {
		STNotificationManager.getInstance().setConnected(false);
    }

	@Override
	public void onStart() {
		super.onStart();
		// Notifications from an earlier session are cleared and pendingAction starts from none on
		// each start.
		STNotificationManager.getInstance().clearAllNotifications();
		freshInstall = settings.isFirstInstall();
		pendingAction = 8192;
		// A previous status of 1 is read once and reset to 0, so the crash notice is queued on one
		// start only.
		int previousStatus = this.settings.getSametimePreviousStatus();
		if (previousStatus != 0) {
			this.settings.setSametimePreviousStatus(0);
		}
		if(isMdmEnabled()) {
		int latestConnectionState = this.settings.getLatestConnectionState();
		AppLogger.fine("isFreshInstall: %b, isReinstanced: %b, latestConnectionState: %s", freshInstall, this.reinstated, CommunityProxy.stateName(latestConnectionState));
		// Auto-login is queued on a fresh install, or when the fragment was not restored,
		// automatic login and password saving are on and the stored state is at least 3. A crash
		// notice set below replaces it; example: fresh install with previous status 1 ends with
		// 8194.
		if (freshInstall || (!this.reinstated && this.settings.isAutologin() && latestConnectionState >= 3 && this.settings.isSavePassword())) {
			AppLogger.fine("PENDING_ACTION_AUTO_LOGIN getAutomaticLogin(): %b, getSavePassword(): %b", this.settings.isAutologin(), this.settings.isSavePassword());
			pendingAction = 8193;
		}
		if (previousStatus == 1) {
			pendingAction = 8194;
		}
		// Reset so a back press from an earlier visit does not change how saveCredentials and
		// onDestroy behave.
		backPressed = false;
		updateFields();
		}
		else {
			showMdmDisabled();
		}
    }
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLogger.traceEntry();
		super.onActivityCreated(savedInstanceState);

		// context, settings and accountHelper are set first because the rest of this method and
		// most other methods use them.
		context = getActivity();

		this.settings = SametimePreferences.getInstance();
		this.accountHelper = AccountHelper.getInstance();

		this.freshInstall = settings.isFirstInstall();

		// Fields default to false on a new object, so true here means this same fragment object
		// outlived its earlier view during a login; it listens to the chat manager again and shows
		// a new dialog with the saved progress text.
		if (this.loginInProgress) {
			AppLogger.fine("Entered onActivityCreated() in middle of login...");
			CommunityProxy account = getCommunityProxy();
			if (account != null) {
				account.addListener(this);
			}
			this.progressDialog = showLoginProgress(this.context, "", this.progressMessage, true);
		}

		// The voice data check starts only when speech is not ready and chat speech or speech
		// notifications are enabled, and only if some activity can handle the check intent.
		if (! STNotificationManager.getInstance().isTtsReady() && (this.settings.isEnableChatSpeech() || this.settings.isEnableSpeechNotification())) {
			// Check to see if a recognizable activity can be found for the CHECK_TTS_DATA intent
			PackageManager pm = this.context.getPackageManager();
			Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			if ((pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)) != null) {
				// Request code 8193 is answered in onActivityResult. It shares its value with
				// the auto-login pending action, but the two are never compared.
				startActivityForResult(intent, 8193);
			}
			else {
				AppLogger.fine("device does not recognize ACTION_CHECK_TTS_DATA intent.");
			}
		}
        // Phones get the options menu; tablets use the info popup built in onCreateView.
        setHasOptionsMenu(!SametimeApplication.isTablet());

		TranscriptManager.setupTranscriptDir(this.context, freshInstall);

		// When config is incomplete, a config check is requested if the background manager exists,
		// then waitForConfig(1000) is called; its result is not used here.
		if(!isMdmEnabled()) {
			showMdmDisabled();
		}

		else if(!(MDM.instance().isRequestConfigComplete())) {
			AppLogger.fine("MDM requestConfig not complete, try again");
			MdmController backgroundManager = SametimeApplication.getBackgroundManager();
			if(backgroundManager != null) {
				backgroundManager.checkConfig();
			}
			MDM.instance().waitForConfig(1000);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen while locked out ends the whole process instead of pausing it.
		if(!isMdmEnabled()) {
			System.exit(0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// instance is cleared first so getInstance stops returning this fragment while cleanup
		// runs.
		synchronized (instanceLock) {
			instance = null;
		}
		// Removing the listener stops the chat manager from calling back into this destroyed
		// fragment.
		CommunityProxy account = getCommunityProxy();
		if (account != null) {
			account.removeListener(this);
		}
		dismissProgressDialog();
		SametimePreferences settings = this.settings;
		if (settings != null) {
			int latestConnectionState = settings.getLatestConnectionState();
			AppLogger.fine("LoginFragment.onDestroy() latestConnectionState = %s", CommunityProxy.stateName(latestConnectionState));
			// logoffCleanup runs here only when disconnected (state 0) and the exit was not a back
			// press; a back press takes its own path in onBackPressed.
			if (latestConnectionState == 0 && !backPressed) {
				logoffCleanup();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The method keeps going after starting the lockout screen.
		if(!isMdmEnabled()) {
			showMdmDisabled();
		}

		// Any current session is dropped so this screen starts without one.
		SametimeSession.clearCurrent();

        STNotificationManager.getInstance().clearAllNotifications();

		// A non-null bundle marks a restored fragment, and onStart() then suppresses auto-login.
		reinstated = (savedInstanceState != null);
		AppLogger.fine("is re-instated: %s", reinstated);

		// If isInForeground() is still true here, the process ended while in the foreground. onResume
		// clears the flag and retries the login.
		if (SametimeApplication.isInForeground())
		{
			AppLogger.fine("Show toast to indicate process killed ");
			Toast.makeText(getActivity(), R.string.PROCESS_KILLED_BY_OS, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.attached = true;
	}

    /**
     * The dialog id becomes the target request code; onCreateDialog reads it to pick the content
     * and deliverResult returns it to onDialogResult.
     */
    public final LoginDialogFragment createDialog(int id) {
         LoginDialogFragment dialog = new LoginDialogFragment();
         dialog.setTargetFragment(this, id);
         return dialog;
     }

     /**
      * All dialogs share the tag 'dialog'; nothing is shown when the fragment has no manager.
      */
     public final void showDialog(int id) {
         if (getFragmentManager() != null) {
             LoginDialogFragment dialog = createDialog(id);
             dialog.show(getFragmentManager(), "dialog");
         } else {
             AppLogger.fine("FragmentManager is null)");
         }
     }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
         
    	AppLogger.traceEntry();

        // The three text fields found here are the ones updateFields, logon and saveCredentials
        // read and write.
        View view = inflater.inflate(R.layout.login, container, false);
        
        this.communityView = (TextView)view.findViewById(R.id.community);
        this.usernameView = (TextView) view.findViewById(R.id.username);
        this.passwordView = (TextView)view.findViewById(R.id.password);

        SametimeApplication.getBidiTextHelper().applyCurrentDirection(this.communityView, true);

        // Right-to-left locales right-align the product name.
        if (BidiTextHelper.getLayoutDirection(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
            ((TextView) view.findViewById(R.id.productname)).setGravity(Gravity.RIGHT);
        }
		this.statusButton = (Button)view.findViewById(R.id.status_button);
		if (this.statusButton != null) {
		    this.statusButton.setOnClickListener(this);
		}

		this.loginButton = (Button)view.findViewById(R.id.login_button);
        if (this.loginButton != null) {
            this.loginButton.setOnClickListener(this);
        }

        // On phones the info layout is hidden; on tablets it opens InfoPopupMenu through onClick.
        this.infoLayout = view.findViewById(R.id.info_layout);
        if (this.infoLayout != null) {
        	if (SametimeApplication.isTablet()) {
	        	this.infoMenu = new InfoPopupMenu();
	        	this.infoLayout.setOnClickListener(this);
        	}
        	else {
        		this.infoLayout.setVisibility(View.GONE);
        	}
        }
    	return view;
	}

    @Override
   	public void onClick(View view) {
   		if (view == this.loginButton) {
   			// Authentication mode 0 is written to the default shared preferences before the manual
   			// logon starts.
   			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
   			if (prefs != null) {
   				AuthenticationPrefs.setAuthenticationMode(prefs, 0);
   			} else {
   				AppLogger.fine("prefs is null");
   			}
			// A button press always starts a manual login, with auth mode 0 and an empty token.
			// createSession then passes an empty string to setToken rather than a managed-account
			// token.
			this.authToken = "";
   			logon();
   		}
   		else if (view == this.statusButton) {
   			// The status picker is added on top of the login view with its class name as tag,
   			// which onBackPressed uses to find and remove it; commitAllowingStateLoss avoids an
   			// exception if state is already saved.
   			FragmentTransaction ft = getFragmentManager().beginTransaction();
   			ft.add(com.pelrara.android.R.id.fragment_container, StatusViewFragment.newInstance(), StatusViewFragment.class.getName());
   			ft.commitAllowingStateLoss();
   		}
   		else if (view == this.infoLayout) {
   			InfoPopupMenu popupMenu = this.infoMenu;
			if (popupMenu != null) {
				popupMenu.showMenu(getActivity(), view);
			}
   		}
   	}

    /**
     * Returns true when back only closed the status view, so the press is consumed; otherwise it
     * runs logoffCleanup and returns false so the caller can go on.
     */
    public boolean onBackPressed() {
        AppLogger.traceEntry();
        // Set first, so saveCredentials() and onDestroy() take their back-press paths even when only the
        // status view gets closed.
        backPressed = true;
		FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment f = fm.findFragmentByTag(StatusViewFragment.class.getName());

            if (f != null) {
            	FragmentTransaction ft = fm.beginTransaction();
            	ft.remove(f);
	    	    ft.commitAllowingStateLoss();
	            // The status may have changed in the picker, so the button is refreshed.
	            updateStatusButton();
	            return true;
            }
        }
        logoffCleanup();
    	return false;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        AppLogger.fine("item = %s", item);
        FragmentActivity activity = getActivity();

        // A null activity is only logged; the menu actions below still receive it.
        if (activity == null) {
            AppLogger.warning("LoginFragment.onOptionsItemSelected: Activity is null");
        }

        switch (item.getItemId()) {
        case R.id.menu_settings_item:
            AppUtils.openPreferences(activity);
            return true;

        case R.id.menu_connectivity_item:
            openCommunityPreference(activity);
            return true;

        case R.id.menu_about_item:
            AppUtils.showAbout(activity);
            return true;
        }

        // Unknown items return false so other handlers can take them.
        return false;
    }

	public final void openCommunityPreference(Activity activity) {
		// Typed credentials are saved before leaving for the community settings, so they are there
		// when the screen resumes.
		saveCredentials();
		if (activity != null) {
			startActivity(new Intent(activity, ManageCommunityPreference.class));
		}
	}

    public void onDialogResult(int target, int result, Intent data) {
        // Only dialogs 7 and 8 have follow-ups; result and data are ignored and other ids do
        // nothing.
        AppLogger.fine("onDialogResult(%d, %d, %s)", target, result, data);
        switch (target) {
        case 7: // proxy credentials entered
            logon();
            break;

        case 8: // edit community notice confirmed
            openCommunityPreference(getActivity());
            break;
        }
    }

	/**
	 * Used on tablets through info_layout. Items go to onOptionsItemSelected(MenuItem) just like the options menu.
	 */
	public class InfoPopupMenu implements PopupMenu.OnMenuItemClickListener {
		/**
		 * Builds the same items as onCreateOptionsMenu on phones, the login and basic menus
		 * without the logoff item, anchored to the tapped view.
		 */
		public void showMenu(Context context, View v) {
			PopupMenu popup = new PopupMenu(context, v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.login_menu, popup.getMenu());
			inflater.inflate(R.menu.basic_menu, popup.getMenu());
			popup.getMenu().removeItem(R.id.menu_logoff_item);
			popup.setOnMenuItemClickListener(this);
			popup.show();
		}

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			return LoginFragment.this.onOptionsItemSelected(menuItem);
		}
	}

		/**
		 * One dialog class serves every id; onCreateDialog picks title, message and buttons from
		 * the target request code set in createDialog.
		 */
		public static class LoginDialogFragment extends DialogFragment {

		/**
		 * These views are set only by createProxyCredsView, used for ids 7 and 9.
		 */
		public CheckBox reuseCredsCheckBox;

         public EditText proxyUsernameEdit;
         public EditText proxyPasswordEdit;

         public Button okButton;

		/**
		 * OK is enabled only while both fields hold text. Example: user 'u' and an empty password
		 * leave it disabled; typing one password character enables it.
		 */
		public final TextWatcher credsTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				Editable user = LoginDialogFragment.this.proxyUsernameEdit.getText();

				LoginDialogFragment.this.okButton.setEnabled(user.length() > 0 && LoginDialogFragment.this.proxyPasswordEdit.getText().length() > 0);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
		};

		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Defaults give a login-error title, the unable-to-login message and an OK button;
			// cases override some of these or return their own dialog, and an unknown id returns
			// null.
			final FragmentActivity activity = getActivity();
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

			int appNameId = com.pelrara.android.R.string.app_name;

			int titleId = R.string.LOGIN_ERROR;
			int messageId = R.string.LOGIN_ERROR_UNABLE_LOGIN;
			String messageStr = null;
			boolean needsOKButton = true;
			final SametimePreferences snp = SametimePreferences.getInstance();
			switch (getTargetRequestCode()) {

            // Uses the defaults unchanged.
            case 1: // login failed
                AppLogger.warning("Unable to connect to Connections Chat due to a connection error. Try again later or check your settings.");
                break;

            case 7: { // proxy credentials input
                AppLogger.fine("Showing input proxy creds popup");
                Bundle savedInstance = getArguments();
                if (savedInstance != null) {
                    String username = savedInstance.getString("userName");
                    String password = savedInstance.getString("password");

                    View view = createProxyCredsView(activity, username, password);
                    return dialog.setTitle(appNameId)
                        .setView(view)
                        .create();
                }
                AppLogger.fine("Bundle is null");
            }
            // without arguments the edit community notice is shown

            case 8: // edit community notice
                AppLogger.fine("Showing edit community notice popup");
                titleId = appNameId;
                messageId = R.string.MSG_NOTICE_EDIT_COMMUNITY;
                 needsOKButton = false;

                 // Both buttons share this listener, but only the positive one reports back,
                 // leading onDialogResult(8) to open the community settings; cancel and back do
                 // nothing more.
                 DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         if (which == DialogInterface.BUTTON_POSITIVE) {
                             deliverResult(0, null);
                         }
                     }
                 };

                 dialog.setPositiveButton(R.string.Category_Server_Community, l)
                     .setNegativeButton(com.pelrara.android.R.string.cancel_button, l)
                     .setCancelable(true);
                 break;

            case 6: // crash detected
                AppLogger.fine("Abnormal application exit was detected.  Do you want to send logs to report this issue?");
                titleId = appNameId;
                messageId = R.string.LOGIN_CRASH_DETECTION;
                 needsOKButton = false;
                 // Yes sends logs in the background with the activity; No just closes.
                 dialog
                     .setPositiveButton(com.pelrara.android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             new LogSender().sendLogsInBackground(getActivity(), true);
                         }
                     })
                     .setNegativeButton(com.pelrara.android.R.string.no, null);
                break;

            case 3: // server unavailable
                AppLogger.warning("Sametime server is temporarily unavailable.");
                titleId = R.string.LOGIN_ERROR;
                messageId = R.string.LOGIN_ERROR_SERVER_UNAVAILABLE;
                break;

            case 4: // restricted server address
                AppLogger.warning("This server address is not allowed due to restricted access.");
                titleId = R.string.LOGIN_ERROR;
                messageId = R.string.LOGIN_ERROR_RESTRICTED;
                break;

            case 5: // bad credentials
                AppLogger.warning("The log in information does not match any existing accounts. Check your user ID and password.");
                titleId = R.string.LOGIN_ERROR;
                messageId = R.string.LOGIN_ERROR_BAD_CREDENTIALS;
                break;

            case 12: // connection failed
                AppLogger.info("An unexpected error occurred while connecting to the Connections Chat server.");
                titleId = appNameId;
                messageId = R.string.LOGIN_ERROR_CONNECT_FAILED;
                 needsOKButton = false;
                 // needsOKButton is off because this case adds its own OK button with no listener.
                 dialog.setPositiveButton(com.pelrara.android.R.string.ok_button, null);
                break;

            case 10: // logged off by another device
                AppLogger.info("You have been disconnected from Connections Chat because you logged in on a different device.");
                titleId = R.string.ALERT_LOGGED_OFF_TITLE;
                messageId = R.string.ALERT_LOGGED_OFF_TEXT;
                 needsOKButton = false;
                 dialog.setPositiveButton(com.pelrara.android.R.string.ok_button, null);
                break;

            case 13: // policy restrictions
                AppLogger.warning("You are attempting to connect to a Sametime server that is not licensed for mobile access. Contact your Sametime administrator for more information.");
                titleId = R.string.LOGIN_ERROR;
                messageId = R.string.LOGIN_ERROR_POLICY_RESTRICTIONS;
                break;

                // Ids 15 to 22 and 24 change only the message and keep the login-error title and
                // default OK; several ids share one message.
                case 15:
                    titleId = R.string.LOGIN_ERROR;
                    messageId = R.string.PASSWORD_EXPIRED;
                    break;

                case 16:
                case 17:
                case 20:
                    titleId = R.string.LOGIN_ERROR;
                    messageId = R.string.ACCOUNT_LOCKED_OR_SUSPENDED;
                    break;
                case 24:
                    titleId = R.string.LOGIN_ERROR;
                    messageId = R.string.LOGIN_ERROR_INVALID_IP;
                    break;
                case 18:
                case 22:
                    titleId = R.string.LOGIN_ERROR;
                    messageId = R.string.UNKNOWN_DEVICE;
                    break;
                case 19:
                    titleId = R.string.LOGIN_ERROR;
                    messageId = R.string.UNAUTHORIZED_APP;
                    break;
                case 21:
                    titleId = R.string.LOGIN_ERROR;
                    messageId = R.string.AUTH_ERROR;
                    break;
                // Id 23 keeps every default.
                case 23:
                    AppLogger.fine("Custom Authentication error");
                    break;

                case 9: { // authenticating proxy handshake failed
                    AppLogger.warning("Connections Chat is not able to authenticate. Verify that the user ID and password in the Authenticating Proxy settings are correct and log in again.");
                    boolean needAuth = snp.isAuthProxyEnabled();
                    // The credentials view appears only when isAuthProxyEnabled() is true and
                    // isAuthProxyReuseCredentials() is false. Otherwise this is a plain error with OK.
                    if (needAuth && !snp.isAuthProxyReuseCredentials()) {
                        View view = createProxyCredsView(activity, snp.getUserName(), snp.getPassword());
                        return dialog.setTitle(appNameId)
                            .setView(view)
                            .create();
                    } else {
                    	titleId = R.string.LOGIN_ERROR;
                    	messageId = R.string.LOGIN_ERROR_BAD_PROXY_CREDENTIALS;
                    }
                    break;
                }
                case 11: // untrusted certificate
                    // Host and community are formatted into the message; messageStr takes
                    // precedence over messageId below.
                    String hostname = snp.getServerUriString();
                    String communityName = snp.getCommunityName();
            	    AppLogger.warning("There is a problem with the certificate from " + hostname + 
                        ". The certificate cannot be validated because the certificate issuer is not trusted. " + 
                        "If you want to allow untrusted certificates for the " + communityName + 
                        " community, check the settings for this community.");
                    messageStr = getString(R.string.LOGIN_ERROR_UNTRUSTED_CERT, 
                                    new Object[] {hostname, communityName});
                    break;
                    
                case 14: // MDM lockout
					AppLogger.fine("Showing lockout dialog");
					titleId = R.string.LOCKOUT_DIALOG_TITLE;
					// The lockout text from the background manager replaces the default message,
					// under the lockout title.
					messageStr = SametimeApplication.getBackgroundManager().getBlockMessage();
					break;

            default:
                 return null;
        }

            // The listener is empty; the alert dialog closes by itself on the button click.
            if (needsOKButton) {
                dialog.setPositiveButton(com.pelrara.android.R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }

			// messageId is resolved only when no case built a string.
			if (messageStr == null) {
				messageStr = getString(messageId);
			}
            return dialog.setTitle(titleId)
                .setMessage(messageStr)
                .create();
        }
        /**
         * When reuse is on, the fields are disabled and show the login user name and password
         * passed in; otherwise they show the last saved proxy credentials. Example: reuse off with
         * saved proxy user 'p1' shows 'p1' in an editable field.
         */
        public final View createProxyCredsView(final Activity activity, final String username, final String password) {
             View view = View.inflate(activity, R.layout.input_proxy_creds, null);

			this.reuseCredsCheckBox = (CheckBox)view.findViewById(R.id.checkReuseCreds);
            this.proxyUsernameEdit = (EditText)view.findViewById(R.id.proxy_username);
            this.proxyPasswordEdit = (EditText)view.findViewById(R.id.proxy_password);

            this.okButton = (Button)view.findViewById(R.id.ok_button);

             // Preset the fields with the last proxy credentials
             final SametimePreferences snp = SametimePreferences.getInstance();
             final String lastProxyUser = snp.getProxyUserName();
             final String lastProxyPass = snp.getProxyPassword();

			final boolean isConfigReprovisioned = snp.isAuthProxyReuseCredentials();

			this.reuseCredsCheckBox.setChecked(isConfigReprovisioned);

             this.proxyUsernameEdit.setEnabled(!isConfigReprovisioned);
             this.proxyPasswordEdit.setEnabled(!isConfigReprovisioned);

            this.proxyUsernameEdit.setText(isConfigReprovisioned ? username : lastProxyUser);
            this.proxyPasswordEdit.setText(isConfigReprovisioned ? password : lastProxyPass);

			// On toggle, OK is first computed from the old texts, then the setText calls fire
			// credsTextWatcher, which recomputes it from the new texts alone without looking at
			// the box.
			this.reuseCredsCheckBox.setOnCheckedChangeListener(
                 new CompoundButton.OnCheckedChangeListener() {
                     @Override
                    public void onCheckedChanged(CompoundButton v, boolean isChecked) {

                         if (LoginDialogFragment.this.proxyUsernameEdit != null && LoginDialogFragment.this.proxyPasswordEdit != null) {

                             LoginDialogFragment.this.proxyUsernameEdit.setEnabled(!isChecked);
                             LoginDialogFragment.this.proxyPasswordEdit.setEnabled(!isChecked);

                             LoginDialogFragment.this.okButton.setEnabled(isChecked ||
                                 (LoginDialogFragment.this.proxyUsernameEdit.getText().length() > 0 &&
                                         LoginDialogFragment.this.proxyPasswordEdit.getText().length() > 0));

                             LoginDialogFragment.this.proxyUsernameEdit.setText(isChecked ? username : lastProxyUser);
                             LoginDialogFragment.this.proxyPasswordEdit.setText(isChecked ? password : lastProxyPass);
                         }
                    }
                }
            );

			// Watchers are added after the initial setText, so presetting does not touch OK; the
			// button starts disabled and changes only when a field changes or the box is toggled.
			this.proxyUsernameEdit.addTextChangedListener(this.credsTextWatcher);
			this.proxyPasswordEdit.addTextChangedListener(this.credsTextWatcher);

			this.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					// A checked box stores only the reuse flag; typed values are stored only when
					// it is unchecked. Either way the target gets result 0 before dismiss().
					if (LoginDialogFragment.this.reuseCredsCheckBox.isChecked() == true) {
						snp.setAuthProxyReuseCredentials(true);
                    } else {

						final String proxyUsername = LoginDialogFragment.this.proxyUsernameEdit.getText().toString();
						final String proxyPassword = LoginDialogFragment.this.proxyPasswordEdit.getText().toString();

                        snp.setProxyCredentials(proxyUsername, proxyPassword);
					}

                    deliverResult(0, null);
                     dismiss();
                }
            });

			this.okButton.setEnabled(false);

             return view;
        }

         /**
          * The request code, not the result, tells the target which dialog answered; a target
          * other than LoginFragment is only logged.
          */
         public void deliverResult(int result, Intent data) {
             Fragment f = getTargetFragment();
             if (f instanceof LoginFragment) {
                 ((LoginFragment)f).onDialogResult(getTargetRequestCode(), result, data);
             } else {
                 AppLogger.fine("LoginDialog.getTargetFragment() did not return LoginFragment");
             }
         }
    }

    //
    // START UIEVENTLISTENER/PROXYLISTENER
    //

	public void logonWithContext(final Context ctx){
		AppLogger.traceEntry();
		// login() runs on a new thread named LoginFragment.logon and uses the current session, so
		// createSession must have run first; results come back through the listener methods.
		final Runnable logon = new Runnable() {
            @Override
			public void run() {
				try {
					// A null context makes login reload the settings. The flags are set only after that
					// call returns, so an exception leaves loginInProgress unchanged.
					SametimeSession.getCurrent().getChatManager().login(ctx == null);
					loginInProgress = true;
					sessionPending = false;
				}
				catch (Exception e) {
					AppLogger.info(e, "logon thread exception (due to login cancelled?)");
				}
			}
		};
		AppLogger.fine("launching thread LoginFragment.logon");
		new Thread(logon, "LoginFragment.logon").start();
	}

	@Override
    public void onLoginResult(int result, String full_name, String user_id,
			int status, String status_msg) {
		// The session is read once; on a failure this fragment stops listening to the chat manager
		// before the event is raised.
		SametimeSession session = getSession();
		int loginEvent;
		// A non-zero result is a failure mapped to an event below; 0 goes on to the contact list.
		if (result != 0) {
			AppLogger.fine("error %d", result);
			if (session != null) {
				session.getChatManager().removeListener(this);
			}
			// map the server result code to the login event shown by handleMessage
			switch (result)
			{
			// Example: result 401 becomes event 4117, which handleMessage turns into dialog 16,
			// the locked-or-suspended message. Codes 2 and 12 both become 4105 (bad credentials),
			// and any unlisted code becomes 4098.
			case 1:
				loginEvent = 4100;
				break;
			case 2:
				loginEvent = 4105;
				break;
			case 101:
				loginEvent = 4113;
				break;
			case 410:
				loginEvent = 4124;
				break;
            case 455:
                loginEvent = 4125;
                break;
            case 12:
				loginEvent = 4105;
				break;
            case 19:
            	loginEvent = 4115;
                break;
			case 102:
				loginEvent = 4114;
				break;
			case 400:
				loginEvent = 4116;
				break;
			case 401:
				loginEvent = 4117;
				break;
			case 404:
				loginEvent = 4120;
				break;
			case 407:
				loginEvent = 4123;
				break;
			case 402:
				loginEvent = 4118;
				break;
            case 403:
                loginEvent = 4119;
                break;
			case 405:
				loginEvent = 4121;
				break;
			case 406:
			    loginEvent = 4122;
			    break;
			default:
				loginEvent = 4098;
				break;
			}
			onEvent(loginEvent);
			// After the event the attempt ends: loginInProgress goes false and the current session
			// is cleared.
			this.loginInProgress = false;
			SametimeSession.clearCurrent();
		}
        else {
			AppLogger.fine("username= %s, userid=%s, status=%d, statusMsg=%s", full_name, user_id, status, status_msg);

			if (session != null) {
				AppLogger.fine("retreiving buddylist");
				// On success the own user's data is stored, this fragment listens for the
				// contact-list count finished in onCountChanged, the list is requested, and event
				// 4102 changes the progress text.
				session.updateSelf(user_id, full_name, status, status_msg);
				session.getConversations().addListener(this);
				session.getChatService().requestContactList();
				this.sessionPending = true;
				onEvent(4102);
			}
            else {
				AppLogger.fine("SametimeSession is null - could not retrieve contact list");
			}
		}
	}

	@Override
	public void onResult(int result, String msg) {
		// 310 shows the password field and closes the progress dialog so a password can be typed;
		// the view work is posted to the UI thread.
		if (result == 310) // password required
		{
			Activity activity = getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					passwordView.setVisibility(View.VISIBLE);
					passwordView.requestFocus();
					dismissProgressDialog();
				}
			});
		}
		else if(result == 311) // advanced form login
		{
			// onActivityResult handles request code 33 as the advanced-form result.
			AdvancedFormLauncher.startAdvancedForm(getActivity(),this,msg);
		}else if (result == 312) // login flow discovered
		{
			//if msg is empty or "false" the auth process should be normal
			if(!TextUtils.isEmpty(msg) && !msg.equals("false"))
			{
				// A message other than empty or 'false' switches the active community to the SAML
				// flow and starts the web login with the message as cookie name and the community
				// user name as value; onActivityResult reads request code 66 as the SAML result.
				getSametimePreferences().getActiveCommunity().setLoginFlow(ChatListenerBase.LoginFlow.SAML_FLOW);
				startProxyLogin(getActivity(), msg, getSametimePreferences().getActiveCommunity().getUserName());
			}else{
				// msg is empty or "false"
				getSametimePreferences().getActiveCommunity().setLoginFlow(ChatListenerBase.LoginFlow.NORMAL_FLOW);
				Activity activity = getActivity();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						passwordView.setVisibility(View.VISIBLE);
						passwordView.requestFocus();
						dismissProgressDialog();
					}
				});
			}
		}
	}

    // Handle progress
	@Override
	public boolean handleMessage(Message msg) {
		AppLogger.fine("msg: %d, isResumed: %b", msg.what, isResumed());
		// Returns true for each event number listed and false otherwise. Failure events mostly end
		// in showDialogIfResumed, which dismisses the progress dialog whether or not the error
		// dialog appears.
		switch (msg.what) {

			// Event 9 comes from onCountChanged after a count of 0.
			case 9: // login succeeded
		    	dismissProgressDialog();
        		break;

            case 4102:
            	updateProgressMessage(R.string.MSG_LOGIN_CONTACT_LIST);
            	break;

            case 4103:
            	updateProgressMessage(R.string.MSG_LOGIN_PROGRESS);
            	break;

			// A generic failure after a token was received retries once: the flag is cleared, then
			// logon() starts a new session with the token still in authToken. A second 4098 shows
			// dialog 1.
			case 4098:
				if(!this.authTokenReceived) {
					disableNotifications();
					clearSessionState();
					showDialogIfResumed(1);
				} else {
					this.authTokenReceived = false;
					logon();
				}
            	break;

        case 4100:
        	disableNotifications();
        	clearSessionState();
            showDialogIfResumed(3);
			break;

		// Refills the fields from settings without touching visibility; the password is written
		// only when saving is on.
		case 4101:
				String username = this.settings.getUserName();
				if (username != null) {
					this.usernameView.setText(username);
				}
				if (this.settings.isSavePassword()) {
					this.passwordView.setText(settings.getPassword());
				}
			break;

		case 4104:
			showDialogIfResumed(4);
			break;

		case 4105:
			disableNotifications();
			showDialogIfResumed(5);
			break;

		case 4112:
			showDialogIfResumed(6);
			break;

		case 4113:
			disableNotifications();
			showDialogIfResumed(9);
			break;

		// The untrusted certificate case clears the session but leaves notifications as they are.
		case 4114:
			clearSessionState();
			showDialogIfResumed(11);
			break;

		case 4115:
			disableNotifications();
			showDialogIfResumed(13);
			break;

		case 4116:
			disableNotifications();
			showDialogIfResumed(15);
			break;

        case 4117:
            disableNotifications();
            showDialogIfResumed(16);
	       	break;

        case 4118:
            disableNotifications();
            showDialogIfResumed(17);
	       	break;

        case 4119:
            disableNotifications();
            showDialogIfResumed(18);
	       	break;

        case 4120:
        	disableNotifications();
        	showDialogIfResumed(19);
        	break;

		case 4121:
			disableNotifications();
			showDialogIfResumed(20);
			break;

		case 4122:
			disableNotifications();
	       	showDialogIfResumed(21);
	       	break;

		case 4123:
			disableNotifications();
			showDialogIfResumed(22);
			break;

        case 4124:
            disableNotifications();
            showDialogIfResumed(23);
            break;

		case 4125:
		    showDialogIfResumed(24);
            break;
		default:
			return false;
		}
		return true;
	}
    
    public final void updateProgressMessage(int id) {
    	ProgressDialog dialog = this.progressDialog;
       	if (dialog != null && dialog.isShowing()) {	
        	// Stored so onActivityCreated can rebuild the dialog with the same text. Nothing changes while no
        	// dialog is showing.
        	this.progressMessage = getResources().getString(id);
        	dialog.setMessage(this.progressMessage);
       	}
    }

	/**
	 * A null context takes the activity's base context, so getActivity() must be non-null then.
	 * The new session becomes current and this fragment listens to its chat manager before any
	 * login starts.
	 */
	public SametimeSession createSession(Context baseContext, String server, boolean proxyLogin) {
		// reset push mode
		AppUtils.resetPushMode();
		// The cached IP address is cleared for each new session.
		this.settings.setCachedIpAddress(null);

		Context sessionContext = baseContext == null ? getActivity().getBaseContext() : baseContext;
		SametimeSession session = new SametimeSession(sessionContext);
		SametimeSession.setCurrent(session);
		CommunityProxy account = session.getChatManager();
		account.addListener(this);
		account.setToken(this.authToken);
		// The server URL and smart-cloud flag are set only for a caller-supplied context. startLogon() passes null,
		// so neither is set on that path.
		if (baseContext != null) {
			account.setServerUrl(server);
			account.setSmartCloud(proxyLogin);
		}
		return session;
	}

	public final ProgressDialog showLoginProgress(Context context, CharSequence title,
			CharSequence message, boolean indeterminate) {
		AppLogger.fine("show login progress dialog");
		// A null message is shown as empty text; the dialog can be cancelled with back.
		ProgressDialog result = ProgressDialog.show(context, title, message == null ? "" : message, indeterminate);
		result.setCancelable(true);
		// Cancelling calls cancelLogin() on the current chat manager before clearSessionState() drops
		// the session, then ends the attempt.
		result.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
			public void onCancel(DialogInterface dialog) {
				AppLogger.fine("login cancelled");
				SametimeSession session = SametimeSession.getCurrent();
				if (session != null) {
					session.getChatManager().cancelLogin();
				}
				clearSessionState();
				loginInProgress = false;
			}
		});

		return result;
	}

	/**
	 * Typed credentials are saved before the SAML activity is launched, and the progress dialog is
	 * closed even when activity is null.
	 */
	public final void startProxyLogin(Activity activity, String cookieName, String value) {
		saveCredentials();
		if (activity != null) {
			SamlLauncher.launchSamlActivity(getActivity(), this, cookieName, value);
		}
		dismissProgressDialog();
	}

	@Override
	public void onLogout(int code) {
		// A logout only ends the in-progress flag; dialogs and session are left alone.
		this.loginInProgress = false;
	}

	@Override
	public void onStateChanged(int state) {
		// State 1 updates the progress text through event 4103; other states are ignored.
		if (state == 1) {
			onEvent(4103);
		}
	}

	@Override
	public void onCountChanged(int count) {
		// A count of 0 means the contact list loaded: notifications are marked connected, the
		// login service and main screen start, event 9 closes the progress dialog and transcripts
		// are migrated. Any other count raises 4100, the server-unavailable dialog.
		this.loginInProgress = false;
		SametimeSession session = getSession();
		if (count == 0) {
			STNotificationManager.getInstance().setConnected(true);
			FragmentActivity activity = getActivity();
			AppLogger.fine("starting service");
			SametimeLoginService.startLoginService(activity);
			startActivity(new Intent(activity, SametimeMain.getMainClass()));

			onEvent(9);

			TranscriptManager.migrateTranscriptDirs(session);
		}
        else {
			AppLogger.fine("failed %d", count);
			onEvent(4100);
		}
		// Both listeners added during the attempt are removed in either case, and the rotation
		// lock from logon() is released right after.
		if (session != null) {
			session.getConversations().removeListener(this);
			session.getChatManager().removeListener(this);
		}
        else {
			AppLogger.fine("SametimeSession is null");
		}

		//
		// re-enable screen rotations
		//
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
    public void run(AccountManagerFuture future) {
     	try {
			// Reset first, so a cancelled, unfinished or failed request never leaves an older
			// token for createSession to hand to setToken.
			this.authToken = "";
	        AccountManagerFuture<Bundle> result = future;
	        if(!result.isDone() || result.isCancelled()) {
	        	return;
	        }

	        // getResult can throw the three caught exceptions; each is only printed, leaving
	        // authToken empty and no logon started.
	        Bundle bundle = result.getResult();
	        Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
	        if(intent == null) {
				this.authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				if (!TextUtils.isEmpty(this.authToken)) {
					this.authTokenReceived = true;
				} else {
					this.authToken = "";
					this.authTokenReceived = false;
				}
	        }
	        // Logon starts from a non-empty cached value in settings, or from a fresh token while
	        // isAdded() is true. When the bundle carried an intent, the token stays empty and the intent
	        // is not launched here.
	        if (!TextUtils.isEmpty(this.settings.getPassword()) ||
					(!TextUtils.isEmpty(this.authToken) && isAdded())) {
				logon();
			}
	     }
        catch (OperationCanceledException e) {
          	e.printStackTrace();

	    }
        catch (AuthenticatorException e) {
		    e.printStackTrace();
		}
        catch (IOException e) {
		    e.printStackTrace();
		}
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Phones only; tablets show the same items through InfoPopupMenu.
        if (!SametimeApplication.isTablet()) {
            inflater.inflate(R.menu.login_menu, menu);
            inflater.inflate(R.menu.basic_menu, menu);
            menu.removeItem(R.id.menu_logoff_item);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		if (isMdmEnabled()) {
			// Resuming the login screen turns off the login service's auto restart.
			SametimeLoginService.setAutoRestart(false);
			updateStatusButton();

       // Repeats the config request and waitForConfig(1000) from onActivityCreated on each resume.
       if(!(MDM.instance().isRequestConfigComplete())) {
        	AppLogger.fine("MDM Configuration not received, try again.");
    		SametimeApplication.getBackgroundManager().checkConfig();
        	MDM.instance().waitForConfig(1000);
        }

		Activity activity = getActivity();
		if (activity != null) {
			// Until the EULA is accepted, connection state and pending actions are not processed,
			// and the EULA prompt is shown once per fragment object.
			if (!EulaManager.isEulaAccepted(activity)) {
				if (!this.infoMenuShown) {
					EulaManager.showEulaIfNeeded(activity, false);
					this.infoMenuShown = true;
				}
			}
			else {
				//only worry about logoff state if EULA has been accepted
				checkConnectionState();
			}
		// The stored fresh-install flag is written back as false after the first resume, while the
		// field keeps its value for this run.
		if (freshInstall) {
			settings.setFirstInstall(false);
		  }

		// Releases any rotation lock left by logon().
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			// Called last in the resumed branch, after rotation is unlocked.
			deliverActivityResult();
		}
		else {
			AppLogger.fine("activity is null");
		}
		}
		else {
			showMdmDisabled();
		}

		// The process was killed earlier: try to log in again with the saved settings
		if (SametimeApplication.isInForeground())
		{
			// Cleared first, so the relogin below happens once per killed process.
			SametimeApplication.setInForeground(false);
			AppLogger.fine("==================================================== ");
			AppLogger.info("App process is ever killed and session lost, try to re-log in from log in page");
			if(this.settings != null) {
				// Only a non-empty saved password overwrites the field; otherwise the field keeps
				// what it has, and a visible empty field makes logon() stop with a toast.
				final String password = this.settings.getPassword();
				if (!TextUtils.isEmpty(password)) {
					this.passwordView.setText(password);
					AppLogger.fine("Fill password field with saved preferences setting in case it is empty");
				}
				else {
					AppLogger.fine("Password got from saved preferences setting is empty, may need manual input to re-log in");
				}
			}
			AppLogger.fine("==================================================== ");
			if(!isAdded())
			{
				// Sleeps 2 * 1000 = 2000 ms on the calling thread. logon() is called afterwards
				// whether or not isAdded() has become true.
				int waitTime = 2;
				try
				{
					AppLogger.fine("Fragment is not attached to activity yet, wait for " + waitTime + "seconds");
					Thread.sleep(waitTime*1000);
					if(!isAdded())
					{
						AppLogger.fine("Fragment is still not attached to activity, force to call uiLogon");
					}
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			AppLogger.fine("Call uiLogon() to execute re-login ");
			// logon() runs its full checks here, including the lockout flag, so no login starts
			// while locked out.
			logon();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves typed values on each stop; on the back-press path only the user name is saved.
		saveCredentials();
	}

	//
	// START COMMON METHODS
	//
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.fine("onActivityResult(%d, %d, %s)", requestCode, resultCode, data);
        // 8193 is the voice-data check started in onActivityCreated; speech is initialized only on
        // CHECK_VOICE_DATA_PASS.
        if (requestCode == 8193) { // text to speech data check
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				STNotificationManager.getInstance().initSpeech();
            }
            else {
            	AppLogger.fine("TextToSpeech is not available, result code = " + resultCode);
            }
			clearActivityResult();
        }
        else if (requestCode == 33 && resultCode == Activity.RESULT_OK) { // advanced form login
            // Request 33 reaches here only with RESULT_OK; other result codes for it are ignored.
            ArrayList<String> cookies = AdvancedFormLauncher.getAuthCookies(data);
			// No cookies means failure: the dialog closes and a toast appears. Otherwise the
			// cookies go to the existing chat manager and login runs again on that session,
			// without createSession.
			if (cookies == null || cookies.isEmpty()) {
                this.dismissProgressDialog();
                AppLogger.fine("Advanced form login - did not receive login cookies");
                this.showToast(R.string.LOGIN_ERROR_UNABLE_LOGIN, Toast.LENGTH_LONG);
			} else {
                if (SametimeSession.getCurrent() != null && SametimeSession.getCurrent().getChatManager() != null) {
                    SametimeSession.getCurrent().getChatManager().setCookies(cookies);
                    this.logonWithContext(null);
                }
            }
		}else if(requestCode == 66){ // SAML login
			// SAML results are used only while no token is held. The user name taken from the
			// response becomes authToken, which createSession passes to setToken.
			if(resultCode == Activity.RESULT_OK && this.authToken.isEmpty()
					&& data.hasExtra("SAMLWebViewActivity.SAML_RESPONSE")) {
				// A new progress dialog is shown before the token is checked, and closed again if
				// the token is empty.
				Activity activity = getActivity();
				progressMessage = getResources().getString(R.string.MSG_LOGIN_CONNECTING);
				progressDialog = showLoginProgress(activity, "", progressMessage, true);
				String token = data.getStringExtra("SAMLWebViewActivity.SAML_RESPONSE");
				if (token == null || token.isEmpty()) {
					dismissProgressDialog();
					AppLogger.fine("Acme SAML Authentication login - did not receive Tokens");
					showToast(R.string.LOGIN_ERROR_UNABLE_LOGIN,Toast.LENGTH_LONG);
				} else {
					String username = SamlLauncher.getUsername(token);
					// The return value of this call is not kept.
					SamlLauncher.getServerBaseUrl(token);
					this.authToken = username;
					startLogon();
				}
			}
			// The stored activity result is cleared for request 66 whatever the outcome.
			clearActivityResult();
		}
	}
	//
	// END COMMON METHODS
	//
}
