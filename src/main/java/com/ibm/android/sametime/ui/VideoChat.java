/*
 * Full-screen host for the video chat fragment that also listens to AV call events from the
 * current session's call manager. onCreate adds the fragment and registers the listener; onDestroy
 * removes the listener and dismisses any open invitation dialog. While a call is in progress, a
 * new incoming call opens an answer or decline dialog that is held in a static field shared by all
 * instances. A further call that arrives while that dialog is up goes straight to the call
 * manager. On tablets the screen is held in landscape while visible, and an ended call or
 * finishCall closes the activity.
 */
package com.ibm.android.sametime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.util.ScreenMonitor;

import app.chat.AvCallManager;
import app.chat.MediaEventListener;
import app.listeners.Person;
import app.session.SametimeSession;
import app.audiochat.ui.VideoChatFragment;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.log.AppLogger;

public class VideoChat extends AbstractActivity implements MediaEventListener, VideoChatFragment.VideoChatContainer {
	/**
	 * Created in onCreate. finishCall and onBackPressed use it without a null check, so they
	 * expect onCreate to have run.
	 */
	public VideoChatFragment fragment;
	// The only processing to exclude overlapping AVCall dialog.
	public static volatile AlertDialog dialog; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);
		Bundle fragArgs = this.getIntent().getExtras();
		if (fragArgs == null) {
			// Missing extras are replaced by an empty Bundle so that the full-screen flag can
			// always be added.
			fragArgs = new Bundle();
		}
		fragArgs.putBoolean("com.ibm.android.sametime.arg.isFullScreen", true);
		fragment = VideoChatFragment.newInstance(fragArgs);
		// Add the fragment to the 'fragment_container' FrameLayout
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, fragment);
		ft.commitAllowingStateLoss();

		SametimeSession session = SametimeSession.getCurrent();
		if (null != session) {
			AvCallManager callManager = session.getAvCallManager();
			// Paired with removeListener in onDestroy. If there is no session at creation time, no
			// call events reach this activity.
			callManager.addListener(this);
		}	
	}

	@Override
	public void onStart() {
		super.onStart();
		if (SametimeApplication.isTablet()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	
	@Override	
	public void onStop() {
		super.onStop();
		// Undoes the landscape lock that onStart applies on tablets.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public void updateOptionsMenu() {
		this.invalidateOptionsMenu();
	}

	@Override	
	public void onPause() {
		super.onPause();
		AppUtils.resetActivityWindow(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The volatile field is read once into a local and cleared before the dismiss, so the
		// dismiss acts on the same dialog that was read.
		AlertDialog shownDialog = dialog;
		if (null != shownDialog) {
			dialog = null;
			shownDialog.dismiss();
		}
		SametimeSession session = SametimeSession.getCurrent();
		if (null != session) {
			session.getAvCallManager().removeListener(this);
		}
	}

	@Override
	public void onCallInitiated(Bundle data) {}

	@Override
	public void onClickToCallComplete(Bundle data) {}

	@Override
	public void onParticipantConnected(Bundle data) {}

	@Override
	public void onRemoteAspectRatioChanged(float secondsPlayed) {}

	@Override
	public void onLocalAspectRatioChanged(float currentVolume) {}

	@Override
	public void onSutStatusReady() {}

	@Override
	public void onCallEnded(Bundle data) {
		try {
			// Only tablets finish here, and an IllegalStateException from finishing is swallowed.
			if (SametimeApplication.isTablet()) {
				this.setResult(Activity.RESULT_OK);
				this.finish();
			}
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public void onSipCallIncoming(Bundle data) {}

	@Override
	public void onAvStateChanged() {}

	@Override
	public void onMediaServiceUnavailable() {}

	@Override
	public void onIncomingCallReceived(Bundle args) {
		final boolean inCall = AvCallUtils.isInCall();
		final boolean isTablet = SametimeApplication.isTablet();		
		AppLogger.fine("inCall=%b, tablet=%b, args=%s", inCall, isTablet, args.toString());
		// Nothing happens unless a call is already in progress.
		if (inCall) {
			// on a tablet the call dialog is only handled while the video fragment is full screen
			if (isTablet && (null == fragment || !fragment.isFullScreen())) {
				return;
			}
			SametimeSession session = SametimeSession.getCurrent();
			if (null != session) {
				// If an invitation dialog is already showing, this call gets no dialog of its own.
				// It goes to handleCallAction with code 1590, and a non-zero return is only
				// logged.
				if (null != dialog) {
					String callId = args.getString("callId");
					Boolean videoMode = args.getBoolean("videoMode");
					int rc = session.getAvCallManager().handleCallAction(1590, callId, videoMode);
					if (0 != rc) {
						AppLogger.fine("AV_INCOMING_CALL ERROR: %s - %d", callId, rc);
					}	
				} else {
					showIncomingCallDialog(args);
				}
			}
		}
	}

	/**
	 * Shows the dialog that lets the user answer or decline an incoming call.
	 */
	public void showIncomingCallDialog(final Bundle args) {		
		AppLogger.fine("args = %s)", args);
		final SametimeSession session = SametimeSession.getCurrent();
		if (null == session) {
			AppLogger.fine("session is null");
			return;
		}
		ScreenMonitor.getInstance().wakeUpScreen();

		String calleeName = args.getString("calleeName");
		String callerId = args.getString("callerId");
		final String callId = args.getString("callId");
		// The displayed name falls back in this order: the contact's name, the calleeName extra,
		// the callerId, then the generic user string. For example, with no contact, an empty
		// calleeName and callerId "u1", the dialog shows "u1".
		final Person person = session.getConversations().getContact(callerId);
		if (null != person) {
			calleeName = person.getName();
		} else if (TextUtils.isEmpty(calleeName)) {
			if (!TextUtils.isEmpty(callerId)) {
				calleeName = callerId;
			} else {
				calleeName = this.getString(R.string.CHAT_USER);
			}
		}
		int msgResId = 0;
		final boolean videoMode = args.getBoolean("videoMode");
		final AvCallManager callManager = session.getAvCallManager();
		final boolean inCall = AvCallUtils.isInCall();
		// Picks one of four messages: video or voice, combined with either a plain invitation when
		// no call is running or a disconnect warning when one is.
		if (!inCall) {
			msgResId = videoMode ? R.string.WANTS_TO_VIDEO_CHAT : R.string.WANTS_TO_VOICE_CHAT;
		} else {
			msgResId = videoMode ? R.string.AV_VIDEO_INVITE_DISCONNECT : R.string.AV_VOICE_INVITE_DISCONNECT;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Answer maps to code 1585; any other button, here only Decline, maps to 1580. The
				// static field is cleared before cancel so that the next incoming call can show a
				// new dialog.
				final int opCode = (AlertDialog.BUTTON_POSITIVE == which) ? 1585 : 1580;
				int rc = callManager.handleCallAction(opCode, callId, videoMode);
				if (0 != rc) {
					AppLogger.fine("AV_INCOMING_CALL ERROR: %s - %d", callId, rc);
				}
				VideoChat.dialog = null;
				dialog.cancel();
			}
		};
		// Stored in the static field before show, which is what makes onIncomingCallReceived send
		// later calls to the call manager instead.
		dialog = builder.setTitle(videoMode ? R.string.VIDEO_CHAT_INVITATION : R.string.VIDEO_AUDIO_INVITATION)
				.setMessage(this.getString(msgResId, SametimeApplication.getBidiTextHelper().formatCurrent(calleeName)))
				.setPositiveButton(R.string.ANSWER, listener)
				.setNegativeButton(R.string.DECLINE, listener)
				.create();
		dialog.setCanceledOnTouchOutside(false);
		// Neither the back key nor a touch outside closes it, so only the two buttons or onDestroy
		// can.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void finishCall() {
		// Runs only while the activity is resumed and before the fragment reports the chat as
		// terminated. executePendingTransactions removes the fragment synchronously before finish.
		if (this.resumed && !this.fragment.chatTerminated) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commit();	
			this.getSupportFragmentManager().executePendingTransactions();
			this.setResult(Activity.RESULT_OK);
			this.finish();			
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (SametimeApplication.isTablet()) {
			fragment.setVideoHandedOff();
		}
	}
}
