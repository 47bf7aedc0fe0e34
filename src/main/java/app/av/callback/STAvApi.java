/*
 * Coordinates audio/video calling on top of the softphone layer held in stpManager. It tracks
 * softphone registrations, conference call sessions, the participant list and DTMF playback state.
 * setupEnvironment stores credentials, registers callReceiver for "AVEvent" broadcasts, and then
 * either calls initializeEnvironment directly or requests provider properties, in which case event
 * 166 in state 1602 finishes setup. initializeEnvironment loads the provider's SIP settings,
 * initializes stpManager, and registers the SIP clients unless TURN hosts still need resolving.
 * From then on the receiver turns numeric broadcast events into registration retries, call-session
 * phase changes and follow-up calls, with delayed work on handler and scheduler.
 * shutdownEnvironment undoes all of this and clears the static instance.
 */
package app.av.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.av.event.AvEventSender;
import app.belsalor.BelsaLor;
import app.common.Base64Encoder;
import app.log.AppLogger;
import app.softphone.events.StpCallManager;
import app.softphone.events.StpManager;

import com.ibm.android.sametime.av.layer.STPLogService;
import com.ibm.android.sametime.av.layer.STPVideoCell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Bridge between the UI and the audio/video softphone layer.
 */
public final class STAvApi {
	/**
	 * Set by the constructor and again by setupEnvironment, and set to null by
	 * shutdownEnvironment; getInstance simply returns it, so callers must handle null.
	 */
	public static STAvApi instance;
	public static SurfaceView videoSurface;

	/**
	 * Each value flips one flag on a participant entry in updateParticipantState; MUTE_LOCK and
	 * MUTE_UNLOCK also set selfMuted to match.
	 */
	public enum ParticipantAction
	{
		MUTE_SELF,
		UNMUTE_SELF,
		PAUSE,
		RESUME,
		BEGIN_TALKING,
		END_TALKING,
		REQUEST_UNMUTE,
		CANCEL_REQUEST_UNMUTE,
		MUTE_LOCK,
		MUTE_UNLOCK,
        MUTE_BY_MODERATOR,
        UNMUTE_BY_MODERATOR,
	    EXTERNAL_DIALOUT
	}

	/**
	 * Shared by setParticipantList and setConferenceCallList; CLEAR is the only action those
	 * methods accept with a null element.
	 */
	public enum ListAction
	{
		ADD,
		REMOVE,
		CLEAR
	}

	public enum CapabilityMode
	{
		AUDIO_ONLY,
		AUDIO_VIDEO,
		DISABLE_AUDIO_VIDEO
	}

	/**
	 * Cycle used by registerAvClientWith on an isSmartCloud re-registration: NOT_REQUESTED asks
	 * for a token, REQUESTED blocks further requests, and event 172 sets AVAILABLE so the retried
	 * registration goes through, after which the state returns to NOT_REQUESTED.
	 */
	public enum SamlTokenState
	{
		NOT_REQUESTED,
		REQUESTED,
		AVAILABLE
	}

	public enum SoftphoneState
	{
		READY,
		UNAVAILABLE
	}

	/**
	 * Stored with each SoftphoneRegistration; reregisterSoftphone uses it to choose which of the
	 * three register methods to call again.
	 */
	public enum SoftphoneType
	{
		SOFTPHONE_AVCLIENT_ID,
		SOFTPHONE_SUTLITE_ID,
		SOFTPHONE_SUT_ID
	}
	/**
	 * Numeric call phase. It is set by setupEnvironment (1602), the call starters (1604, 1610,
	 * 1616, 1624, 1634), onCallComplete, startMonitorMeeting (1642) and shutdownEnvironment
	 * (1640). The receiver reads it to decide on retries, DTMF playback and follow-up actions.
	 */
	public int callState = 0;
	public String proxyAddress = null;
	public String proxyLoginName = null;
	public String proxyLoginPassword = null;
	public String providerId = null;
	public String sipPrServerPort = null;
	public String sipPrServerHost = null;
	public String sipPrTransportProtocol = null;
	public String registrationUser = null;
	public String clientSipPrServerHost = null;
	public String clientSipPrServerPort = null;
	public String clientSipPrTransportProtocol = null;
	/**
	 * Prepended to the formatted login name to build the AV client SIP user; registerSipClients
	 * replaces it for one login endpoint value before registering.
	 */
	public String clientNamePrefix = "WebAVClient-";
	public HashMap callInfoMap = new HashMap();
	// Map of provider properties
	public HashMap providerProperties = new HashMap();
	public ArrayList pendingList = null;
	/**
	 * Keyed by SIP user id and holding SoftphoneRegistration records; most loops over it hold
	 * softphoneLock, and the register methods add entries only on a first successful registration.
	 */
	public final HashMap registeredSoftphones = new HashMap();
	public final Object softphoneLock = new Object();
	/**
	 * Limit for immediate re-registration on event 604; counts from 0 up to this value retry at
	 * once, and higher counts go to the delayed retry.
	 */
	public int maxRetries = 5;
	/**
	 * Guarded by participantLock; getParticipantList hands out a copy so callers can iterate
	 * without the lock.
	 */
	public final List participantList = new ArrayList();
	public final Object participantLock = new Object();
	/**
	 * Keyed by call id; every change goes through setConferenceCallList, which also rewrites the
	 * saved call list in preferences.
	 */
	public final HashMap conferenceCalls = new HashMap();
	/**
	 * Call ids restored from preferences whose leave cleanup may still be running. The list object
	 * itself is the monitor used by cleanUpEnvironment, startMonitorMeeting and the event 170
	 * handler.
	 */
	public ArrayList savedCallIds = new ArrayList();

	public StpManager stpManager = null;
	public Context context = null;
	public boolean avSetupDone = false;
	public boolean anonymousMode = false;

    /**
     * Five-thread pool running the 30-second incoming-call timeouts and the one-second delayed
     * re-registration; its tasks run off the handler thread.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);
    /**
     * Incoming-call timeout futures keyed by call id, added by scheduleIncomingCallTimeout and
     * removed by cancelScheduledCall.
     */
    public final HashMap scheduledCalls = new HashMap();

	/**
	 * DTMF playback state shared by sendMultipleDtmfKeys and the event handlers. dtmfKeys is the
	 * string to play, dtmfIndex is the next character to send, and dtmfCancelled makes the next
	 * scheduled step stop the chain.
	 */
	public String dtmfKeys = "";
	public final HashMap dtmfCodes = new HashMap();
	public int dtmfIndex = 0;
	public boolean dtmfCancelled = false;

	public String logLevelCode = "D";

	/**
	 * Per-transport flags ("udp", "tcp", "tls") read by isTurnHostnameResolved; the whole map is
	 * replaced through setTurnHostResolved.
	 */
	public HashMap turnHostResolved = new HashMap();

	public String appName = null;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so every
	 * postDelayed runnable here (DTMF keys and the one-second call starts) runs on that thread.
	 */
	public final Handler handler = new Handler();

	public SamlTokenState samlTokenState = SamlTokenState.NOT_REQUESTED;

	/**
	 * Registered by setupEnvironment for "AVEvent" broadcasts and unregistered by
	 * shutdownEnvironment. It reads the event code from "eventMsg" and an optional HashMap from
	 * "eventData", then updates sessions, retry counts and DTMF state according to the code.
	 */
	public BroadcastReceiver callReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing code defaults to 100, which no case handles, so such a broadcast is only
			// logged.
			int eventMsg = intent.getIntExtra("eventMsg", 100);
			AppLogger.fine("STAvApi: Receive event message: " + eventMsg, new Object[0]);

			@SuppressWarnings("unchecked")
			HashMap eventData = (HashMap) intent.getSerializableExtra("eventData");

			switch (eventMsg)
			{
				// Event 102 is what initializeEnvironment broadcasts. When its data carries an
				// "error" entry the whole environment is shut down, which also unregisters this
				// receiver and clears instance.
				case 102:
					if ((eventData != null) && eventData.containsKey("error"))
					{
						AppLogger.fine("avSetupEnvironment completed with error, calling shutdown", new Object[0]);
						shutdownEnvironment();
					}
					break;
				case 172:
					AppLogger.fine("@AVS_AV_SAML_TOKEN_REFRESHED", new Object[0]);
					// Only a refresh that registerAvClientWith asked for acts here. The state
					// moves to AVAILABLE so the retried AV client registration passes the token
					// switch, and it is reset to NOT_REQUESTED afterwards in either branch.
					if (samlTokenState == SamlTokenState.REQUESTED)
					{
						samlTokenState = SamlTokenState.AVAILABLE;
						if (!isSoftphoneRegistered(SoftphoneType.SOFTPHONE_AVCLIENT_ID))
						{
							registerAvClientWith(null, true);
						}
						else
						{
							AppLogger.fine("AV: No action required, AV Client is already registered", new Object[0]);
						}
						samlTokenState = SamlTokenState.NOT_REQUESTED;
					}
					// falls through
				case 114:
					// For an external participant, the entry is found by partId under
					// participantLock. If it has a phone number, that number becomes the DTMF
					// string, played from its first key after the index and cancel flag are reset.
					if ((eventData != null) && (((Boolean) eventData.get("isExternal")).booleanValue()))
					{
						String phoneNumber = (String) eventData.get("partId");
						BelsaLor entry = null;
						synchronized (participantLock)
						{
							entry = ConferenceUtils.findEntry(participantList, phoneNumber);
						}
						if ((entry != null) && (!TextUtils.isEmpty(entry.phoneNumber)))
						{
							AppLogger.fine("Dial out call connected", new Object[0]);

							dtmfCancelled = false;
							dtmfIndex = 0;

							dtmfKeys = entry.phoneNumber;
							if (dtmfIndex < dtmfKeys.length())
							{
								if (!sendMultipleDtmfKeys())
								{
									AppLogger.fine("sendMultipleDTMFKeys retrying...", new Object[0]);
									sendMultipleDtmfKeys();
								}
							}
						}
					}
					break;
				case 166:
					// Acts only while setupEnvironment's state 1602 is current. An error in the
					// data is re-sent as event 102 carrying that error, which the 102 case turns
					// into a shutdown; otherwise setup continues through initializeEnvironment.
					if (callState == 1602)
					{
						if (eventData.containsKey("error"))
						{
							HashMap hashMap = new HashMap();
							hashMap.put("error", eventData.get("error"));
							AvEventSender.getInstance().sendAvEvent(STAvApi.this.context, 102, hashMap);
						}
						else
						{
							getInstance().initializeEnvironment();
						}
					}
					break;
				case 170:
				{
					String cleanCallId = (String) eventData.get("callId");
					AppLogger.fine("leave conference cleanup complete cleanCallId=" + cleanCallId, new Object[0]);
					// The cleaned-up id is removed from savedCallIds under that list's own lock,
					// which unblocks startMonitorMeeting for this meeting.
					if (!TextUtils.isEmpty(cleanCallId) && (savedCallIds != null) && !savedCallIds.isEmpty())
					{
						synchronized (savedCallIds)
						{
							if (savedCallIds.contains(cleanCallId))
							{
								savedCallIds.remove(cleanCallId);
							}
						}
						CallSession cs = getConferenceCall(cleanCallId);
						if (cs != null)
						{
							// startMonitorMeeting parks in state 1642 without marking the session
							// as monitoring, so both conditions identify a monitor start that
							// waited for this cleanup; it is retried with the session's moderator
							// flag.
							if ((getCallState() == 1642) && !cs.isMonitorStarted())
							{
								AppLogger.fine("In pending monitor state, call avStartMonitorMeeting again.", new Object[0]);
								startMonitorMeeting(cleanCallId, cs.isModerator());
							}
						}
					}
					break;
				}
				case 600:
				{
					String regId = (String) eventData.get("RegId");
					AppLogger.info("The softphone registration failed. " + regId);

					// The UI gets event 168 with UNAVAILABLE and the softphone type, but only once
					// setup has finished.
					if (avSetupDone && registeredSoftphones != null)
					{
						SoftphoneType softphoneType = (SoftphoneType) eventData.get("softphoneType");
						HashMap<String,Object> softPhoneStatus = new HashMap();
						softPhoneStatus.put("softphone_state", SoftphoneState.UNAVAILABLE);
						softPhoneStatus.put("softphone_type", softphoneType);
						AvEventSender.getInstance().sendAvEvent(STAvApi.this.context, 168, softPhoneStatus);
					}

					// Outside state 1640, which shutdownEnvironment sets, a softphone whose count
					// is 0 to 4 is unregistered. A count of -1 (unknown id) or above 4 is left
					// alone, so softphones pinned at maxRetries by onDeviceBackground are skipped.
					if (getCallState() != 1640)
					{
						int retries = getSoftphoneRetryNumber(regId);
						if ((retries >= 0) && (retries <= 4) && (stpManager != null))
						{
							stpManager.unregisterSipClient(regId);
						}
					}
					break;
				}
				case 602:
				{
					String regId = (String) eventData.get("RegId");
					SoftphoneType softphoneType = (SoftphoneType) eventData.get("softphoneType");
					AppLogger.info("The softphone has been registered successfully. " + regId);
					// Resetting to 0 on success gives the next unregistration the full run of
					// immediate retries.
					setRetryCount(regId, 0);

					// notify UI for softphone state ready
					if (avSetupDone && registeredSoftphones != null)
					{
						HashMap softPhoneStatus = new HashMap();
						softPhoneStatus.put("softphone_state", SoftphoneState.READY);
						softPhoneStatus.put("softphone_type", softphoneType);
						AvEventSender.getInstance().sendAvEvent(STAvApi.this.context, 168, softPhoneStatus);
					}
					break;
				}
				case 604:
				{
					AppLogger.fine("REGISTER_UNREGISTERED", new Object[0]);
					final String regId = (String) eventData.get("RegId");
					SoftphoneType softphoneType = (SoftphoneType) eventData.get("softphoneType");

					if (avSetupDone && registeredSoftphones != null)
					{
						HashMap<String,Object> softPhoneStatus = new HashMap();
						softPhoneStatus.put("softphone_state", SoftphoneState.UNAVAILABLE);
						softPhoneStatus.put("softphone_type", softphoneType);
						AvEventSender.getInstance().sendAvEvent(STAvApi.this.context, 168, softPhoneStatus);
					}

					// Not during shutdown. With maxRetries 5, counts 0 through 5 retry at once and
					// each retry bumps the count, so six immediate re-registrations happen before
					// a count of 6 takes the delayed branch. A count of -1 (id not in
					// registeredSoftphones) also takes the delayed branch.
					if (getCallState() != 1640)
					{
						int retryNumber = getSoftphoneRetryNumber(regId);
						if (retryNumber >= 0 && retryNumber <= maxRetries)
						{
							AppLogger.fine("retry for %s, retry number %d", new Object[]{regId, Integer.valueOf(retryNumber)});
							reregisterSoftphone(regId, softphoneType);
							setRetryCount(regId, retryNumber + 1);
						}
						else
						{
							// Retries exhausted: reset the counter and retry every softphone at its limit after a delay
							scheduler.schedule(new Runnable()
							{
								@Override
								public void run()
								{
									// The list is built before the reset, so it holds every
									// softphone whose count is at least maxRetries, including
									// regId when registered (count 6 with maxRetries 5). Only
									// regId's count returns to 0; the others keep theirs, because
									// reregisterSoftphone does not change counts.
									List retryList = getRetryingSoftphoneIds();

									setRetryCount(regId, 0);

									if (!retryList.isEmpty())
									{
										for (final String softphoneId : (List<String>) retryList)
										{
											AppLogger.fine("Timer expired, retrying for %s", new Object[]{softphoneId});
											SoftphoneRegistration softphoneReg = (SoftphoneRegistration) registeredSoftphones.get(softphoneId);
											reregisterSoftphone(softphoneId, SoftphoneRegistration.getSoftphoneType(softphoneReg));
										}
									}
								}
							}, 1000L, TimeUnit.MILLISECONDS);
						}
					}
					break;
				}
				case 610:
				{
					// Stores the SIP-level call id on the session; hasSipCallId reads it to decide
					// whether terminateCall must be sent, and the disconnect case clears it.
					String activeCallId = (String) eventData.get("callId");
					String activeSipCallId = (String) eventData.get("sipCallId");
					CallSession cs = getConferenceCall(activeCallId);
					if (cs != null)
					{
						cs.setUri(activeSipCallId);
					}
					break;
				}
				case 616:
				case 618:
				{
					// Both disconnect codes mark the session disconnected and drop its SIP id. A
					// session with isStarted true, as sutCall creates, is just removed from the
					// map; any other goes through ConferenceController.leaveConference with its
					// monitor flag.
					String disconnectedCallId = (String) eventData.get("callId");
					CallSession cs1 = getConferenceCall(disconnectedCallId);
					if (cs1 != null)
					{
						cs1.setState(CallSession.CallPhase.SIP_CALL_DISCONNECTED);
						cs1.setUri("");
						if (cs1.isStarted())
						{
							setConferenceCallList(cs1, ListAction.REMOVE);
						}
						else
						{
							ConferenceController.leaveConference(disconnectedCallId, cs1.isMonitorStarted());
						}
					}
					// Setting dtmfCancelled makes any DTMF runnable still posted on handler stop
					// at its next step, and the zeroed index makes the next sequence start from
					// its first key.
					dtmfCancelled = true;
					dtmfIndex = 0;
					AvEventSender.getInstance().sendCallStateChange(STAvApi.this.context, "callEnded");

					// start a call that was waiting for this one to end
					if ((conferenceCalls != null) && !conferenceCalls.isEmpty())
					{
						// Second half of the switch-call flow. acceptCall and
						// participantJoinMeeting hang up the current call and mark the new session
						// ACCEPT_CALL_INITIATED or JOIN_MEETING_INITIATED. The first such session
						// found is started, with media type "3" as the video flag, and the loop
						// stops. With several waiting, HashMap order decides which.
						for (Map.Entry pairs : (Set<Map.Entry>) conferenceCalls.entrySet())
						{
							CallSession cse = (CallSession) pairs.getValue();
							if (cse != null)
							{
								if (cse.getState() == CallSession.CallPhase.ACCEPT_CALL_INITIATED)
								{
									acceptCall(1585, cse.getCallId(), "3".equals(cse.getMediaType()));
									AppLogger.fine("Terminated a call and start a new call", new Object[0]);
									break;
								}
								if (cse.getState() == CallSession.CallPhase.JOIN_MEETING_INITIATED)
								{
									participantJoinMeeting(cse.getCallId(), cse.getDetails(), "3".equals(cse.getMediaType()));
									break;
								}
							}
						}
					}
					break;
				}
				case 620:
				{
					// Marks the local user's participant entry, found by proxyLoginName, as
					// paused, flags the session on hold and tells ConferenceController the place
					// is paused; case 626 undoes all three when the call reconnects.
					String puuid = (String) eventData.get("placeId");
					updateParticipantState(proxyLoginName, ParticipantAction.PAUSE);
					CallSession cse = getConferenceCall(puuid);
					if (cse != null)
					{
						cse.setOnHold(true);
					}
					ConferenceController.setCallPaused(puuid, true);
					break;
				}
				case 626:
				{
					// On connect the session becomes CALL_ACTIVE and leaves hold if it was held.
					// onCallComplete then advances the pending call state and sends its completion
					// event.
					String connectedCallId = (String) eventData.get("callId");

					CallSession cs5 = getConferenceCall(connectedCallId);
					if (cs5 != null)
					{
						cs5.setState(CallSession.CallPhase.CALL_ACTIVE);

						if (cs5.isOnHold())
						{
							cs5.setOnHold(false);
							updateParticipantState(proxyLoginName, ParticipantAction.RESUME);
							ConferenceController.setCallPaused(connectedCallId, false);
						}
					}
					onCallComplete(connectedCallId);

					// For SUT and SUT Lite calls, sutCall or sutLiteCall set the DTMF string
					// before dialing, and it is played from here. 1628 is listed because
					// onCallComplete has just moved 1626 to 1628.
					if ((getCallState() == 1634) || (getCallState() == 1624) || (getCallState() == 1626) || (getCallState() == 1628))
					{
						AppLogger.fine("SUT/SUTLite call connected", new Object[0]);
						dtmfCancelled = false;
						if (dtmfIndex < dtmfKeys.length())
						{
							if (!sendMultipleDtmfKeys())
							{
								AppLogger.fine("sendMultipleDTMFKeys retrying...", new Object[0]);
								sendMultipleDtmfKeys();
							}
						}
					}
					break;
				}
				default:
					break;
			}
		}
	};
	/**
	 * Returns early when the proxy address is empty or context is null, leaving context, instance
	 * and dtmfCodes unset; getInstance then still returns whatever instance held before.
	 */
	public STAvApi(String proxyAddress, Context context)
	{
		if (TextUtils.isEmpty(proxyAddress))
		{
			AppLogger.fine("Sametime Proxy server address is null", new Object[0]);
			return;
		}

		if (context == null)
		{
			AppLogger.fine("Missing application context", new Object[0]);
			return;
		}
		this.proxyAddress = proxyAddress;
		this.context = context;
		instance = this;

		// Maps each keypad character to the integer passed to stpManager.sendDtmf.
		// sendMultipleDtmfKeys skips characters not in this map, such as ',' and ';', and sendDtmf
		// needs its argument to be one of these twelve keys.
		dtmfCodes.put("0", Integer.valueOf(1));
		dtmfCodes.put("1", Integer.valueOf(2));
		dtmfCodes.put("2", Integer.valueOf(3));
		dtmfCodes.put("3", Integer.valueOf(4));
		dtmfCodes.put("4", Integer.valueOf(5));
		dtmfCodes.put("5", Integer.valueOf(6));
		dtmfCodes.put("6", Integer.valueOf(7));
		dtmfCodes.put("7", Integer.valueOf(8));
		dtmfCodes.put("8", Integer.valueOf(9));
		dtmfCodes.put("9", Integer.valueOf(10));
		dtmfCodes.put("*", Integer.valueOf(11));
		dtmfCodes.put("#", Integer.valueOf(12));
	}

	public static STAvApi getInstance()
	{
		return instance;
	}

	public static SurfaceView getVideoSurface()
	{
		return videoSurface;
	}

	public Context getAppContext()
	{
		return context;
	}

	public STPVideoCell getCurrentVideoCell()
	{
		// Null until setupEnvironment has assigned stpManager.
		return stpManager != null ? stpManager.getLocalCell() : null;
	}

	public HashMap getCallInfoMap()
	{
		return callInfoMap;
	}

	public HashMap getProviderProperties()
	{
		return providerProperties;
	}

	/**
	 * Collects under softphoneLock the ids whose count has reached maxRetries.
	 * getSoftphoneRetryNumber is synchronized on this object, so this takes softphoneLock and then
	 * the instance monitor; keep that order in any code that holds both.
	 */
	public final List getRetryingSoftphoneIds()
	{
		List<String> retryingIds = new ArrayList(3);
		if ((registeredSoftphones != null) && (!registeredSoftphones.isEmpty()))
		{
			synchronized (softphoneLock)
			{
				for (String softphoneId : (Set<String>) registeredSoftphones.keySet())
				{
					int retries = getSoftphoneRetryNumber(softphoneId);
					if (retries >= maxRetries)
					{
						retryingIds.add(softphoneId);
					}
				}
			}

		}

		return retryingIds;
	}

	/**
	 * Returns -1 for a null id or one not in registeredSoftphones, otherwise the stored count.
	 * Callers treat -1 as an unknown softphone, which neither the 600 unregister check nor the 604
	 * immediate retry accepts.
	 */
	public final synchronized int getSoftphoneRetryNumber(String softphoneId)
	{
		int retval = -1;
		if ((registeredSoftphones != null) && (!registeredSoftphones.isEmpty()) && (softphoneId != null) &&
				(registeredSoftphones.containsKey(softphoneId)))
		{
			SoftphoneRegistration softphone = (SoftphoneRegistration) registeredSoftphones.get(softphoneId);
			if (softphone != null)
			{
				AppLogger.fine("getSoftPhoneSIPRegistrationRetryNumber: " +
						SoftphoneRegistration.getSoftphoneId(softphone) + " sipRegistrationRetries=" +
						SoftphoneRegistration.getRetryCountStatic(softphone) + " type=" +
						SoftphoneRegistration.getSoftphoneType(softphone) + " isRegistered=" +
						SoftphoneRegistration.getRegisteredFlag(softphone), new Object[0]);

				retval = SoftphoneRegistration.getRetryCountStatic(softphone);
			}
		}
		return retval;
	}

	public String getSipPrTransportProtocol(){
		return this.sipPrTransportProtocol;
	}
	public String getProxyLoginName(){
		return this.proxyLoginName;
	}
	public String getProxyPassword(){
		return this.proxyLoginPassword;
	}
	public String getProxyAddress(){
		return this.proxyAddress;
	}



	public boolean isAnonymousMode()
	{
		return anonymousMode;
	}
	/**
	 * Does nothing for an id not yet in registeredSoftphones, so counts exist only for softphones
	 * that a register call or updateSoftphoneRegStatus has added.
	 */
	public final synchronized void setRetryCount(String softphoneId, int retryCount)
	{
		if ((registeredSoftphones != null) && (!registeredSoftphones.isEmpty()) && (softphoneId != null) &&
				(registeredSoftphones.containsKey(softphoneId)))
		{
			SoftphoneRegistration softphone = (SoftphoneRegistration) registeredSoftphones.get(softphoneId);
			if (softphone != null)
			{
				SoftphoneRegistration.setRetryCountStatic(softphone, retryCount);
				AppLogger.fine("setSoftPhoneSIPRegistrationRetryNumber: " +
						SoftphoneRegistration.getSoftphoneId(softphone) + " sipRegistrationRetries=" +
						SoftphoneRegistration.getRetryCountStatic(softphone) + " type=" +
						SoftphoneRegistration.getSoftphoneType(softphone) + " isRegistered=" +
						SoftphoneRegistration.getRegisteredFlag(softphone), new Object[0]);
			}
		}
	}


	public boolean isAvSetupDone()
	{
		return avSetupDone;
	}


	/**
	 * True as soon as any key in conferenceCalls maps to a CALL_ACTIVE session; the manual
	 * iterator loop returns on the first hit like a for-each would.
	 */
	public boolean hasActiveCall()
	{
		if ((conferenceCalls != null) && (!conferenceCalls.isEmpty()))
		{
			Iterator iterator = conferenceCalls.entrySet().iterator();
			do
			{
				if (!iterator.hasNext())
				{
					break;
				}
				Map.Entry pairs = (Map.Entry) iterator.next();
				if (isCallActive((String) pairs.getKey()))
				{
					return true;
				}
			} while (true);
		}
		return false;
	}


	/**
	 * Same walk as hasActiveCall, using the three initiating phases listed in isCallInitiating.
	 */
	public boolean hasInitiatingCall()
	{
		if ((conferenceCalls != null) && (!conferenceCalls.isEmpty()))
		{
			Iterator iterator = conferenceCalls.entrySet().iterator();
			do
			{
				if (!iterator.hasNext())
				{
					break;
				}
				Map.Entry pairs = (Map.Entry) iterator.next();
				if (isCallInitiating((String) pairs.getKey()))
				{
					return true;
				}
			} while (true);
		}
		return false;
	}

	/**
	 * ACCEPT_CALL_INITIATED, CALL_INITIATED and CALL_STARTED count as initiating; hangup uses this
	 * to send such calls straight to leaveConference instead of leaveMeeting.
	 */
	public boolean isCallInitiating(String callId)
	{
		if ((conferenceCalls != null) && (conferenceCalls.containsKey(callId)))
		{
			CallSession.CallPhase state = ((CallSession) conferenceCalls.get(callId)).getState();
			if ((state == CallSession.CallPhase.ACCEPT_CALL_INITIATED) || (state == CallSession.CallPhase.CALL_INITIATED) || (state == CallSession.CallPhase.CALL_STARTED))
			{
				return true;
			}
		}
		return false;
	}

	public final boolean isTurnServerEnabled()
	{
		boolean isTurnServerEnabled = false;
		boolean isMediaTurnServerEnabled = false;
		if ((providerProperties != null) &&
				(!providerProperties.isEmpty()) && (!TextUtils.isEmpty(providerId)))
		{
			@SuppressWarnings({"rawtypes", "unchecked"})
			HashMap properties = (HashMap) providerProperties.get(providerId);
			String turnServerUdpHost;
			String turnServerTcpHost;
			String turnServerTlsHost;
			String mediaTurnServerUdpHost;
			String mediaTurnServerTcpHost;
			String mediaTurnServerTlsHost;
			if ((properties != null) && (!TextUtils.isEmpty((String) properties.get("av.enableNATTraversal"))) && ("true".equalsIgnoreCase((String) properties.get("av.enableNATTraversal"))))
			{
				turnServerUdpHost = (String) properties.get("av.TurnServerUdpHost");

				turnServerTcpHost = (String) properties.get("av.TurnServerTcpHost");

				turnServerTlsHost = (String) properties.get("av.TurnServerTlsHost");
				// a configured TURN host that is not yet resolved enables the TURN path
				if (((!TextUtils.isEmpty(turnServerUdpHost)) && (!turnServerUdpHost.equalsIgnoreCase("0.0.0.0")) && (!isTurnHostnameResolved("udp")))
						|| ((!TextUtils.isEmpty(turnServerTcpHost)) && (!turnServerTcpHost.equalsIgnoreCase("0.0.0.0")) && (!isTurnHostnameResolved("tcp")))
						|| ((!TextUtils.isEmpty(turnServerTlsHost)) && (!turnServerTlsHost.equalsIgnoreCase("0.0.0.0")) && (!isTurnHostnameResolved("tls"))))
				{
					isTurnServerEnabled = true;
				}
			}
			if ((properties != null) && (!TextUtils.isEmpty((String) properties.get("av.MediaTURNNATTraversalEnabled"))) && ("true".equalsIgnoreCase((String) properties.get("av.MediaTURNNATTraversalEnabled"))))
			{
				mediaTurnServerUdpHost = (String) properties.get("av.MediaTURNServerUdpHost");
				mediaTurnServerTcpHost = (String) properties.get("av.MediaTURNServerTcpHost");
				mediaTurnServerTlsHost = (String) properties.get("av.MediaTURNServerTlsHost");
				if (((!TextUtils.isEmpty(mediaTurnServerUdpHost)) && (!mediaTurnServerUdpHost.equalsIgnoreCase("0.0.0.0")))
						|| ((!TextUtils.isEmpty(mediaTurnServerTcpHost)) && (!mediaTurnServerTcpHost.equalsIgnoreCase("0.0.0.0")))
						|| ((!TextUtils.isEmpty(mediaTurnServerTlsHost)) && (!mediaTurnServerTlsHost.equalsIgnoreCase("0.0.0.0"))))
				{
					isMediaTurnServerEnabled = true;
				}
			}
		}
		AppLogger.info("isTURNServerEnabled: isTurn=" + isTurnServerEnabled + " isMediaTURNServerEnabled=" + isMediaTurnServerEnabled);

		return isTurnServerEnabled || isMediaTurnServerEnabled;
	}


	/**
	 * Always reads the default provider's entry, whatever providerId holds. Host and port are
	 * required: when either is absent it keeps its previous value, and when the result is empty
	 * the field is nulled and false is returned. A missing transport becomes "TLS"; the
	 * client-side host, port and transport are optional and keep earlier values when absent.
	 */
	public final boolean loadCommonProviderProperties()
	{
		boolean retval = true;
		if (getProviderProperties().isEmpty())
		{
			AppLogger.warning("loadCommonProviderProperties:  The provider properties for the default media service provider is missing.");
			return false;
		}
		HashMap hashMap = (HashMap) getProviderProperties().get("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService");

		if ((hashMap == null) || ((hashMap != null) && (hashMap.isEmpty())))
		{
			AppLogger.fine("loadCommonProviderProperties: The default media service provider missing properties.", new Object[0]);
			retval = false;
			return retval;
		}
		if (hashMap.containsKey("av.sipPRServerHost"))
		{
			sipPrServerHost = ((String) hashMap.get("av.sipPRServerHost"));
		}
		if (TextUtils.isEmpty(sipPrServerHost))
		{
			AppLogger.warning("loadCommonProviderProperties: sipPRServerHost is null");
			sipPrServerHost = null;
			return false;
		}

		if (hashMap.containsKey("av.sipPRServerPort"))
		{
			sipPrServerPort = ((String) hashMap.get("av.sipPRServerPort"));
		}
		if (TextUtils.isEmpty(sipPrServerPort))
		{
			AppLogger.warning("loadCommonProviderProperties: sipPRServerPort is null");
			sipPrServerPort = null;
			return false;
		}

		if (hashMap.containsKey("av.sipPRServerTransportProtocol"))
		{
			sipPrTransportProtocol = ((String) hashMap.get("av.sipPRServerTransportProtocol"));
		}
		else
		{
			AppLogger.warning("loadCommonProviderProperties: sipPRTransportProtocol is null, set to TLS.");
			sipPrTransportProtocol = "TLS";
		}

		if (hashMap.containsKey("av.clientsipPRServerHost"))
		{
			clientSipPrServerHost = ((String) hashMap.get("av.clientsipPRServerHost"));
		}

		if (hashMap.containsKey("av.clientsipPRServerPort"))
		{
			clientSipPrServerPort = ((String) hashMap.get("av.clientsipPRServerPort"));
		}

		if (hashMap.containsKey("av.clientsipPRServerTransportProtocol"))
		{
			clientSipPrTransportProtocol = ((String) hashMap.get("av.clientsipPRServerTransportProtocol"));
		}

		if (hashMap.containsKey("av.audioCodecPreferenceList"))
		{
			String audioCodecPrefStr = (String) hashMap.get("av.audioCodecPreferenceList");
			AppLogger.fine("loadCommonProviderProperties: av.audioCodecPreferenceList=" + audioCodecPrefStr, new Object[0]);
			if (!TextUtils.isEmpty(audioCodecPrefStr))
			{
				// Split on commas without trimming, so "A, B" gives "A" and " B"; String.split
				// drops trailing empty strings, so "A,B," gives two entries. The list reaches
				// stpManager only when it exists, and the same holds for video below.
				String[] audioCodecPref = audioCodecPrefStr.split(",");
				List list = new ArrayList();
				for (int i = 0; i < audioCodecPref.length; ++i)
				{
					list.add(audioCodecPref[i]);
				}
				if ((!list.isEmpty()) && (stpManager != null))
				{
					stpManager.setServerAudioCodecs(list);
				}
			}
		}

		if (hashMap.containsKey("av.videoCodecPreferenceList"))
		{
			String videoCodecPrefStr = (String) hashMap.get("av.videoCodecPreferenceList");
			AppLogger.fine("loadCommonProviderProperties: av.videoCodecPreferenceList=" + videoCodecPrefStr, new Object[0]);
			if (!TextUtils.isEmpty(videoCodecPrefStr))
			{
				String[] videoCodecPref = videoCodecPrefStr.split(",");
				List list = new ArrayList();
				for (int i = 0; i < videoCodecPref.length; ++i)
				{
					list.add(videoCodecPref[i]);
				}
				if ((!list.isEmpty()) && (stpManager != null))
				{
					stpManager.setServerVideoCodecs(list);
				}
			}
		}
		return retval;
	}

	/**
	 * Pins every known softphone at maxRetries before unregistering them. Event 600 then skips
	 * them because 5 is above 4, while event 604 still allows one immediate retry (count 5 becomes
	 * 6) before taking the delayed path.
	 */
	public void onDeviceBackground()
	{
		AppLogger.fine("STAvApi: onDeviceBackground", new Object[0]);
		if (!registeredSoftphones.isEmpty())
		{
			for (String softphoneId : (Set<String>) registeredSoftphones.keySet())
			{
				if (!softphoneId.isEmpty())
				{
					setRetryCount(softphoneId, maxRetries);
				}
			}
		}
		forceUnregisterSipSoftphones();
	}

	/**
	 * Counts go back to 0 before the forced unregistration, so if that produces event 604 each
	 * softphone takes the immediate re-register path again.
	 */
	public void onDeviceResume()
	{
		AppLogger.fine("STAvApi: onDeviceResume", new Object[0]);
		if (!registeredSoftphones.isEmpty())
		{
			for (String softphoneId : (Set<String>) registeredSoftphones.keySet())
			{
				if (!softphoneId.isEmpty())
				{
					setRetryCount(softphoneId, 0);
				}
			}
		}
		forceUnregisterSipSoftphones();
	}

	/**
	 * The AV client is always registered, SUT only when SUT is enabled, and SUT Lite only
	 * when SIP trunking is allowed. Each result is only logged.
	 */
	public void registerSipClients()
	{
		AppLogger.fine("enter registerSIPClients", new Object[0]);
		String url = ConferenceController.getLoginEndpoint();
		// Login endpoint "5183" switches the AV client prefix to "MobileAVClient-"; the same value
		// appends "1" to the SUT and SUT Lite ids.
		if ((!TextUtils.isEmpty(url)) &&
				("5183".equals(url)))
		{
			clientNamePrefix = "MobileAVClient-";
		}

		HashMap properties = null;

		// The expiry comes from the default provider's properties and is pushed to stpManager
		// before any register call, so it applies to all three registrations below.
		properties = (HashMap) providerProperties.get("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService");

		if(properties != null){
			String expirationInterval = (String) properties.get("av.SIPRegistrationExpirationInterval");
			if (!TextUtils.isEmpty(expirationInterval) && stpManager != null){
				AppLogger.fine("STAvApi: set SIP expiration internval = " + expirationInterval, new Object[0]);
				stpManager.setRegistrationExpirationInterval(expirationInterval);
			}
		}

		if (registerAvClientDefault() == 0)
		{
			AppLogger.fine("avRegisterAVClient call is placed", new Object[0]);
		}
		else
		{
			AppLogger.fine("avRegisterAVClient call is failed", new Object[0]);
		}
		if (ConferenceController.isSutEnabled())
		{
			if (registerSutDefault() == 0)
			{
				AppLogger.fine("avRegisterSUTSoftphone call is placed", new Object[0]);
			}
			else
			{
				AppLogger.fine("avRegisterSUTSoftphone call is failed", new Object[0]);
			}
		}
		if (ConferenceController.isSipTrunkingAllowed())
		{
			if (registerSutLiteDefault() == 0)
			{
				AppLogger.fine("avRegisterSUTLite call is placed", new Object[0]);
			}
			else
			{
				AppLogger.fine("avRegisterSUTLite call is failed", new Object[0]);
			}
		}
	}

	/**
	 * Consumes the comma list written by saveCallListToPreferences: savedCallIds is replaced by a
	 * new list and the key is removed, so the saved ids are used by one setup only. An absent or
	 * empty value leaves savedCallIds as it was.
	 */
	public final void loadCallListFromPreferences()
	{
		AppLogger.fine("@AVS_AV-ENV-RETRIEVE_UNFINISHED_CALLS", new Object[0]);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		String userString = prefs.getString("AV_SAVED_CALL_LIST", null);
		AppLogger.info("callListFromPreferenceStore: " + (userString == null ? "" : userString));
		if (!TextUtils.isEmpty(userString))
		{
			savedCallIds = new ArrayList(Arrays.asList(userString.split(",")));
		}
		editor.remove("AV_SAVED_CALL_LIST");
		editor.commit();
	}

	/**
	 * Runs after every change to conferenceCalls. Only sessions whose isStarted is false are
	 * saved, each followed by a comma: ids a and b give "a,b,", which loadCallListFromPreferences
	 * splits back into [a, b]. No sessions gives an empty string.
	 */
	public final void saveCallListToPreferences()
	{
		String currentCallList = "";
		for (Map.Entry conferencePair : (Set<Map.Entry>) conferenceCalls.entrySet())
		{
			if ((conferencePair.getValue() != null) && (!((CallSession) conferencePair.getValue()).isStarted()))
			{
				currentCallList = currentCallList + (String) conferencePair.getKey() + ",";
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AV_SAVED_CALL_LIST", currentCallList);
		AppLogger.fine("saveCallListToPreferenceStore: " + currentCallList, new Object[0]);
		editor.commit();
	}

	/**
	 * Plays dtmfKeys one character per handler callback, starting at dtmfIndex. Each run sends the
	 * key, advances the index on success and posts itself again, so the chain ends when the index
	 * reaches the string length or dtmfCancelled is set. A failed send keeps the index and retries
	 * the same key after the next delay.
	 */
	public boolean sendMultipleDtmfKeys()
	{
		if (dtmfCancelled)
		{
			return true;
		}
		if (!TextUtils.isEmpty(dtmfKeys))
		{
			AppLogger.info("STAvApi: sendMultipleDTMFKeys");
			if (dtmfIndex < dtmfKeys.length())
			{
				final String key = "" + dtmfKeys.charAt(dtmfIndex);

				// Example "12#,3": '1' waits 7000 ms as the first key, '2' and '#' wait 300 ms
				// each, ',' waits 1000 ms because it follows '#' and is then skipped as unmapped,
				// and '3' waits 300 ms. The '#' check comes first, so a ';' right after '#' waits
				// 1000 ms, not 2000.
				int delay = 0;
				if (dtmfIndex == 0)
				{
					delay = 7000;
				}
				else if (dtmfKeys.charAt(dtmfIndex - 1) == '#')
				{
					delay = 1000;
				}
				else if (key.equals(","))
				{
					delay = 1000;
				}
				else if (key.equals(";"))
				{
					delay = 2000;
				}
				else
				{
					delay = 300;
				}

				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (dtmfCodes.containsKey(key))
						{
							int ret = sendDtmf(key);
							if (ret != 0)
							{
								sendMultipleDtmfKeys();
							}
							else
							{
								dtmfIndex++;
								sendMultipleDtmfKeys();
							}
						}
						else
						{
							dtmfIndex++;
							sendMultipleDtmfKeys();
						}
					}
				}, delay);
			}
		}
		return true;
	}


	/**
	 * Example: SUT Lite id "x1", host h, port 5061 and protocol TLS give
	 * "x1@h:5061;transport=TLS". Returns an empty string when no SUT Lite entry exists.
	 */
	public String getSutLiteSipUri()
	{
		SoftphoneRegistration sp = getSipSoftphoneByType(SoftphoneType.SOFTPHONE_SUTLITE_ID);
		if (sp != null)
		{
			return SoftphoneRegistration.getSoftphoneId(sp) + "@" + sipPrServerHost + ":" + sipPrServerPort + ";" + "transport=" + sipPrTransportProtocol;
		}
		return "";
	}

	/**
	 * Calls ConferenceController.hangUpCleanUp for each saved id under the list's lock. From
	 * protocol version 6 the id is dropped at once, and i-- keeps the loop on the element that
	 * moved into slot i. Below 6 the id stays until event 170 removes it, and
	 * leaveConferenceCleanup is requested instead.
	 */
	public void cleanUpEnvironment()
	{
		AppLogger.fine("@AVS_AV_HANGUP_CLEANUP", new Object[0]);
		synchronized (savedCallIds)
		{
			if ((savedCallIds == null) || ((savedCallIds != null) && (savedCallIds.isEmpty())))
			{
				AppLogger.fine("environmentCleanUp: Nothing to be cleanup", new Object[0]);
				return;
			}
			for (int i = 0; i < savedCallIds.size(); ++i)
			{
				if (!TextUtils.isEmpty((String) savedCallIds.get(i)))
				{
					AppLogger.fine("@AVS_AV_HANGUP_CLEANUP: callId=%s", new Object[]{savedCallIds.get(i)});
				}
				ConferenceController.hangUpCleanUp((String) savedCallIds.get(i), getProxyLoginName());
				if (ConferenceController.getProtocolVersion() >= 6)
				{
					savedCallIds.remove(i--);
				}
				else
				{
					ConferenceController.leaveConferenceCleanup((String) savedCallIds.get(i));
				}
			}
		}
	}

	/**
	 * Sends an unregister for every key under softphoneLock but keeps the entries, so retry counts
	 * and types survive for later re-registration.
	 */
	public final void forceUnregisterSipSoftphones()
	{
		if ((registeredSoftphones != null) && (!registeredSoftphones.isEmpty()) && (stpManager != null))
		{
			synchronized (softphoneLock)
			{
				for (Map.Entry pairs : (Set<Map.Entry>) registeredSoftphones.entrySet())
				{
					AppLogger.fine("STAvApi: forceUnregisterSIPSoftphones- " + (String) pairs.getKey(), new Object[0]);
					stpManager.unregisterSipClient((String) pairs.getKey());
				}
			}
		}
	}

	/**
	 * First CALL_ACTIVE session in HashMap order, or null when none is active.
	 */
	public final String getActiveCallId()
	{
		return getCallIdByState(CallSession.CallPhase.CALL_ACTIVE);
	}

	public int getCallState()
	{
		return callState;
	}

	public boolean isActiveCallVideo()
	{
		if (stpManager != null)
		{
			return stpManager.isActiveCallVideo();
		}
		AppLogger.fine("STAvApi: getActiveCallVideoMode error.", new Object[0]);
		return false;
	}


	public String getAppName()
	{
		return appName == null ? "unknown_app" : appName;
	}



	public String getClientNamePrefix()
	{
		return clientNamePrefix;
	}


	public HashMap getConferenceCallMap()
	{
		return conferenceCalls;
	}

	public CallSession getConferenceCall(String callId)
	{
		try
		{
			if ((TextUtils.isEmpty(callId)) || (conferenceCalls == null) || ((conferenceCalls != null) && (conferenceCalls.isEmpty())))
			{
				return null;
			}
			return (CallSession) conferenceCalls.get(callId);
		}
		catch (Exception e)
		{
			AppLogger.fine("getConferenceCallObjectById exception, conferenceCallId=" + callId, new Object[0]);
		}
		return null;
	}

	public boolean isMicMuted()
	{
		if (stpManager != null)
		{
			return stpManager.isMicMuted();
		}
		return false;
	}
	public boolean isVideoMuted()
	{
		if (stpManager != null)
		{
			return stpManager.isVideoMuted();
		}
		return false;
	}

	/**
	 * Turns the pending call state into a UI completion event. 1626 sends 158 and moves to 1628;
	 * 1606 and 1612 send 134 and move to 1608 and 1614; 1616 sends 104 and 1618 sends 116 with the
	 * state unchanged. Any other state sends nothing.
	 */
	public final void onCallComplete(String callId)
	{
		int event = -1;
		if (getCallState() == 1626)
		{
			AppLogger.info("SUTLite call  complete.");
			event = 158;

			setCallState(1628);
		}
		else if (getCallState() == 1606)
		{
			AppLogger.info("Click2Call complete.");
			event = 134;
			setCallState(1608);
		}
		else if (getCallState() == 1612)
		{
			AppLogger.info("Accept call Complete.");
			event = 134;
			setCallState(1614);
		}
		else if (getCallState() == 1616)
		{
			AppLogger.info("Participant join meeting complete.");
			event = 104;
		}
		else if (getCallState() == 1618)
		{
			AppLogger.info("Moderator start meeting complete.");
			event = 116;
		}

		if (event > 0)
		{
			HashMap<String,Object> eventData = new HashMap();
			eventData.put("callId", callId);
			AvEventSender.getInstance().sendAvEvent(STAvApi.getInstance().getAppContext(), event, eventData);
		}
	}

	public void setPendingList(ArrayList pendingList)
	{
		this.pendingList = pendingList;
	}

	public void setCallInfoMap(HashMap callInfoMap)
	{
		this.callInfoMap = callInfoMap;
	}

	/**
	 * Returns 0 when stpManager accepted the registration, 100 on a failed precondition or token
	 * error, and 606 while an isSmartCloud retry waits for a new token. The three register methods
	 * share one stpManager and its setters, so each must set every value it relies on before
	 * calling registerClient.
	 */
	public final int registerAvClientWith(String userName, boolean isReregistering)
	{
		AppLogger.fine("avRegisterAVClient PRhost=%s, PRport=%s, PRprotocol=%s, Provider=%s", new Object[]{sipPrServerHost, sipPrServerPort, sipPrTransportProtocol, providerId});
		if ((!isAvSetupDone()) || (stpManager == null) || (!stpManager.isInitialized()))
		{
			AppLogger.fine("avRegisterAVClient error: " + (isAvSetupDone() ? "isAvSetupEnvironment=true" : "isAvSetupEnvironment=false") + (stpManager == null ? " stpMgr=null" : "") + ((stpManager != null) && (!stpManager.isInitialized()) ? "stpMgr.isInitialized=false" : "stpMgr.isInitialized=true"));
			return 100;
		}

		// A name is built unless this is a re-registration with a given name. Anonymous mode uses
		// the formatted login with '/' removed; otherwise clientNamePrefix is prepended.
		// Re-registration passes the registeredSoftphones key so the same SIP user is reused.
		if ((!isReregistering) || (TextUtils.isEmpty(userName)))
		{
			String loginName = getProxyLoginName();
			if (isAnonymousMode())
			{
				userName = ConferenceUtils.formatUserId((!TextUtils.isEmpty(loginName) && loginName.contains("/")) ? loginName.replace("/", "") : loginName);
			}
			else
			{
				userName = getClientNamePrefix() + ConferenceUtils.formatUserId(loginName);
			}
		}

		// A first registration skips this; only isSmartCloud retries wait for a token.
		// NOT_REQUESTED starts a refresh and returns 606, REQUESTED returns 606 without another
		// request, and AVAILABLE, set by event 172, continues and resets the state.
		if (ConferenceController.isSmartCloud() && isReregistering)
		{
			AppLogger.fine("avRegisterAVClient: Got SC retry request. samlTokenReqState==" + samlTokenState, new Object[0]);
			switch (samlTokenState)
			{
				case NOT_REQUESTED:
					AppLogger.fine("@AVS_AV_SAML_TOKEN_REFRESH_REQUESTED", new Object[0]);
					AppLogger.fine("avRegisterAVClient: Requesting fresh SAML Token for registration retry", new Object[0]);
					samlTokenState = SamlTokenState.REQUESTED;
					ConferenceController.refreshSamlResponse();
					return 606;
				case REQUESTED:
					AppLogger.fine("avRegisterAVClient: Ignoring fresh request as one is already underway", new Object[0]);
					return 606;
				case AVAILABLE:
					samlTokenState = SamlTokenState.NOT_REQUESTED;
					break;
				default:
					break;
			}
		}

		AppLogger.fine("@AVS_AV-REG-AVCLIENT %s", new Object[]{userName});
		if (!TextUtils.isEmpty(registrationUser))
		{
			stpManager.setRegistrationUser(registrationUser);
		}
		stpManager.setDomain(sipPrServerHost);
		stpManager.setProxyAddress(sipPrServerHost + ":" + sipPrServerPort);
		stpManager.setSipUser(userName);
		stpManager.setDisplayName(userName);
		stpManager.setAuthName(ConferenceUtils.formatUserId(getProxyLoginName()));
		stpManager.setPassword(getProxyPassword());
		stpManager.setTransport(sipPrTransportProtocol);
		// A client-side host longer than one character plus a port turns on TLS offload and
		// overrides the transport to TCP. That override must come after the earlier setTransport
		// call to take effect.
		if ((!TextUtils.isEmpty(clientSipPrServerHost)) && (!TextUtils.isEmpty(clientSipPrServerPort)) && (clientSipPrServerHost.length() > 1))
		{
			AppLogger.fine("avRegisterAVClient: TLSOffLoadEnable=true; tlsOffLoadHost=" + clientSipPrServerHost + "; tlsOffLoadPort=" + clientSipPrServerPort, new Object[0]);
			stpManager.setTlsOffloadEnabled("true");
			stpManager.setTlsOffloadHost(clientSipPrServerHost);
			stpManager.setTlsOffloadPort(clientSipPrServerPort);
			stpManager.setTransport("TCP");
		}

		HashMap properties = (HashMap) providerProperties.get("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService");
		// Anonymous mode sends ConferenceController's anonymous token, or the TURN_AUTH_TOKEN
		// property when that is empty. Otherwise, with TLS on either side, a SAML token takes
		// priority; failing that, a Base64 "login:password" basic token is sent unless
		// av.sip.auth.type is "None". An encoder exception returns 100 before registerClient.
		if (isAnonymousMode())
		{
			String anonymousToken = ConferenceController.getAnonymousToken();
			if (TextUtils.isEmpty(anonymousToken) && (properties != null) && (!TextUtils.isEmpty((String) properties.get("TURN_AUTH_TOKEN"))))
			{
				anonymousToken = (String) properties.get("TURN_AUTH_TOKEN");
				AppLogger.fine("avRegisterAVClient: Using AV_TURN_AUTH_TOKEN for anonymous token.", new Object[0]);
			}
			if (!TextUtils.isEmpty(anonymousToken))
			{
				stpManager.setAnonymousToken(anonymousToken);
				AppLogger.fine("avRegisterAVClient: anonymous token is set.", new Object[0]);
			}
			else
			{
				AppLogger.fine("avRegisterAVClient: Anonymous token is null.", new Object[0]);
			}
		}
		else if ("TLS".equalsIgnoreCase(sipPrTransportProtocol) || "TLS".equalsIgnoreCase(clientSipPrTransportProtocol))
		{
			if (!TextUtils.isEmpty(ConferenceController.getSamlToken()))
			{
				stpManager.setSamlEnabled("true");
				String samlToken = ConferenceController.getSamlToken();
				stpManager.setSamlToken(samlToken);
				AppLogger.fine("avRegisterAVClient: set SAML token", new Object[0]);
			}
			else if ((properties != null) && (!"None".equalsIgnoreCase((String) properties.get("av.sip.auth.type"))))
			{
				try
				{
					String basicAuthToken = new String(Base64Encoder.encode(getProxyLoginName() + ":" + getProxyPassword()));
					stpManager.setBasicAuthToken(basicAuthToken);
					AppLogger.fine("avRegisterAVClient: set basic auth token", new Object[0]);
				}
				catch (Exception e)
				{
					AppLogger.warning("avRegisterAVClient: Failed to generate SIP base auth token. " + Log.getStackTraceString(e));
					return 100;
				}
			}
			else
			{
				AppLogger.fine("avRegisterAVClient: AV_SIP_AUTH_TYPE is not set.", new Object[0]);
			}
		}
		// TURN settings are passed only while isTurnServerEnabled is true, which becomes false
		// once every configured signalling host is marked resolved and media TURN is off.
		if (isTurnServerEnabled())
		{
			stpManager.setTurnServerProperties(properties);
		}
		AppLogger.info("Registering softphone " + userName);
		boolean ret = stpManager.registerClient();
		AppLogger.fine("registerAVClient result = %s", new Object[]{Boolean.valueOf(ret)});
		// Only a first successful registration is recorded, replacing any same-named entry with a
		// new one whose count is 0 and flag false. Re-registrations keep the existing entry and
		// its count, and updateSoftphoneRegStatus sets the flag later.
		if ((!isReregistering) && (ret) && (registeredSoftphones != null))
		{
			synchronized (softphoneLock)
			{
				if ((!registeredSoftphones.isEmpty()) && (registeredSoftphones.containsKey(userName)))
				{
					registeredSoftphones.remove(userName);
				}
				registeredSoftphones.put(userName, new SoftphoneRegistration(userName, SoftphoneType.SOFTPHONE_AVCLIENT_ID));
			}
		}
		return ret ? 0 : 100;
	}

	public void setAppName(String aName)
	{
		this.appName = aName;
	}

	/**
	 * Same flow as registerAvClientWith without the token, anonymous, offload or TURN handling.
	 * The SIP user is the device from ConferenceController, or the given name on re-registration;
	 * the result is 100 before setup or when no device is known.
	 */
	public final int registerSutSoftphone(String userName, boolean isReregistering)
	{
		String profiler = "avRegisterSUTSoftphone Provider: " + providerId + " " + "Host: " + sipPrServerHost + " " + "Port: " + sipPrServerPort + " " + "TLS: " + sipPrTransportProtocol;

		AppLogger.fine(profiler, new Object[0]);
		if ((!isAvSetupDone()) || (stpManager == null) || (!stpManager.isInitialized()))
		{
			AppLogger.fine("avRegisterSUTSoftphone error: " + (isAvSetupDone() ? "isAvSetupEnvironment=true" : "isAvSetupEnvironment=false") + (stpManager == null ? " stpMgr=null" : "") + ((stpManager != null) && (!stpManager.isInitialized()) ? "stpMgr.isInitialized=false" : "stpMgr.isInitialized=true"));
			return 100;
		}

		String sutClientId;
		if ((isReregistering) && (!TextUtils.isEmpty(userName)))
		{
			sutClientId = userName;
		}
		else
		{
			sutClientId = ConferenceController.getSoftphoneDevice();
			if (TextUtils.isEmpty(sutClientId))
			{
				AppLogger.warning("avRegisterSUTSoftphone: invalid SUT Softphone number.");
				return 100;
			}
			String url = ConferenceController.getLoginEndpoint();
			// Example: SUT number "1234" becomes "12341" when the login endpoint is "5183".
			if ((!TextUtils.isEmpty(url)) &&
					("5183".equals(url)))
			{
				sutClientId = sutClientId + "1";
			}
		}
		AppLogger.info("Registering SUT softphone " + sutClientId);
		AppLogger.fine("@AVS_AV-REG-SUTCLIENT %s", new Object[]{sutClientId});
		stpManager.setDomain(sipPrServerHost);
		stpManager.setProxyAddress(sipPrServerHost + ":" + sipPrServerPort);
		stpManager.setSipUser(sutClientId);
		stpManager.setDisplayName(sutClientId);
		stpManager.setAuthName(ConferenceUtils.formatUserId(getProxyLoginName()));
		stpManager.setPassword(getProxyPassword());
		stpManager.setTransport(sipPrTransportProtocol);
		boolean ret = stpManager.registerClient();
		AppLogger.fine("registerSUTClient %s", new Object[]{Boolean.valueOf(ret)});
		if ((!isReregistering) && (ret) && (registeredSoftphones != null))
		{
			synchronized (softphoneLock)
			{
				if ((!registeredSoftphones.isEmpty()) && (registeredSoftphones.containsKey(sutClientId)))
				{
					registeredSoftphones.remove(sutClientId);
				}
				registeredSoftphones.put(sutClientId, new SoftphoneRegistration(sutClientId, SoftphoneType.SOFTPHONE_SUT_ID));
			}
		}
		return ret ? 0 : 100;
	}

    public int startMonitorMeeting(String callId, boolean isModerator)
    {
        AppLogger.fine("avStartMonitorMeeting meetingId=" + callId, new Object[0]);

        if ((TextUtils.isEmpty(proxyLoginName)) || (TextUtils.isEmpty(callId)))
        {
            AppLogger.warning("avStartMonitorMeeting: invalid parameter  stProxyLoginName=" + proxyLoginName + " meetingId=" + callId);
            return 310;
        }

        if (!isAvSetupDone())
        {
            AppLogger.warning("avStartMonitorMeeting: AV Environment is not ready yet");
            return 312;
        }

        CallSession callSession = getConferenceCall(callId);
        if ((callSession != null) && (callSession.getState() == CallSession.CallPhase.CALL_ACTIVE))
        {
            AppLogger.fine("avStartMonitorMeeting: on an active call, skip", new Object[0]);
            return 0;
        }

        CallSession cs = new CallSession(callId);
        cs.setRoomId("@AVM_");
        cs.setModerator(isModerator);
        AppLogger.fine(cs.getRoomId() + "START: callId=%s  & logKey=%s", new Object[]{callId, cs.getRoomName()});
        setConferenceCallList(cs, ListAction.ADD);

        // A previous call on the same meeting is still known: leave it first
        if ((callSession != null) && (callSession.getState() != null) && (!ConferenceController.isSmartCloud()))
        {
            AppLogger.fine(cs.getRoomId() + "AV-LEAVE-CONF: callId=%s  && logKey=%s" + " && previousLogKey=%s", new Object[]{callId, cs.getRoomName(), callSession.getRoomName()});

            cs.setMonitorStarted(true);
            ConferenceController.hangUpUser(callId, getProxyLoginName(), false);

            ConferenceController.leaveConference(callId, callSession.isMonitorStarted());
        }

        // An earlier session that had already started monitoring means the request was sent
        // before, so the new session takes over the flag and nothing is sent again.
        if ((callSession != null) && (callSession.isMonitorStarted()))
        {
            cs.setMonitorStarted(true);
            AppLogger.fine("avStartMonitorMeeting: already done previously, skip", new Object[0]);
            return 0;
        }

        // Below protocol version 6, a saved id means this meeting's leave cleanup has not
        // finished. The call parks in state 1642 with the monitor flag still false, which is what
        // case 170 checks before retrying.
        if ((ConferenceController.getProtocolVersion() < 6) && (!savedCallIds.isEmpty()))
        {
            synchronized (savedCallIds)
            {
                if (savedCallIds.contains(callId))
                {
                    AppLogger.fine("The meeting does not exit clean, wait till leave conference complete.", new Object[0]);

                    setCallState(1642);
                    return 0;
                }
            }
        }

        cs.setMonitorStarted(true);
        AppLogger.fine(cs.getRoomId() + "AV-START-MONITOR: callId=%s  & logKey=%s", new Object[]{callId, cs.getRoomName()});
        ConferenceController.startMonitoring(callId, isModerator);
        return 0;
    }

	public boolean isSutEnabled()
	{
		return ConferenceController.isSutEnabled();
	}

	/**
	 * True only when the stack is initialized, SIP trunking is allowed and a SUT Lite entry is
	 * registered.
	 */
	public boolean isSutLiteEnabled()
	{
		boolean retval = false;
		if ((stpManager != null) && (stpManager.isInitialized()))
		{
			if (ConferenceController.isSipTrunkingAllowed())
			{
				AppLogger.fine("avIsSUTLiteEnabled: policy is set to true.", new Object[0]);
				SoftphoneRegistration softphone = getSipSoftphoneByType(SoftphoneType.SOFTPHONE_SUTLITE_ID);
				if ((softphone != null) && (SoftphoneRegistration.isRegistered(softphone)))
				{
					AppLogger.fine("avIsSUTLiteEnabled: SUTLite softphone is registered", new Object[0]);
					retval = true;
				}
			}
		}
		else
		{
			AppLogger.fine("avIsSUTLiteEnabled rallavex softphone stack is not initialized", new Object[0]);
		}
		AppLogger.fine("avIsSUTLiteEnabled= " + retval, new Object[0]);
		return retval;
	}

	/**
	 * Iterates a copy of the map so that changes to conferenceCalls made while leaving do not
	 * disturb the loop; hangupAllCalls does the same.
	 */
	public void leaveAllMeetings()
	{
		HashMap conferenceCallsMapCopy = new HashMap(conferenceCalls);
		Iterator iterator;
		if (!conferenceCallsMapCopy.isEmpty())
		{
			iterator = conferenceCallsMapCopy.keySet().iterator();
			while (iterator.hasNext())
			{
				leaveMeeting((String) iterator.next());
			}
		}
	}

	public final int registerAvClientDefault()
	{
		return registerAvClientWith(null, false);
	}

	public int registerSutLiteDefault()
	{
		return registerSutLite(null, false);
	}

	public int registerSutDefault()
	{
		return registerSutSoftphone(null, false);
	}

	/**
	 * Each failure sends event 102 with an error code and returns 100: 302 for several providers
	 * and no id, 306 for missing default-provider settings, 324 when the stack fails to
	 * initialize. Success sets avSetupDone, sends event 102 with no data and returns 0.
	 */
	public int initializeEnvironment()
	{
		if (TextUtils.isEmpty(providerId))
		{
			// With no providerId, a single provider key is accepted only if it is the default id.
			// An empty map falls through to the containsKey check, which sets the default, and
			// loadCommonProviderProperties then fails, leading to 306.
			if (getProviderProperties().keySet().size() > 1)
			{
				AppLogger.warning("avSetupEnvironment: There are more than one provider IDs.");
				HashMap hashMap = new HashMap();
				hashMap.put("error", Integer.valueOf(302));
				AvEventSender.getInstance().sendAvEvent(context, 102, hashMap);
				return 100;
			}
			if (getProviderProperties().keySet().size() == 1)
			{
				if (!"com.ibm.mediaserver.telephony.conferencing.service.ConferenceService".equals(getProviderProperties().keySet().iterator().next()))
				{
					AppLogger.fine("Media default service provider properties are missing", new Object[0]);
					HashMap hashMap = new HashMap();
					hashMap.put("error", Integer.valueOf(306));
					AvEventSender.getInstance().sendAvEvent(context, 102, hashMap);
					return 100;
				}
				providerId = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
			}
		}
		if (!getProviderProperties().containsKey(providerId))
		{
			AppLogger.fine("avSetupEnvironment: This providerId is not contained in the providerList, use default instead: " + providerId, new Object[0]);
			providerId = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
		}
		boolean isAvProviderPropertiesLoaded = loadCommonProviderProperties();

		if (isAvProviderPropertiesLoaded)
		{
			boolean error = false;
			try
			{
				// setupEnvironment assigns stpManager before this can run. The two Error types are
				// caught because failures to load native code or its classes show up as these
				// errors rather than as exceptions.
				if (!stpManager.initialize())
				{
					error = true;
				}
			}
			catch (UnsatisfiedLinkError e)
			{
				AppLogger.fine(e + " when initializing Rallavex SDK");
				error = true;
			}
			catch (NoClassDefFoundError e)
			{
				AppLogger.fine(e + " when initializing Rallavex SDK");
				error = true;
			}

			if (error)
			{
				AppLogger.warning("avSetupEnvironment: STPManager initialization failed");

				HashMap hashMap = new HashMap();
				hashMap.put("error", Integer.valueOf(324));
				AvEventSender.getInstance().sendAvEvent(context, 102, hashMap);
				return 100;
			}

			AppLogger.fine("@AVS_AV-INIT-PLCM-PASS", new Object[0]);

			avSetupDone = true;

			AvEventSender.getInstance().sendAvEvent(context, 102, null);

			AppLogger.fine("STAvApi: avSetupEnvironment Complete", new Object[0]);

			// With TURN enabled the default provider's properties go to
			// ConferenceUtils.resolveTurnServers, and registerSipClients is not called on this
			// path.
			if (isTurnServerEnabled())
			{
				HashMap properties = (HashMap) getProviderProperties().get("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService");
				if ((properties != null) && (!properties.isEmpty()))
				{
					ConferenceUtils.resolveTurnServers(properties);
				}
			}
			else
			{
				registerSipClients();
			}
		}
		else
		{
			HashMap hashMap = new HashMap();
			hashMap.put("error", Integer.valueOf(306));
			AvEventSender.getInstance().sendAvEvent(context, 102, hashMap);
			return 100;
		}
		return 0;
	}


	/**
	 * Shuts down the AV environment and releases its resources.
	 */
	public void shutdownEnvironment()
	{
		AppLogger.fine("@AVS_AV-SHUTDOWN-ENV", new Object[0]);

		AppLogger.info("avShutdown: Shutdown AV Environment");

		// State 1640 stops events 600 and 604 from retrying while the softphones are unregistered
		// below.
		setCallState(1640);
		avSetupDone = false;

		if ((stpManager != null) && (StpCallManager.getInstance() != null))
		{
			stpManager.terminateCall(null);
		}

		if (stpManager != null)
		{
			// Each known softphone is unregistered and the map cleared under softphoneLock before
			// stpManager.destroy, so later lookups find no softphones.
			if ((registeredSoftphones != null) && (!registeredSoftphones.isEmpty()))
			{
				synchronized (softphoneLock)
				{
					for (Map.Entry pairs : (Set<Map.Entry>) registeredSoftphones.entrySet())
					{
						stpManager.unregisterSipClient((String) pairs.getKey());
					}
					registeredSoftphones.clear();
				}
			}
			stpManager.destroy();
		}


		// Each session is left, then the map is cleared through setConferenceCallList, which also
		// writes an empty saved list to preferences.
		if ((conferenceCalls != null) && (!conferenceCalls.isEmpty()))
		{
			synchronized (conferenceCalls)
			{
				for (Map.Entry pairs : (Set<Map.Entry>) conferenceCalls.entrySet())
				{
					if ((CallSession) pairs.getValue() != null)
					{
						ConferenceController.leaveConference((String) pairs.getKey(), false);

					}

				}
				setConferenceCallList((CallSession) null, ListAction.CLEAR);
			}
		}
		participantList.clear();

		callInfoMap.clear();

		providerProperties.clear();

		if (pendingList != null)
		{
			pendingList.clear();
			pendingList = null;
		}
		if (savedCallIds != null)
		{
			savedCallIds.clear();
		}
		// After this, getInstance returns null until setupEnvironment runs again.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(callReceiver);
		AvEventSender.getInstance().sendAvEvent(context, 164, null);
		// Cleared last because the steps above still call getInstance indirectly, for example
		// through onCallComplete's event sender.
		instance = null;
	}

	public int switchCamera()
	{
		if (stpManager != null)
		{
			stpManager.switchCamera();
			return 0;
		}
		return 312;
	}

	/**
	 * Example: AV client id "u", host h, port 5061 and protocol TLS give
	 * "u@h:5061;lang=en;transport=TLS". Returns an empty string when no AV client entry exists.
	 */
	public String getAvClientSipUri()
	{
		SoftphoneRegistration sp = getSipSoftphoneByType(SoftphoneType.SOFTPHONE_AVCLIENT_ID);
		String sipUri = "";
		if (sp != null)
		{
			sipUri = SoftphoneRegistration.getSoftphoneId(sp) + "@" + sipPrServerHost + ":" + sipPrServerPort + ";" + "lang=en;" + "transport=" + sipPrTransportProtocol;
		}
		return sipUri;
	}

	/**
	 * Works on a copy because hangup can lead to conferenceCalls being changed while the loop
	 * runs.
	 */
	public void hangupAllCalls()
	{
		HashMap conferenceCallMapCopy = new HashMap(conferenceCalls);
		Iterator iterator;
		if (!conferenceCallMapCopy.isEmpty())
		{
			iterator = conferenceCallMapCopy.keySet().iterator();
			while (iterator.hasNext())
			{
				String callId = (String) iterator.next();
				hangup(callId);
			}
		}
	}
	/**
	 * An empty id is only logged, and the null session lookup then returns. A session in the
	 * middle of joining is left alone. Otherwise an active call first hangs up the user, a call
	 * with a SIP id is terminated, a held call is unpaused, and leaveConference runs unless the
	 * session is already LEAVING_CONFERENCE.
	 */
	public void leaveMeeting(String meetingId)
	{
		AppLogger.fine("avLeaveMeeting meetingId=" + meetingId, new Object[0]);
		if (TextUtils.isEmpty(meetingId))
		{
			AppLogger.fine("avLeaveMeeting: Invalid meeting Id", new Object[0]);
		}

		CallSession conferenceCall = getConferenceCall(meetingId);
		if (conferenceCall == null)
		{
			AppLogger.fine("avLeaveMeeting: leavingconferenceMeetingObject does not exist, exit", new Object[0]);
			return;
		}

		AppLogger.fine(conferenceCall.getRoomId() + "AV-LEAVE-MEETING: callId=%s && logKey=%s", new Object[]{meetingId, conferenceCall.getRoomName()});
		AppLogger.fine("avLeaveMeeting: conference call state=" + conferenceCall.getState(), new Object[0]);
		if (conferenceCall.getState() == CallSession.CallPhase.JOIN_MEETING_INITIATED)
		{
			AppLogger.fine("avLeaveMeeting: In the middle of joining AV meeting, ignore leave.", new Object[0]);
			return;
		}
		if (conferenceCall.getState() == CallSession.CallPhase.CALL_ACTIVE)
		{
			ConferenceController.hangUpUser(meetingId, getProxyLoginName(), false);

		}

		if ((stpManager != null) && (StpCallManager.getInstance() != null) &&
				(hasSipCallId(meetingId)))
		{
			stpManager.terminateCall(meetingId);
		}
		if ((stpManager != null) && (conferenceCall.isOnHold()))
		{
			ConferenceController.setCallPaused(meetingId, false);
			conferenceCall.setOnHold(false);
		}
		if (conferenceCall.getState() != CallSession.CallPhase.LEAVING_CONFERENCE)
		{
			ConferenceController.leaveConference(meetingId, conferenceCall.isMonitorStarted());
		}
	}

	/**
	 * Like registerSutSoftphone, but the SIP user comes from the session user's stripped phone
	 * number.
	 */
	public final int registerSutLite(String userName, boolean isReregistering)
	{
		String profiler = "avRegisterSUTLite Provider: " + providerId + " " + "Host: " + sipPrServerHost + " " + "Port: " + sipPrServerPort + " " + "TLS: " + sipPrTransportProtocol;

		AppLogger.fine(profiler, new Object[0]);
		if ((!isAvSetupDone()) || (stpManager == null) || (!stpManager.isInitialized()))
		{
			AppLogger.fine("avRegisterSUTLite error: " + (isAvSetupDone() ? "isAvSetupEnvironment=true" : "isAvSetupEnvironment=false") + (stpManager == null ? " stpMgr=null" : "") + ((stpManager != null) && (!stpManager.isInitialized()) ? "stpMgr.isInitialized=false" : "stpMgr.isInitialized=true"));
			return 100;
		}

		String sutLiteClientId;
		if ((isReregistering) && (!TextUtils.isEmpty(userName)))
		{
			sutLiteClientId = userName;
		}
		else
		{
			// Example: a stripped number "1555" with av.SUTLiteClientPrefix "p" gives "p1555", and
			// "p15551" when the login endpoint is "5183".
			sutLiteClientId = ConferenceUtils.stripPhoneNumber(ConferenceController.getSessionUser());
			if (TextUtils.isEmpty(sutLiteClientId))
			{
				AppLogger.warning("avRegisterSUTLite: invalid SUTLite phone number.");
				return 100;
			}
			if ((providerProperties != null) && (!providerProperties.isEmpty()))
			{
				HashMap properties = (HashMap) providerProperties.get("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService");
				if ((properties != null) && (!TextUtils.isEmpty((String) properties.get("av.SUTLiteClientPrefix"))))
				{
					AppLogger.fine("Add SUTLitePrefix: " + (String) properties.get("av.SUTLiteClientPrefix"), new Object[0]);
					sutLiteClientId = (String) properties.get("av.SUTLiteClientPrefix") + sutLiteClientId;
				}
			}
			String url = ConferenceController.getLoginEndpoint();
			if ((!TextUtils.isEmpty(url)) &&
					("5183".equals(url)))
			{
				sutLiteClientId = sutLiteClientId + "1";
			}
		}
		AppLogger.info("Registering SUTLite softphone " + sutLiteClientId);
		AppLogger.fine("@AVS_AV-REG-SUTLITECLIENT %s", new Object[]{sutLiteClientId});
		stpManager.setDomain(sipPrServerHost);
		stpManager.setProxyAddress(sipPrServerHost + ":" + sipPrServerPort);
		stpManager.setSipUser(sutLiteClientId);
		stpManager.setDisplayName(sutLiteClientId);

		stpManager.setAuthName(ConferenceUtils.formatUserId(getProxyLoginName()));
		stpManager.setPassword(getProxyPassword());
		stpManager.setTransport(sipPrTransportProtocol);
		boolean ret = stpManager.registerClient();
		AppLogger.fine("registerSutLite %s", new Object[]{Boolean.valueOf(ret)});
		if ((!isReregistering) && (ret) && (registeredSoftphones != null))
		{
			synchronized (softphoneLock)
			{
				if ((!registeredSoftphones.isEmpty()) &&
						(registeredSoftphones.containsKey(sutLiteClientId)))
				{
					registeredSoftphones.remove(sutLiteClientId);
				}
				registeredSoftphones.put(sutLiteClientId, new SoftphoneRegistration(sutLiteClientId, SoftphoneType.SOFTPHONE_SUTLITE_ID));
			}
		}
		return ret ? 0 : 100;
	}

	public int setupEnvironmentDefault(String stProxyLoginName, String stProxyLoginPswd, String logLevel, String logDirName, boolean anonymousMode, String serverUrl)
	{
		return setupEnvironment("com.ibm.mediaserver.telephony.conferencing.service.ConferenceService", stProxyLoginName, stProxyLoginPswd, logLevel, logDirName, anonymousMode, serverUrl, null);
	}

	/**
	 * Returns 100 on an unsupported CPU unless a manager is supplied, 310 for a missing login (or
	 * a missing password when required), and 0 when setup already finished. Otherwise it enters
	 * state 1602 with avSetupDone false. With provider properties already present it returns
	 * initializeEnvironment's result; otherwise it requests providers and returns 0, and event 166
	 * finishes setup.
	 */
	public int setupEnvironment(String providerId, String stProxyLoginName, String stProxyLoginPswd, String logLevel, String logDirName, boolean anonymousMode, String serverUrl, StpManager referencedStpManager)
	{
		AppLogger.fine("@AVS_START", new Object[0]);

		AppLogger.fine("Enter avSetupEnvironment providerId=" + providerId + " stProxyUserName=" + stProxyLoginName, new Object[0]);
		if ((!ConferenceUtils.isCpuSupported()) && (referencedStpManager == null))
		{
			return 100;
		}

		// A password is required only when neither anonymous mode nor SmartCloud is
		// enabled.
		if ((TextUtils.isEmpty(stProxyLoginName)) || ((!anonymousMode) && (!ConferenceController.isSmartCloud()) && (TextUtils.isEmpty(stProxyLoginPswd))))
		{
			AppLogger.fine("avSetupEnvironment AV_INVALID_PARAMETERS: " + (TextUtils.isEmpty(stProxyLoginName) ? "stProxyLoginName=null" : "") + (TextUtils.isEmpty(stProxyLoginPswd) ? "stProxyLoginPswd=null" : ""));

			return 310;
		}
		if (isAvSetupDone())
		{
			AppLogger.fine("avSetupEnvironment has been done, exit.", new Object[0]);
			return 0;
		}
		// instance is set again because shutdownEnvironment nulls it. The receiver must be
		// registered before anything below can raise the events it handles, such as the 166 that
		// completes setup.
		instance = this;

		LocalBroadcastManager.getInstance(context).registerReceiver(callReceiver, new IntentFilter("AVEvent"));

		logLevelCode = logLevel;
		STPLogService.setLogDirName(logDirName);
		STPLogService.setLogLevel(logLevelCode);

		proxyLoginName = stProxyLoginName;
		proxyLoginPassword = stProxyLoginPswd;
		dtmfIndex = 0;

		this.providerId = providerId;

		setAnonymousMode(anonymousMode);

		loadCallListFromPreferences();

		// Below protocol version 6 the ids restored just above get cleanup requests at once;
		// cleanUpEnvironment returns early when none were saved.
		if (ConferenceController.getProtocolVersion() < 6)
		{
			cleanUpEnvironment();
		}
		if (referencedStpManager != null)
		{
			stpManager = referencedStpManager;
		}
		else
		{
			stpManager = StpManager.getInstance(context, logLevel);
			if (stpManager == null)
			{
				AppLogger.fine("avSetupEnvironment: Failed to instantiate STPManager instance", new Object[0]);
				// The receiver registered above is removed again so a failed setup leaves no
				// listener behind.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(callReceiver);

				return 100;
			}
		}

		setCallState(1602);

		avSetupDone = false;

		// Provider properties are not loaded yet: request them and finish the setup when they arrive
		if (providerProperties.isEmpty())
		{
			ConferenceController.getProviders();
		}
		else
		{
			return initializeEnvironment();
		}
		return 0;
	}

	public int click2Call(String calleeUserId, boolean videoMode)
	{
		AppLogger.info("Enter click2Call" + " inviteeId=" + calleeUserId + ", videoMode=" + videoMode);

		if ((TextUtils.isEmpty(calleeUserId)) || ((calleeUserId != null) && (calleeUserId.equals(getProxyLoginName()))))
		{
			AppLogger.warning("avClick2Call: invalid userId " + calleeUserId);
			return 314;
		}
		if (isAvSetupDone())
		{
			final String callId = ConferenceUtils.randomHexString();
			final CallSession cs = new CallSession(callId, videoMode);
			cs.setDestination(calleeUserId);
			cs.setRoomName(ConferenceUtils.randomUuid());
			cs.setRoomId("@AVC_");
			setConferenceCallList(cs, ListAction.ADD);
			AppLogger.fine(cs.getRoomId() + "START: callId=%s && logKey=%s && callee=%s && caller=%s", new Object[]{callId, cs.getRoomName(), calleeUserId, getProxyLoginName()});

			AvEventSender.getInstance().sendCallStateChange(context, "click2CallAboutToStart");
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					setCallState(1604);
					cs.setState(CallSession.CallPhase.CALL_INITIATED);
					ConferenceController.joinPlace(callId);
				}
			}, 1000L);
			return 0;
		}
		AppLogger.fine("@AVC_AV-INIT-CHECK : Is avSetup Done = %s && callee=%s && caller=%s", new Object[]{Boolean.valueOf(isAvSetupDone()), calleeUserId, getProxyLoginName()});

		AppLogger.warning("avClick2Call: AV Environment is not ready yet");
		return 312;
	}

	public int sutLiteCall(String calleePstn, final String ringBackNumber)
	{
		AppLogger.info("Enter avSUTLiteCall sutLitePhone=" + calleePstn);

		if (TextUtils.isEmpty(calleePstn))
		{
			AppLogger.warning("avSUTLiteCall: invalid phone number");
			return 310;
		}
		if (isAvSetupDone())
		{
			final String callId = ConferenceUtils.randomHexString();
			final CallSession cs = new CallSession(callId, false);
			cs.setRoomId("@AVSUTLITE_");
			cs.setRoomName(ConferenceUtils.randomUuid());
			cs.setDestination(calleePstn);
			setConferenceCallList(cs, ListAction.ADD);
			AppLogger.fine(cs.getRoomId() + "START: callId=%s && logKey=%s", new Object[]{callId, cs.getRoomName()});

			AvEventSender.getInstance().sendCallStateChange(context, "sutLiteCallAboutToStart");
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					dtmfIndex = 0;
					dtmfKeys = ringBackNumber;
					setCallState(1624);
					cs.setState(CallSession.CallPhase.CALL_INITIATED);
					ConferenceController.joinPlace(callId);
				}
			}, 1000L);
			return 0;
		}
		AppLogger.warning("avSUTLiteCall: AV Environment is not ready yet");

		return 312;
	}

	/**
	 * A ring-back number is required unless sutSoftPhone is set; in that case the registered SUT
	 * softphone id serves as both call id and ring-back number, or 328 is returned. The passcode
	 * becomes the DTMF string, and state 1634 is set just before placeSUTCall so that event 626
	 * plays it.
	 */
	public int sutCall(final String pstn, String ringBackNumber, boolean sutSoftPhone, final String passcode)
	{
		// The passcode is logged only when it is empty; any other value is logged as "***".
		AppLogger.info("Enter avSUTCall: destinationPhone=" + pstn + " SUTRingBackNumber=" + ringBackNumber + " isSUTSoftPhone=" + sutSoftPhone + " sutPasscode=" + (TextUtils.isEmpty(passcode) ? passcode : "***"));

		if ((TextUtils.isEmpty(pstn)) || ((TextUtils.isEmpty(ringBackNumber)) && (!sutSoftPhone)))
		{
			AppLogger.warning("avSUTCall: invalid parameters");
			return 310;
		}

		if (sutSoftPhone)
		{
			if (!isAvSetupDone())
			{
				AppLogger.warning("avSUTCall: AV Environment is not ready yet");
				return 312;
			}
			SoftphoneRegistration sp = getSipSoftphoneByType(SoftphoneType.SOFTPHONE_SUT_ID);
			if ((sp == null) || (!SoftphoneRegistration.isRegistered(sp)))
			{
				AppLogger.fine("avSUTCall: SUT sip softphone is not registered, exit", new Object[0]);
				return 328;
			}
			String callId = SoftphoneRegistration.getSoftphoneId(sp);

			final CallSession cs = new CallSession(callId, false);
			cs.markStarted();
			cs.setRoomId("@AVSUT_");
			cs.setRoomName(ConferenceUtils.randomUuid());
			AppLogger.fine(cs.getRoomId() + "START: callId=%s && logKey=%s", new Object[]{callId, cs.getRoomName()});

			// In softphone mode the SUT softphone id is both the call id and the ring-back number.
			// An earlier session with that id and a phase is hung up, and the new session starts
			// with isMonitorStarted true.
			CallSession activeCallSession = getConferenceCall(callId);
			if ((activeCallSession != null) && (activeCallSession.getState() != null))
			{
				hangup(callId);
				cs.setMonitorStarted(true);
			}
			setConferenceCallList(cs, ListAction.ADD);
			AppLogger.fine("avSUTCall: SUTRingBackNumber=" + callId + ", isRegistered=" + SoftphoneRegistration.isRegistered(sp), new Object[0]);
			ringBackNumber = callId;
		}
		if (TextUtils.isEmpty(ringBackNumber))
		{
			AppLogger.fine("avSUTCall: SUTRingBackNumber is empty. exit", new Object[0]);
			return 310;
		}

		AvEventSender.getInstance().sendCallStateChange(context, "sutCallAboutToStart");
		final String finalRingBackNumber = ringBackNumber;
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				dtmfIndex = 0;
				dtmfKeys = passcode;
				setCallState(1634);
				ConferenceController.placeSUTCall(pstn, finalRingBackNumber);
			}
		}, 1000L);
		return 0;
	}

	/**
	 * With no active call the id is null, so muteMicAudio returns 322.
	 */
	public int muteActiveCall(boolean mute)
	{
		String callId = getActiveCallId();

		return muteMicAudio(callId, mute);
	}

	/**
	 * Returns 322 without a call id, 312 without stpManager, and 100 when the mic call fails. On
	 * success the session is logged if known, and ConferenceController.setCallMuted records the
	 * new state.
	 */
	public int muteMicAudio(String callId, boolean mute)
	{
		if (TextUtils.isEmpty(callId))
		{
			AppLogger.warning("avMuteMicAudio: Meeting has not been started yet.");
			return 322;
		}
		if (stpManager != null)
		{
			boolean success = stpManager.muteMic(mute);
			if (success)
			{
				CallSession session = getInstance().getConferenceCall(callId);
				if (session != null)
				{
					AppLogger.fine(session.getRoomId() + "AV-MUTE-AUDIO: callId=%s && logKey=%s", new Object[]{callId, session.getRoomName()});
				}
				ConferenceController.setCallMuted(callId, mute);
				return 0;
			}
			AppLogger.info("avMuteMicAudio failed");
			return 100;
		}
		return 312;
	}

	/**
	 * Allows a participant to place the call on hold or out of hold
	 *
	 * @param callId
	 * @param isHold
	 *
	 */
	public int placeSelfOnHold(String callId, boolean isHold)
	{
		AppLogger.fine("avPlaceSelfOnHold callId=" + callId + " isHold=" + isHold, new Object[0]);

		if (stpManager == null)
		{
			return 312;
		}
		if (TextUtils.isEmpty(callId))
		{
			AppLogger.fine("avPlaceSelfOnHold failed, missing callId", new Object[0]);

			return 310;
		}
		return stpManager.holdCall(callId, isHold);
	}

	/**
	 * Allows a participant to place the active call on hold or out of hold
	 *
	 * @param hold
	 * @return the result code of placing the active call on hold
	 */
	public int holdCall(boolean hold)
	{
		AppLogger.fine("avHoldCall isHold=" + hold, new Object[0]);
		// With no active call the id is null and placeSelfOnHold returns 310, or 312 when
		// stpManager is missing.
		CallSession session = getInstance().getConferenceCall(getActiveCallId());
		if (session != null)
		{
			AppLogger.fine(session.getRoomId() + "AV-HOLD-CALL: callId=%s && logKey=%s", new Object[]{getActiveCallId(), session.getRoomName()});
		}

		return placeSelfOnHold(getActiveCallId(), hold);
	}

	/**
	 * An empty id falls back to the active call, and nothing happens when there is none. A call
	 * with a SIP id is terminated first. Outside state 1634, an initiating call goes straight to
	 * leaveConference and an active one through leaveMeeting; in state 1634 the session only loses
	 * its monitor flag and phase.
	 */
	public void hangup(String callId)
	{
		AppLogger.fine("Enter avHangup callId=" + callId, new Object[0]);

		if (TextUtils.isEmpty(callId))
		{
			if (hasActiveCall())
			{
				callId = getActiveCallId();
			}
			if (TextUtils.isEmpty(callId))
			{
				AppLogger.fine("avHangup: invalid callId. Exit", new Object[0]);
				return;
			}
		}

		CallSession session = getConferenceCall(callId);
		if (session != null)
		{
			AppLogger.fine(session.getRoomId() + "AV-HANGUP: callId=%s\t&&\tlogKey=%s", new Object[]{callId, session.getRoomName()});
		}

		if ((StpManager.getExistingInstance() != null) && (StpCallManager.getInstance() != null) &&
				(hasSipCallId(callId)))
		{
			StpManager.getExistingInstance().terminateCall(callId);
		}
		if (getCallState() != 1634)
		{
			if (isCallInitiating(callId))
			{
				ConferenceController.leaveConference(callId, false);
			}
			else if (isCallActive(callId))
			{
				leaveMeeting(callId);
			}
		}
		else
		{
			CallSession activeCallSession = getConferenceCall(callId);
			if ((activeCallSession != null) && (activeCallSession.isMonitorStarted()))
			{
				activeCallSession.setMonitorStarted(false);
				activeCallSession.setState((CallSession.CallPhase) null);
			}
		}
	}

	/**
	 * Same lookup as isCallInitiating, but matches only CALL_ACTIVE.
	 */
	public boolean isCallActive(String callId)
	{
		return (conferenceCalls != null) && (conferenceCalls.containsKey(callId)) && (((CallSession) conferenceCalls.get(callId)).getState() == CallSession.CallPhase.CALL_ACTIVE);
	}

	/**
	 * False for an empty or unknown id; otherwise returns the onHold flag set by events 620 and
	 * 626.
	 */
	public boolean isCallOnHold(String callId)
	{
		boolean retval = false;
		if ((!TextUtils.isEmpty(callId)) && (conferenceCalls.containsKey(callId)))
		{
			CallSession conferenceCall = (CallSession) conferenceCalls.get(callId);
			if (conferenceCall != null)
			{
				retval = conferenceCall.isOnHold();
			}
		}
		else
		{
			AppLogger.fine("avIsCallOnHold error: the call is not started.", new Object[0]);
		}
		return retval;
	}

	public boolean isActiveCallOnHold()
	{
		String callId = getActiveCallId();

		return isCallOnHold(callId);
	}

	/**
	 * The SIP id is set by event 610 and cleared by 616/618, so this is true only between a SIP
	 * connect and its disconnect.
	 */
	public final boolean hasSipCallId(String callId)
	{
		CallSession cs = getConferenceCall(callId);
		String cid = cs != null ? cs.getUri() : null;
		return !TextUtils.isEmpty(cid);
	}

	/**
	 * Requires avSetupDone as well as a registered entry of that type, whereas
	 * isIntegratedClientSoftphoneEnabled checks only that stpManager is initialized.
	 */
	public boolean isSoftphoneRegistered(SoftphoneType softphone_type)
	{
		boolean isSoftPhoneRegistered = false;
		if ((isAvSetupDone()) && (registeredSoftphones != null) && (!registeredSoftphones.isEmpty()))
		{
			SoftphoneRegistration sp = getSipSoftphoneByType(softphone_type);
			if ((sp != null) && (SoftphoneRegistration.isRegistered(sp)))
			{
				isSoftPhoneRegistered = true;
			}
		}
		AppLogger.fine("isSoftphoneRegistered=" + isSoftPhoneRegistered + ", softphone_type=" + softphone_type, new Object[0]);
		return isSoftPhoneRegistered;
	}

	public boolean isIntegratedClientSoftphoneEnabled()
	{
		boolean retval = false;
		if ((stpManager != null) && (stpManager.isInitialized()))
		{
			SoftphoneRegistration sp = getSipSoftphoneByType(SoftphoneType.SOFTPHONE_AVCLIENT_ID);
			if ((sp != null) && (SoftphoneRegistration.isRegistered(sp)))
			{
				retval = true;
			}
		}
		else
		{
			AppLogger.fine("avIsIntegratedClientSoftphoneEnabled rallavex softphone stack is not initialized", new Object[0]);
		}
		AppLogger.fine("avIsIntegratedClientSoftphoneEnabled= " + retval, new Object[0]);
		return retval;
	}

	public boolean isNeonSupported()
	{
		if (stpManager != null)
		{
			return stpManager.isNeonSupported();
		}
		return false;
	}

	/**
	 * digits must be a single key of dtmfCodes; sendMultipleDtmfKeys checks that before calling.
	 * The stack's return value is passed through, with 0 meaning sent.
	 */
	public int sendDtmf(String digits)
	{
		if (stpManager != null)
		{
			int vip = ((Integer) dtmfCodes.get(digits)).intValue();
			return stpManager.sendDtmf(vip);
		}
		return 312;
	}

	public void setAnonymousMode(boolean mode)
	{
		anonymousMode = mode;
	}

	public int setRotationAngle(int rotationAngle)
	{
		if (stpManager != null)
		{
			stpManager.setRotationAngle(rotationAngle);
			return 0;
		}
		return 312;
	}

	public int setLocalMute(boolean value)
	{
		if (stpManager != null)
		{
			stpManager.muteLocalVideo(value);
			return 0;
		}
		return 312;
	}

	public STPVideoCell getVideoCell(int streamId)
	{
		if (stpManager != null)
		{
			return stpManager.getCellByStreamId(streamId);
		}
		return null;
	}

	/**
	 * A mode equal to the current one is skipped unless it is DISABLE_AUDIO_VIDEO, so a disable
	 * request is always passed on.
	 */
	public void setCapability(CapabilityMode mode)

	{
		if ((mode == ConferenceController.getAvCapability()) && (mode != CapabilityMode.DISABLE_AUDIO_VIDEO))
		{
			AppLogger.fine("avSetCapability - already registered", new Object[0]);
		}
		else
		{
			ConferenceController.setAvCapability(mode);
		}
	}

	/**
	 * ADD appends a new participant; when an equal one exists, a non-empty displayName is copied
	 * onto the stored entry and its other flags are kept. A null participant is accepted only with
	 * CLEAR. Exceptions are logged and dropped.
	 */
	public void setParticipantList(final BelsaLor part, final ListAction action)
	{
		try
		{
			if ((part == null) && (action != ListAction.CLEAR))
			{
				return;
			}

			synchronized (participantLock)
			{
				switch (action)
				{
					case ADD:
						if (!participantList.contains(part))
						{
							participantList.add(part);
						}
						else if (!TextUtils.isEmpty(part.displayName))
						{
							BelsaLor translatedParticipant = (BelsaLor)participantList.get(participantList.indexOf(part));
							translatedParticipant.displayName = part.displayName;
						}
						break;
					case REMOVE:
						if (participantList.contains(part))
						{
							participantList.remove(part);
						}
						break;
					case CLEAR:
						AppLogger.fine("Clearing participants list", new Object[0]);
						if (!participantList.isEmpty())
						{
							participantList.clear();
						}
						break;
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			AppLogger.fine("setParticipantList exception, action=" + action, new Object[0]);
		}
	}

	/**
	 * A null or unknown id does nothing. The entry is found under participantLock, and the
	 * matching flag is then changed on that stored object, so copies from getParticipantList made
	 * earlier share the change.
	 */
	public void updateParticipantState(String partId, ParticipantAction partAction)
	{
		if (partId == null)
		{
			return;
		}
		try
		{
			BelsaLor entry = null;
			synchronized (participantLock)
			{
				entry = ConferenceUtils.findEntry(participantList, partId);
			}

			if (entry == null)
			{
				return;
			}

			switch (partAction)
			{
				case MUTE_SELF:
					entry.selfMuted = true;
					break;
				case UNMUTE_SELF:
					entry.selfMuted = false;
					break;
                case MUTE_BY_MODERATOR:
                    entry.mutedByModerator = true;
                    break;
                case UNMUTE_BY_MODERATOR:
                    entry.mutedByModerator = false;
                    break;
				case PAUSE:
					entry.paused = true;
					break;
				case RESUME:
					entry.paused = false;
					break;
				case BEGIN_TALKING:
					entry.talking = true;
					break;
				case END_TALKING:
					entry.talking = false;
					break;
				case REQUEST_UNMUTE:
					entry.unmuteRequested = true;
					break;
				case CANCEL_REQUEST_UNMUTE:
					entry.unmuteRequested = false;
					break;
				case MUTE_LOCK:
					entry.muteLocked = true;
					entry.selfMuted = true;
					System.out.println(partId + " - muted and mutelocked");
					break;
				case MUTE_UNLOCK:
					entry.muteLocked = false;
					entry.selfMuted = false;
					break;
			    case EXTERNAL_DIALOUT:
				    entry.externalDialOut = true;
				    break;
                default:
                    break;
			}
		}
		catch (Exception e)
		{
			AppLogger.fine("updateParticipantList exception, action=" + partAction, new Object[0]);
		}
	}

	/**
	 * Cancels with interruption the 30-second timeout from scheduleIncomingCallTimeout and drops
	 * it from the map; an id with no timeout does nothing.
	 */
	public void cancelScheduledCall(String callId)
	{
		if (scheduledCalls.containsKey(callId))
		{

			ScheduledFuture task = (ScheduledFuture) scheduledCalls.get(callId);
			if (!task.isCancelled())
			{
				task.cancel(true);
				scheduledCalls.remove(callId);
			}
		}
	}

	/**
	 * Returns 320 without an id and 100 without a session. Before setup the invite is answered
	 * with 1590 and 312 is returned. 1580 declines and 1590 reports no response: both cancel the
	 * timeout, drop the session and forward that code. Any other value accepts the call.
	 */
	public int acceptCall(int accept, String callId, boolean videoMode)
	{
		AppLogger.info("Accept call accept=" + accept);
		if (TextUtils.isEmpty(callId))
		{
			AppLogger.warning("avAcceptCall: callId is missing. exit");
			return 320;
		}
		 CallSession session = getConferenceCall(callId);
		if (session != null)
		{
			AppLogger.fine(
					session.getRoomId() + "AV-ACCEPT-CALL: callId=%s && logKey=%s && isAvSetupEnvironment=%b && accept=%d",
					new Object[]{callId, session.getRoomName(), Boolean.valueOf(isAvSetupDone()),
							Integer.valueOf(accept)});
		}
		else
		{
			AppLogger.fine("Null ConferenceObject", new Object[0]);
			return 100;
		}
		if (!isAvSetupDone())
		{
			AppLogger.warning("avAcceptCall: AV Environment is not ready yet");
			cancelScheduledCall(callId);
			setConferenceCallList(session, ListAction.REMOVE);
			ConferenceController.inviteResponse(callId, 1590);
			return 312;
		}

		if (accept == 1580)
		{
			AppLogger.fine("avAcceptCall: AV_RESPONSE_DECLINE callId=" + callId, new Object[0]);
			cancelScheduledCall(callId);
			setConferenceCallList(session, ListAction.REMOVE);
	        ConferenceController.inviteResponse(callId, 1580);
		}
		else if (accept == 1590)
		{
			AppLogger.fine("avAcceptCall: AV_RESPONSE_NORESPONSE callId=" + callId, new Object[0]);
			cancelScheduledCall(callId);
			setConferenceCallList(session, ListAction.REMOVE);
	        ConferenceController.inviteResponse(callId, 1590);
		}
		else
		{
			// While another call is active, it is hung up and this session is marked
			// ACCEPT_CALL_INITIATED. The disconnect event then calls acceptCall again with 1585,
			// and that second pass cancels the timeout and takes the delayed path.
			if (hasActiveCall())
			{
				String currentConnectedCallId = getActiveCallId();
				AppLogger.fine("avAcceptCall: currently on the call. currentConnectedCallId=" + currentConnectedCallId, new Object[0]);

				if (!TextUtils.isEmpty(currentConnectedCallId))
				{
					AppLogger.fine("avAcceptCall: Received a new incoming call " + callId + " while on a call. Hangup current call.", new Object[0]);

					hangup(currentConnectedCallId);

					session.setState(CallSession.CallPhase.ACCEPT_CALL_INITIATED);
					return 0;
				}
			}
			cancelScheduledCall(callId);

			final boolean finalVideoMode = videoMode;
			final String finalCallId = callId;
			final CallSession setupCall = session;
			AvEventSender.getInstance().sendCallStateChange(context, "click2CallAboutToStart");
			// One second later the state becomes 1610 and the invite is answered with 1585, not
			// with the caller's value, before joinConference runs.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					AppLogger.fine("avAcceptCall: accepting call: " + finalCallId + " isVideo: " + finalVideoMode, new Object[0]);

					setCallState(1610);
					setupCall.setState(CallSession.CallPhase.ACCEPT_CALL_INITIATED);
	                ConferenceController.inviteResponse(finalCallId, 1585);
					ConferenceController.joinConference(finalCallId);
				}
			}, 1000L);
		}
		return 0;
	}

	/**
	 * Needs a login, an id and a non-empty detail (else 310), and a finished setup (else 312). The
	 * session must have been created by startMonitorMeeting with monitoring started. Detail and
	 * media type are stored so the disconnect event can repeat this join after a current call is
	 * hung up.
	 */
	public int participantJoinMeeting(final String meetingId, final JSONObject detail, final boolean videoMode)
	{
		AppLogger.info("Participant Join Audio/Video meeting meetingId=" + meetingId);

		if (TextUtils.isEmpty(proxyLoginName) || TextUtils.isEmpty(meetingId) || (detail == null) || ((detail != null) && (detail.length() == 0)))
		{
			AppLogger.warning("avParticipantJoinMeeting: invalid parameter  stProxyLoginName=" + proxyLoginName + " meetingId=" + meetingId);
			return 310;
		}

		if (isAvSetupDone())
		{
			CallSession cs = getConferenceCall(meetingId);
			// Joining needs a session for this meeting id whose isMonitorStarted is true; anything
			// else returns 100.
			if ((cs == null) || ((cs != null) && (!cs.isMonitorStarted())))
			{
				AppLogger.warning("Join meeting without call avStartMonitorMeeting first (callType " + getCallState() + ") or meeting Id does not match.");
				return 100;
			}

			cs.setDetails(detail);
			cs.setMediaType(videoMode);

			if (hasActiveCall())
			{
				String currentConnectedCallId = getActiveCallId();
				AppLogger.fine("avParticipantJoinMeeting: currently on the call. currentConnectedCallId=" + currentConnectedCallId, new Object[0]);

				if (!TextUtils.isEmpty(currentConnectedCallId))
				{
					cs.setState(CallSession.CallPhase.JOIN_MEETING_INITIATED);
					hangup(currentConnectedCallId);
					return 0;
				}
			}

			cs.setRoomName(ConferenceUtils.randomUuid());
			AppLogger.fine(cs.getRoomId() + "AV-PART-JOIN-MEETING: callId=%s && logKey=%s", new Object[]{meetingId, cs.getRoomName()});

			// A locked meeting stops non-moderators with 0 after the room name has already been
			// replaced. An unregistered AV client returns 100. Otherwise the join runs one second
			// later in state 1616, whose completion event is 104.
			if ((cs != null) && (cs.isLocked()) && (!cs.isModerator()))
			{
				AppLogger.fine("avParticipantJoinMeeting: the call is locked", new Object[0]);
				return 0;
			}
			if (!isSoftphoneRegistered(SoftphoneType.SOFTPHONE_AVCLIENT_ID))
			{
				AppLogger.fine("avParticipantJoinMeeting - softphone is not registered", new Object[0]);
				return 100;
			}
			AvEventSender.getInstance().sendCallStateChange(context, "conferenceCallAboutToStart");
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					setCallState(1616);
					ConferenceController.joinConference(meetingId);
				}
			}, 1000L);
		}
		else
		{
			AppLogger.warning("avParticipantJoinMeeting: AV Environment is not ready yet");
			return 312;
		}
		return 0;
	}

	/**
	 * The active call asks stpManager for its live video state; any other session reports video
	 * when its stored media type is "3".
	 */
	public boolean getVideoMode(String callId)
	{
		String activeCallId = getActiveCallId();
		if (!TextUtils.isEmpty(callId) && (callId.equals(activeCallId)))
		{
			return isActiveCallVideo();
		}
		CallSession session = getConferenceCall(callId);
		if (session != null)
		{
			return "3".equals(session.getMediaType());
		}
		AppLogger.fine("getVideoMode, the call does not exist.", new Object[0]);
		return false;
	}

	public void setTurnHostResolved(HashMap turnHostResolved)
	{
		this.turnHostResolved = turnHostResolved;
	}

	public void setCallState(int state){
		callState = state;
	}

	public void setProviderProperties(HashMap providerProperties)
	{
		this.providerProperties = providerProperties;
	}

	public List getParticipantList()
	{
		synchronized (participantLock)
		{
			return new ArrayList(participantList);
		}
	}

	/**
	 * With a type given and an empty map, the id is added first, so a registration reported before
	 * any register call is still tracked. In a non-empty map an unknown id is ignored. Only the
	 * registered flag changes.
	 */
	public void updateSoftphoneRegStatus(String SipId, boolean registered, SoftphoneType softphoneType)
	{

		if (softphoneType != null && registeredSoftphones.isEmpty()) {
			registeredSoftphones.put(SipId, new SoftphoneRegistration(SipId, softphoneType));
		}
		if ((registeredSoftphones != null) && (!registeredSoftphones.isEmpty()) && (SipId != null) &&
				(registeredSoftphones.containsKey(SipId)))
		{
			SoftphoneRegistration sp = (SoftphoneRegistration) registeredSoftphones.get(SipId);
			if (sp != null)
			{
				SoftphoneRegistration.setRegistered(sp, Boolean.valueOf(registered));
				AppLogger.fine("updateSoftphoneRegStatus: " + SoftphoneRegistration.getSoftphoneId(sp) + " isRegistered=" + SoftphoneRegistration.getRegisteredFlag(sp), new Object[0]);
			}
		}
	}

	/**
	 * Returns the first entry of that type in HashMap order; when two entries share a type, which
	 * one comes back is not fixed.
	 */
	public SoftphoneRegistration getSipSoftphoneByType(SoftphoneType softPhoneType)
	{
		if ((registeredSoftphones != null) && (!registeredSoftphones.isEmpty()))
		{
			SoftphoneRegistration softphoneRegistration;
			synchronized (softphoneLock)
			{
				for (Map.Entry pairs : (Set<Map.Entry>) registeredSoftphones.entrySet())
				{
					softphoneRegistration = (SoftphoneRegistration) pairs.getValue();
					if ((softphoneRegistration != null) && (SoftphoneRegistration.getSoftphoneType(softphoneRegistration) == softPhoneType))
					{
						AppLogger.fine("getSipSoftphoneByType: " + softPhoneType + ": " + SoftphoneRegistration.getSoftphoneId(softphoneRegistration), new Object[0]);

						return softphoneRegistration;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A missing map, key or type, or a false value, all mean not resolved; isTurnServerEnabled
	 * counts an unresolved configured host toward enabling TURN.
	 */
	public final boolean isTurnHostnameResolved(String serverType)
	{
		boolean retval = false;
		if ((turnHostResolved != null) && (!turnHostResolved.isEmpty()) && (!TextUtils.isEmpty(serverType)) && (turnHostResolved.containsKey(serverType))
				&& ((Boolean) turnHostResolved.get(serverType)).booleanValue())
		{
			retval = true;
		}
		AppLogger.fine("isTurnServerHostnameResolvedSpecial [%s] %b", new Object[]{serverType, Boolean.valueOf(retval)});
		return retval;
	}

    /**
     * After 30 seconds on a scheduler thread, event 142 with the caller details is sent unless
     * cancelScheduledCall removed the task first. The future is stored under callId, replacing any
     * earlier one for that id.
     */
    public void scheduleIncomingCallTimeout(final String callId, final String callerId, final String conferenceName, final boolean videoMode)
    {
        final HashMap eventData = new HashMap();
        eventData.put("callId", callId);
        eventData.put("callerId", callerId);
        eventData.put("callerDisplayName", conferenceName);
        eventData.put("videoMode", videoMode);

	ScheduledFuture<?> sf = scheduler.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                AvEventSender.getInstance().sendAvEvent(context, 142, eventData);
            }
        }, 30L, TimeUnit.SECONDS);

	scheduledCalls.put(callId, sf);
    }

    /**
     * Returns the first id in HashMap order whose session is in the given phase, or null.
     */
    public String getCallIdByState(CallSession.CallPhase state)
    {
        for (Map.Entry pair : (Set<Map.Entry>)conferenceCalls.entrySet())
        {
            CallSession call = (CallSession)pair.getValue();
            if ((call != null) && (call.getState() == state)) {
                return (String)pair.getKey();
            }
        }
        return null;
    }

    /**
     * Every change is logged by ConferenceUtils.dumpCallList and followed by
     * saveCallListToPreferences, so preferences track the map. ADD replaces any session with the
     * same id, null is accepted only with CLEAR, and exceptions are logged and dropped.
     */
    public void setConferenceCallList(final CallSession conferenceCall, final ListAction action)
    {
        try {
            if ((conferenceCall == null) && (action != ListAction.CLEAR)) {
                return;
            }
            ConferenceUtils.dumpCallList(conferenceCalls, action);
            switch (action) {
                case ADD:
                    if (conferenceCalls.containsKey(conferenceCall.getCallId())) {
                        conferenceCalls.remove(conferenceCall.getCallId());
                    }
                    conferenceCalls.put(conferenceCall.getCallId(), conferenceCall);
                    break;
                case REMOVE:
                    if (conferenceCalls.containsKey(conferenceCall.getCallId())) {
                        conferenceCalls.remove(conferenceCall.getCallId());
                    }
                    break;

                case CLEAR:
                    if (!conferenceCalls.isEmpty()) {
                        conferenceCalls.clear();
                    }
                    break;
                default:
                    break;
            }
            saveCallListToPreferences();
        } catch (Exception e) {
            AppLogger.fine("setConferenceCallList exception, action=" + action, new Object[0]);
        }
    }

    /**
     * Record kept per softphone in registeredSoftphones. The id and type are fixed, the registered
     * flag starts false and the retry count starts at 0. The static helpers take the record as an
     * argument and forward to the instance accessors.
     */
    public static class SoftphoneRegistration
    {
        public final String softphoneId;
        public final SoftphoneType softphoneType;
        public Boolean registered = Boolean.valueOf(false);
        public int retryCount = 0;

        public SoftphoneRegistration(String aSoftphoneId, SoftphoneType type)
        {
            softphoneId = aSoftphoneId;
            softphoneType = type;
        }

        public final Boolean getRegistered()
        {
            return registered;
        }
        public final int getRetryCount()
        {
            return retryCount;
        }

        public final void setRegisteredFlag(Boolean newStatus)
        {
            registered = newStatus;
        }

        public final void setRetryCountValue(int newRetryCount)
        {
            retryCount = newRetryCount;
        }

        public static void setRegistered(SoftphoneRegistration me, Boolean registered)
        {
            me.setRegisteredFlag(registered);
        }

        public static void setRetryCountStatic(SoftphoneRegistration me, int retryCount)
        {
            me.setRetryCountValue(retryCount);
        }

        public static int getRetryCountStatic(SoftphoneRegistration me)
        {
            return me.getRetryCount();
        }

        public static SoftphoneType getSoftphoneType(SoftphoneRegistration me)
        {
            return me.softphoneType;
        }

        public static Boolean isRegistered(SoftphoneRegistration me)
        {
            return me.getRegistered();
        }

        public static Boolean getRegisteredFlag(SoftphoneRegistration me)
        {
            return me.registered;
        }

        public static String getSoftphoneId(SoftphoneRegistration me)
        {
            return me.softphoneId;
        }
    }

    /**
     * Calls the matching register method with isReregistering true, so the existing entry and its
     * retry count stay; the caller updates the count. A null id or type does nothing beyond the
     * log line.
     */
    public final void reregisterSoftphone(String softphoneId, SoftphoneType softphoneType)
    {
        AppLogger.warning("The softphone has been unregistered, re-register softphone " + softphoneId);
        if ((softphoneType == null) || (softphoneId == null)) {
            return;
        } switch (softphoneType) {
            case SOFTPHONE_AVCLIENT_ID:
                registerAvClientWith(softphoneId, true);
                break;
            case SOFTPHONE_SUT_ID:
                registerSutSoftphone(softphoneId, true);
                break;
            case SOFTPHONE_SUTLITE_ID:
                registerSutLite(softphoneId, true);
                break;
            default:
                break;
        }
    }

    /**
     * Exact key match under softphoneLock; returns null for an empty id, an empty map or an
     * unknown id.
     */
    public SoftphoneType getSoftphoneTypeBySipId(String sipID)
    {
        if ((!TextUtils.isEmpty(sipID)) && (registeredSoftphones != null) && (!registeredSoftphones.isEmpty())) {
            synchronized (softphoneLock)
            {
                for (Map.Entry pairs : (Set<Map.Entry>)registeredSoftphones.entrySet())
                {
                    String key = (String)pairs.getKey();
                    if (!TextUtils.isEmpty(key)) {
                        if (key.equals(sipID))
                        {
                            SoftphoneType softphoneType = SoftphoneRegistration.getSoftphoneType((SoftphoneRegistration)pairs.getValue());
                            AppLogger.fine("getSoftPhoneTypeBySipID: sipID=" + sipID + " softphone_type=" + softphoneType + " isRegistered: " + SoftphoneRegistration.getRegisteredFlag((SoftphoneRegistration)pairs.getValue()), new Object[0]);

                            return softphoneType;
                        }
                    }
                }
            }
        }
        return null;
    }
}
