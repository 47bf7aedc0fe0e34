/*
 * Coordinates audio and video calls for a chat session: it places, accepts, declines and ends
 * calls through voiceClient, and turns AV layer broadcast events into listener callbacks, call-log
 * entries, toasts and notifications. The constructor registers an AvEventReceiver for local
 * "AVEvent" broadcasts, and onAvEvent routes each event number to a handler method. Outgoing and
 * incoming calls wait as Participant entries in videoEntries and audioEntries. activeChatId,
 * pendingCalls and pendingCallId tie a call to its caller until a later event stores the entry
 * through registerCallEntry. The RingtonePlayer handles audio focus and ringing, the proximity
 * sensor is registered when a call starts or is accepted, and destroy unregisters the receiver and
 * focus listener that the constructor added.
 */
package app.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.Notification.Action;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.av.callback.STAvApi;
import app.av.callback.STAvApi.CapabilityMode;
import app.av.callback.STAvApi.SoftphoneState;
import app.av.callback.STAvApi.SoftphoneType;
import app.chat.MediaEntry.MediaType;
import app.chat.MediaEventListener.StateCallback;
import app.chat.RingtonePlayer.FocusLossListener;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.device.MessageListener;
import app.device.UiHandler;
import app.log.AppLogger;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.av.layer.STPLogService;
import com.ibm.android.sametime.ui.SametimeMain;
import com.ibm.android.sametime.ui.VideoChat;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvCallManager implements SensorEventListener, MessageListener, FocusLossListener {

    /**
     * Handler message numbers that handleMessage turns into onCallHold and onCallResume on the
     * control listeners. onFocusLost schedules the hold message through scheduleMessage.
     */
    private static final int MSG_HOLD_CALL = 64;
    private static final int MSG_RESUME_CALL = 63;

    /**
     * Map keys for event data. onIncomingCall reads the push timestamp, and
     * onParticipantDisconnected logs the other key next to the disconnect reason.
     */
    public static class AvEventKeys {
        public static final Object timestampKey = "timestamp";
        public static final Object bmwErrorKey = "bmwError";
    }

    /**
     * Receives "AVEvent" local broadcasts and forwards them to the owning manager. It holds the
     * manager only through a WeakReference, so the registration alone does not keep a discarded
     * manager reachable. Events that arrive after the manager is gone are only logged.
     */
    public static class AvEventReceiver extends BroadcastReceiver {
        public final WeakReference ownerRef;

        public AvEventReceiver(AvCallManager owner) {
            this.ownerRef = new WeakReference(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            HashMap argDict;
            // A missing eventMsg defaults to 100, which onAvEvent lists among the ignored events.
            // Event data that is not a HashMap becomes an empty map, so every handler can call get
            // and then fall back to its helper defaults.
            int eventMsg = intent.getIntExtra("eventMsg", 100);
            Serializable eventData = intent.getSerializableExtra("eventData");
            if (eventData instanceof HashMap) {
                argDict = (HashMap) eventData;
            } else {
                argDict = new HashMap();
            }
            try {
                AvCallManager owner = (AvCallManager) this.ownerRef.get();
                if (owner != null) {
                    // Only the logged copy masks TURN_AUTH_TOKEN. The map passed on to onAvEvent
                    // keeps the real value.
                    if (AppLogger.isLoggable(AppLogger.fineLevel)) {
                        HashMap logData = new HashMap(argDict);
                        if (logData.containsKey("TURN_AUTH_TOKEN")) {
                            logData.put("TURN_AUTH_TOKEN", "???");
                        }
                        AppLogger.fine("AvEvent received: %d with data: %s", Integer.valueOf(eventMsg), logData);
                    }
                    owner.onAvEvent(context, eventMsg, argDict);
                } else {
                    AppLogger.fine("AvEvent received: %d for closed AVApiService", Integer.valueOf(eventMsg));
                }
            } catch (Exception e) {
                AppLogger.error(e, "handling AV event %d", new Object[]{Integer.valueOf(eventMsg)});
            }
        }
    }

    public boolean audioRouted;
    /**
     * Extras for the video call screen. startCall sets them for video calls and onSipCallIncoming
     * sets them too. Event 656 adds remote stream data, showCallNotification reads them, and a
     * participant disconnect clears them.
     */
    public Bundle callBundle;
    /**
     * Set by handleCallAction only when event 1585 succeeded in voiceClient. onSipCallIncoming
     * opens the call screen only while it is set. notifyCallInitiated, placeCall and destroy clear
     * it.
     */
    public boolean callAccepted;
    /**
     * Person id of the outgoing call, set by startChat and startSutCall. It is the key of that
     * call's pending entry, and onSipCallIncoming falls back to it as the caller id. Click-to-call
     * completion, an invite response and a disconnect during initiation clear it.
     */
    public String activeChatId;
    public boolean chatActive;
    public BroadcastReceiver avEventReceiver;
    public final RingtonePlayer audioFocusManager;
    /**
     * Local video aspect ratio, starting at 16:9. Event 650 replaces it with long side over short
     * side, so it is never below 1.
     */
    public float aspectRatio = 1.7777778f;
    /**
     * Call id that handleCallAction accepted. onSipCallIncoming uses it to find the caller in
     * pendingCalls and then clears it. While it is non-empty, endCall does not hang up all calls.
     */
    public String pendingCallId;
    /**
     * Participant id from event 114. A disconnect shows its toast only while this is set, then
     * clears it.
     */
    public String avParticipantId;
    /**
     * Each list is guarded by synchronizing on the list itself. Callbacks iterate over copies from
     * getListeners and getControlListeners, so a listener may add or remove itself during a
     * callback.
     */
    public final List listeners = new ArrayList();
    public final List controlListeners = new ArrayList();
    public final Handler handler;
    public SensorManager sensorManager;
    public Sensor proximitySensor;
    /**
     * True while the last proximity reading was distance 0. unregisterProximity resets it.
     */
    public boolean proximityNear;
    public boolean neonSupported;
    /**
     * Set by onIncomingCall and cleared by handleCallAction. getIncomingBundle returns
     * incomingBundle only while it is set.
     */
    public boolean incomingCall;
    public boolean outgoingCall;
    /**
     * Time of the last startChat attempt that passed the three-second check. It starts at 0, so
     * the first attempt always passes.
     */
    public long lastCallStart;
    /**
     * Newest push timestamp that onIncomingCall accepted, 0 until one arrives.
     */
    public long lastPushTime;
    /**
     * Call bundles of incoming calls by call id, filled by onIncomingCall. handleCallAction reads
     * the caller id from them, and onSipCallIncoming replaces the whole map with an empty one
     * after using an entry.
     */
    public Map pendingCalls = new HashMap();
    public Bundle incomingBundle = new Bundle();
    public final SametimeSession session;
    public final SametimePreferences settings;
    public final STAvApi voiceClient;
    /**
     * Call-log entries that are not yet stored, keyed by person id for outgoing calls and by call
     * id for incoming ones. Handlers remove an entry and pass it to registerCallEntry once the
     * outcome is known.
     */
    public final Map audioEntries = new HashMap();
    public final Map videoEntries = new HashMap();

    /**
     * Static, so it can be called without a manager; the level string goes unchanged to
     * STPLogService.
     */
    public static void setAvLogLevel(String level) {
        STPLogService.setLogLevel(level);
    }

    public boolean hasListener(MediaEventListener listener) {
        boolean contains;
        synchronized (this.listeners) {
            contains = this.listeners.contains(listener);
        }
        return contains;
    }

    public STAvApi getVoiceClient() {
        return this.voiceClient;
    }

    /**
     * Cached result of the last successful environment setup, false before that and after destroy.
     * isVideoCapable asks voiceClient directly instead.
     */
    public boolean isNeonSupported() {
        return this.neonSupported;
    }

    public boolean isVideoCapable() {
        return this.voiceClient.isNeonSupported();
    }

    public boolean isAvSetupDone() {
        return this.voiceClient.isAvSetupDone();
    }

    public boolean isSutEnabled() {
        return this.voiceClient.isSutEnabled();
    }

    public boolean isSutLiteEnabled() {
        return this.voiceClient.isSutLiteEnabled();
    }

    public void setAudioRouted(boolean routed) {
        this.audioRouted = routed;
    }

    /**
     * Shows the ongoing video-call notification while callBundle is set. Without a bundle or a
     * context it only asks the notification manager to refresh the ongoing status. On tablets the
     * notification gets no tap intent.
     */
    public void showCallNotification() {
        Context context;
        STNotificationManager notificationMgr = STNotificationManager.getInstance();
        if (this.session != null) {
            context = this.session.getContext();
        } else {
            context = null;
        }
        if (this.callBundle == null || context == null) {
            notificationMgr.refreshOngoingStatus();
            return;
        }
        Intent ongoingIntent = null;
        if (!SametimeApplication.isTablet()) {
            // The tap intent reopens VideoChat with the same extras that started the call screen.
            ongoingIntent = new Intent(context, VideoChat.class).putExtras(this.callBundle).addFlags(268435456);
        }
        String title = context.getString(R.string.VIDEO_CALL_IN_PROGRESS);
        notificationMgr.updateCustomOngoing(R.drawable.ic_stat_notify_call, title, title, ongoingIntent);
    }

    /**
     * Acts only on phones, and only if initProximitySensor found both the sensor service and a
     * proximity sensor. Tablets never call initProximitySensor, so their sensor fields stay null.
     */
    public final void registerProximity() {
        if (!SametimeApplication.isTablet() && this.sensorManager != null && this.proximitySensor != null) {
            boolean registered = this.sensorManager.registerListener(this, this.proximitySensor, 3);
            AppLogger.fine("Proximity Sensor listener registered = %b", Boolean.valueOf(registered));
        }
    }

    /**
     * Unregisters this listener from all sensors and clears the near state on the current
     * activity. proximityNear is reset even when there is no sensor manager.
     */
    public final void unregisterProximity() {
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
            AppUtils.setProximityNear(getActivity(), false);
            AppLogger.fine("Proximity Sensor listener unregistered", new Object[0]);
        }
        this.proximityNear = false;
    }

    /**
     * Looks up the sensor service and its default sensor of type 8, the proximity type, and logs
     * the sensor's specs. Either one can be missing; the field then stays null and
     * registerProximity does nothing.
     */
    public final void initProximitySensor(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService("sensor");
        if (this.sensorManager != null) {
            this.proximitySensor = this.sensorManager.getDefaultSensor(8);
            if (this.proximitySensor != null) {
                AppLogger.fine("Proximity Sensor %s v%d by %s, max range: %fcm, resolution: %f, min delay: %dms, power use: %fmA", this.proximitySensor.getName(), Integer.valueOf(this.proximitySensor.getVersion()), this.proximitySensor.getVendor(), Float.valueOf(this.proximitySensor.getMaximumRange()), Float.valueOf(this.proximitySensor.getResolution()), Integer.valueOf(this.proximitySensor.getMinDelay()), Float.valueOf(this.proximitySensor.getPower()));
                return;
            } else {
                AppLogger.fine("Proximity Sensor is not available", new Object[0]);
                return;
            }
        }
        AppLogger.fine("Sensor Service is not available", new Object[0]);
    }

    /**
     * Starts an outgoing click-to-call. It throttles repeats, drops any unfinished outgoing entry,
     * takes audio focus, records a new entry and then dials through voiceClient. It returns
     * voiceClient's code (0 on success), or 318 when throttled or refused focus. For example, a
     * second tap 1500 ms after the first returns 318 without touching lastCallStart, so a third
     * tap 3100 ms after the first goes through.
     */
    public int startChat(String personId, boolean isVideo) {
        // Reject call attempts made within three seconds of the previous one
        if (System.currentTimeMillis() - this.lastCallStart < 3000) {
            return 318;
        }
        this.lastCallStart = System.currentTimeMillis();
        // An earlier outgoing attempt that never completed leaves its entry behind. That entry is
        // discarded, unstored, before the new one is added.
        if (this.activeChatId != null) {
            this.videoEntries.remove(this.activeChatId);
            this.audioEntries.remove(this.activeChatId);
            this.activeChatId = null;
        }
        if (!this.audioFocusManager.requestFocus(isVideo)) {
            AppLogger.fine("could not gain audio focus, return AV_UNKNOWN", new Object[0]);
            return 318;
        }
        // Video calls use a MessageEntry and audio calls an audio MediaEntry. The false flag
        // matches the other outgoing paths, while the incoming paths pass true.
        if (isVideo) {
            MessageEntry chatCall = new MessageEntry(personId, false);
            this.videoEntries.put(personId, chatCall);
        } else {
            MediaEntry chatCall = new MediaEntry(MediaType.SAMETIME_AUDIO, personId, false);
            this.audioEntries.put(personId, chatCall);
        }
        this.activeChatId = personId;
        int errorCode = this.voiceClient.click2Call(personId, isVideo);
        // On success the call screen opens, proximity sensing starts and the ringtone plays until
        // a later event pauses it. On failure only audio focus is given back; the entry and
        // activeChatId stay.
        if (errorCode == 0) {
            launchCall(personId, isVideo);
            registerProximity();
            this.audioFocusManager.startRingtone();
        } else {
            this.audioFocusManager.release();
        }
        return errorCode;
    }

    /**
     * Mutes the active call and tells each control listener with false as the second argument.
     * setLocalMuted passes true there instead.
     */
    public void setMuted(boolean value) {
        this.voiceClient.muteActiveCall(value);
        List<StateCallback> list = getControlListeners();
        for (StateCallback next : list) {
            next.onMuteChanged(value, false);
        }
    }

    public void setLocalMuted(boolean value) {
        this.voiceClient.setLocalMute(value);
        List<StateCallback> list = getControlListeners();
        for (StateCallback next : list) {
            next.onMuteChanged(value, true);
        }
    }

    public void sendDtmf(String digits) {
        this.voiceClient.sendDtmf(digits);
    }

    /**
     * A duplicate is logged and ignored, so each listener gets each event once.
     */
    public void addListener(MediaEventListener listener) {
        synchronized (this.listeners) {
            if (this.listeners.contains(listener)) {
                AppLogger.fine("duplicated listener!! %s", listener);
            } else {
                this.listeners.add(listener);
            }
        }
    }

    public void addControlListener(StateCallback listener) {
        synchronized (this.controlListeners) {
            if (this.controlListeners.contains(listener)) {
                AppLogger.fine("duplicated controlListener!! %s", listener);
            } else {
                this.controlListeners.add(listener);
            }
        }
    }

    public RingtonePlayer getAudioFocusManager() {
        return this.audioFocusManager;
    }

    public void removeListener(MediaEventListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public void removeControlListener(StateCallback listener) {
        synchronized (this.controlListeners) {
            this.controlListeners.remove(listener);
        }
    }

    /**
     * Returns a copy made under the lock, so callers iterate without holding it and a callback
     * that changes the list does not disturb the loop.
     */
    public List getControlListeners() {
        List arrayList;
        synchronized (this.controlListeners) {
            arrayList = new ArrayList(this.controlListeners);
        }
        return arrayList;
    }

    public List getListeners() {
        List arrayList;
        synchronized (this.listeners) {
            arrayList = new ArrayList(this.listeners);
        }
        return arrayList;
    }

    /**
     * Reads the session's chat service. placeCall skips AV setup while it is not ready.
     */
    public boolean isLoggedIn() {
        return this.session.getChatService().isServiceReady();
    }

    public boolean isChatActive() {
        return this.chatActive;
    }

    public float getAspectRatio() {
        return this.aspectRatio;
    }

    public void setCallBundle(Bundle args) {
        this.callBundle = args;
    }

    public Bundle getCallBundle() {
        return this.callBundle;
    }

    public void onDeviceBackground() {
        this.voiceClient.onDeviceBackground();
    }

    public void onDeviceResume() {
        this.voiceClient.onDeviceResume();
    }

    /**
     * After a relogin or a new buddy list, a set-up AV client registers its softphones anew with
     * the full retry budget.
     */
    public void reconnect() {
        if (this.voiceClient.isAvSetupDone()) {
            this.voiceClient.onDeviceResume();
        }
    }

    /**
     * Stops sensing, ringing and audio focus first. voiceClient hangs up every call only when no
     * accepted call id is pending. After handleCallAction accepts a call, pendingCallId stays set
     * until onSipCallIncoming clears it.
     */
    public void endCall() {
        unregisterProximity();
        this.audioFocusManager.pauseRingtone();
        this.audioFocusManager.release();
        if (TextUtils.isEmpty(this.pendingCallId)) {
            this.voiceClient.hangupAllCalls();
        }
    }

    /**
     * These three modes decide what voiceClient may offer. onSoftphoneRegistrationChanged picks
     * one of them from network and policy checks.
     */
    public void switchToAudioOnly() {
        this.voiceClient.setCapability(CapabilityMode.AUDIO_ONLY);
    }

    public void switchToAudioVideo() {
        this.voiceClient.setCapability(CapabilityMode.AUDIO_VIDEO);
    }

    /**
     * Pauses any ringtone before turning audio and video off.
     */
    public void disableAudioVideo() {
        this.audioFocusManager.pauseRingtone();
        this.voiceClient.setCapability(CapabilityMode.DISABLE_AUDIO_VIDEO);
    }

    /**
     * Handles event 168 and ignores a map without softphone_type. For the AV client softphone,
     * readiness picks the capability: video if SIP calls, video policy and network allow it,
     * otherwise audio-only if audio readiness, server policy and network allow it, otherwise
     * disabled. A softphone that is not ready disables AV. Every branch then tells each listener
     * onAvStateChanged.
     */
    public final void onSoftphoneRegistrationChanged(Map argDict) {
        AppLogger.fine("AV_SIP_SOFTPHONE_REGISTRATION_CHANGED", new Object[0]);
        SoftphoneType softphoneType = (SoftphoneType) argDict.get("softphone_type");
        if (softphoneType != null) {
            boolean ready;
            SoftphoneState softphoneState = (SoftphoneState) argDict.get("softphone_state");
            // A missing softphone_state counts as not ready.
            if (softphoneState == SoftphoneState.READY) {
                ready = true;
            } else {
                ready = false;
            }
            switch (softphoneType) {
                case SOFTPHONE_AVCLIENT_ID:
                    if (ready) {
                        AppLogger.info("Connections Voice is now registered with server!");
                        AppLogger.fine("AVClient Softphone is ready", new Object[0]);
                        Context ctx = SametimeSession.getCurrent().getContext();
                        // The checks run in order, so video wins over audio-only when both are
                        // possible.
                        if (AvCallUtils.isSipCallAvailable() && AvCallUtils.isVideoPolicyAllowed() && AvCallUtils.isNetworkAvailableForAv(ctx)) {
                            switchToAudioVideo();
                        } else if (AvCallUtils.isAudioCallReady() && AvCallUtils.isServerPolicyAllowed() && AvCallUtils.canUseAvOnNetwork(ctx)) {
                            switchToAudioOnly();
                        } else {
                            disableAudioVideo();
                            AppLogger.fine("SIP Ready but could not confirm Audio or Video support", new Object[0]);
                        }
                    } else {
                        AppLogger.fine("AVClient Softphone is unavailable", new Object[0]);
                        disableAudioVideo();
                    }
                    // Listeners are told only after the capability has been set.
                    List<MediaEventListener> listeners = getListeners();
                    for (MediaEventListener next : listeners) {
                        next.onAvStateChanged();
                    }
                    return;
                // The SUT, SUT-lite and any other softphone types only log and notify listeners;
                // the capability stays as it is.
                case SOFTPHONE_SUT_ID:
                    AppLogger.fine("SUT Softphone is %s", ready ? "ready" : "unavailable");
                    listeners = getListeners();
                    for (MediaEventListener listener : listeners) {
                        listener.onAvStateChanged();
                    }
                    return;
                case SOFTPHONE_SUTLITE_ID:
                    AppLogger.fine("SUTLite Softphone is %s", ready ? "ready" : "unavailable");
                    listeners = getListeners();
                    for (MediaEventListener listener : listeners) {
                        listener.onAvStateChanged();
                    }
                    return;
                default:
                    listeners = getListeners();
                    for (MediaEventListener other : listeners) {
                        other.onAvStateChanged();
                    }
                    return;
            }
        }
    }

    /**
     * A failure to unregister the receiver is only logged, and the field is cleared either way.
     * The manager also stops listening for focus loss and clears the NEON and accepted flags. When
     * audio calls are supported, resetCall shuts the AV environment down.
     */
    public void destroy() {
        if (this.avEventReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this.session.getContext()).unregisterReceiver(this.avEventReceiver);
            } catch (Exception e) {
                AppLogger.fine("LocalBroadcastManager.unregisterReceiver: %s", e);
            }
            this.avEventReceiver = null;
        }
        this.audioFocusManager.removeListener(this);
        this.neonSupported = false;
        this.callAccepted = false;
        if (AvCallUtils.supportsAudioCalls()) {
            resetCall();
        }
    }

    /**
     * Stops ringing, audio focus and proximity sensing before voiceClient shuts down its
     * environment.
     */
    public final void resetCall() {
        this.audioFocusManager.pauseRingtone();
        this.audioFocusManager.release();
        unregisterProximity();
        this.voiceClient.shutdownEnvironment();
    }

    /**
     * Builds voiceClient against the configured server, then the handler, the receiver and the
     * RingtonePlayer. Next it registers the receiver for "AVEvent" broadcasts and itself for focus
     * loss. The proximity sensor is looked up on phones only.
     */
    public AvCallManager(SametimeSession creatingSession) {
        this.session = creatingSession;
        this.settings = creatingSession.getSettings();
        Context ctx = creatingSession.getContext();
        this.voiceClient = new STAvApi(this.settings.getServerUrlWithPort(), ctx);
        this.handler = new UiHandler(this);
        this.avEventReceiver = new AvEventReceiver(this);
        this.audioFocusManager = new RingtonePlayer(ctx, this.voiceClient);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(this.avEventReceiver, new IntentFilter("AVEvent"));
        this.audioFocusManager.addListener(this);
        if (!SametimeApplication.isTablet()) {
            initProximitySensor(ctx);
        }
    }

    /**
     * Sets up the AV environment rather than dialing. Cloud communities log in with the session
     * state's id, others with destId or, if that is null, the user name. It returns 0 without
     * setup when not logged in, when setup is already done or when audio calls are unsupported.
     * Otherwise it returns setupEnvironmentDefault's code. callAccepted, outgoingCall and the app
     * name are set in every case.
     */
    public int placeCall(String destId) {
        String destination;
        if (this.settings.isCloudCommunity()) {
            destination = this.session.getState().getId();
        } else {
            destination = destId != null ? destId : this.settings.getUserName();
        }
        this.callAccepted = false;
        this.outgoingCall = true;
        String logLevelAvClient = this.settings.isEnableLogging() ? "D" : "E";
        String addr = this.settings.getServerUrlWithPort();
        this.voiceClient.setAppName("sametime_chat");
        if (!isLoggedIn() || this.voiceClient.isAvSetupDone() || !AvCallUtils.supportsAudioCalls()) {
            return 0;
        }
        return this.voiceClient.setupEnvironmentDefault(destination, this.settings.getPassword(), logLevelAvClient, null, false, addr);
    }

    /**
     * Posts at most one pending message per what. A request made while one is still queued is
     * dropped, so focus losses in quick succession give a single hold callback.
     */
    public final void scheduleMessage(int what) {
        if (this.handler != null && !this.handler.hasMessages(what)) {
            this.handler.sendEmptyMessage(what);
        }
    }

    /**
     * Returns true after notifying control listeners for the hold and resume messages, and false
     * for any other what.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_HOLD_CALL /*64*/:
                List<StateCallback> list = getControlListeners();
                for (StateCallback next : list) {
                    next.onCallHold();
                }
                return true;
            case MSG_RESUME_CALL /*63*/:
                list = getControlListeners();
                for (StateCallback next2 : list) {
                    next2.onCallResume();
                }
                return true;
            default:
                return false;
        }
    }

    public boolean isOutgoingCall() {
        return this.outgoingCall;
    }

    /**
     * Builds the person id and video-mode extras and passes them to startCall, which marks the
     * chat active and notifies listeners.
     */
    public final void launchCall(String destId, boolean isVideo) {
        Bundle args = new Bundle();
        args.putString("com.ibm.android.sametime.PERSON_ID", destId);
        args.putBoolean("videoMode", isVideo);
        startCall(args, isVideo);
    }

    public boolean isAudioRouted() {
        return this.audioRouted;
    }

    public boolean isSipRegistered() {
        return this.voiceClient.isIntegratedClientSoftphoneEnabled();
    }

    public boolean isProximityNear() {
        return this.proximityNear;
    }

    /**
     * Null without a session. Callers such as handleCallAction check the result before using it.
     */
    public final Activity getActivity() {
        if (this.session != null) {
            return ((SametimeApplication) this.session.getContext().getApplicationContext()).getCurrentActivity();
        }
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        AppLogger.fine("Sensor onAccuracyChanged(%s, %d)", sensor.getName(), Integer.valueOf(accuracy));
    }

    /**
     * Only proximity readings with at least one value count. The first value is the distance, and
     * the current activity's near state follows every reading.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        float[] ary = event.values;
        if (sensor.getType() == 8 && ary.length > 0) {
            AppLogger.fine("Sensor onSensorChanged(%s) distance = %f", sensor.getName(), Float.valueOf(ary[0]));
            // A distance of zero means something is close to the sensor
            this.proximityNear = ary[0] == 0.0f;
            AppUtils.setProximityNear(getActivity(), this.proximityNear);
        }
    }

    public final void setChatActive(boolean active) {
        this.chatActive = active;
    }

    /**
     * Unlike startChat there is no throttle and activeChatId is not set. Once voiceClient accepts
     * the call, the entry is stored as connected at once. It returns voiceClient's code, or 318
     * when focus is refused.
     */
    public int placeSutLiteCall(String number) {
        AppLogger.fine("starting SUTLite Call, number:%s", number);
        if (this.audioFocusManager.requestFocus(false)) {
            Participant callEntry = new MediaEntry(MediaType.SUT, number, false);
            int errorCode = this.voiceClient.sutLiteCall(number, "");
            if (errorCode == 0) {
                this.audioFocusManager.startRingtone();
                registerProximity();
                callEntry.setConnected(true);
                registerCallEntry(callEntry);
                launchCall(number, false);
            } else {
                this.audioFocusManager.release();
            }
            return errorCode;
        }
        AppLogger.fine("could not gain audio focus, return AV_UNKNOWN", new Object[0]);
        return 318;
    }

    /**
     * Answers or rejects an incoming call with the given AV event number. It stops ringing, clears
     * incomingCall and stores a call-log entry, building one from the pendingCalls caller id if
     * onIncomingCall left none. Only event 1585 marks the entry connected. If voiceClient also
     * returns 0, video calls get a remote view inflated, the call id goes to pendingCallId and
     * callAccepted is set. Rejecting paths pass 1590.
     */
    public int handleCallAction(int avEvent, String callId, boolean isVideo) {
        String callerId = null;
        this.audioFocusManager.pauseRingtone();
        this.incomingCall = false;
        // Incoming entries are keyed by call id, so this finds the entry onIncomingCall stored.
        Participant entry = (Participant) (isVideo ? this.videoEntries : this.audioEntries).get(callId);
        if (!(this.pendingCalls == null || this.pendingCalls.get(callId) == null)) {
            callerId = ((Bundle) this.pendingCalls.get(callId)).getString("callerId");
        }
        if (entry == null && callerId != null) {
            if (isVideo) {
                entry = new MessageEntry(callerId, true);
            } else {
                entry = new MediaEntry(MediaType.SAMETIME_AUDIO, callerId, true);
            }
        }
        if (entry != null) {
            entry.setConnected(1585 == avEvent);
            registerCallEntry(entry);
        } else {
            AppLogger.fine("Unable to locate chat entry!", new Object[0]);
        }
        int errorCode = this.voiceClient.acceptCall(avEvent, callId, isVideo);
        if (avEvent == 1585 && errorCode == 0) {
            SametimeSession session = SametimeSession.getCurrent();
            if (session != null && isVideo) {
                AvCallUtils.inflateRemoteVideoView(session.getContext());
            }
            this.pendingCallId = callId;
            Activity activity = getActivity();
            if (activity != null) {
                activity.closeOptionsMenu();
            }
            registerProximity();
            this.callAccepted = true;
        }
        return errorCode;
    }

    /**
     * Every call-log entry reaches the session store through this one method.
     */
    public final void registerCallEntry(Participant entry) {
        this.session.getStore().insertEntry(entry);
    }

    /**
     * Records a call announced by push as an incoming entry carrying the push time. mediaType 1
     * gives an audio MediaEntry and 3 a MessageEntry, as used for video; any other value stores
     * nothing.
     */
    public void onPushCallReceived(String ownerId, long timestamp, int mediaType) {
        Participant entry = null;
        if (mediaType == 1) {
            entry = new MediaEntry(MediaType.SAMETIME_AUDIO, ownerId, true, timestamp);
        } else if (mediaType == 3) {
            entry = new MessageEntry(ownerId, true, timestamp);
        }
        if (entry != null) {
            registerCallEntry(entry);
        }
    }

    /**
     * When focus is lost, an active call that is not already on hold is put on hold. Control
     * listeners get onCallHold through the handler only if voiceClient then reports the hold.
     */
    @Override
    public void onFocusLost() {
        if (this.voiceClient.hasActiveCall() && !this.voiceClient.isActiveCallOnHold()) {
            this.voiceClient.holdCall(true);
            boolean isOnHold = this.voiceClient.isActiveCallOnHold();
            AppLogger.fine("lost audio focus - holding audio/video chat = %b", Boolean.valueOf(isOnHold));
            if (isOnHold) {
                scheduleMessage(64);
            }
        }
    }

    /**
     * Null unless onIncomingCall has run since the last handleCallAction.
     */
    public Bundle getIncomingBundle() {
        if (this.incomingCall) {
            return this.incomingBundle;
        }
        return null;
    }

    /**
     * Marks the chat active and clears callAccepted before listeners react. After
     * onSipCallIncoming opens the screen for an accepted call, a second SIP event therefore does
     * not open it again.
     */
    public final void notifyCallInitiated(Bundle args) {
        AppLogger.fine("Call initiated PersonId:%s", args.getString("com.ibm.android.sametime.PERSON_ID"));
        setChatActive(true);
        this.callAccepted = false;
        List<MediaEventListener> listeners = getListeners();
        for (MediaEventListener next : listeners) {
            next.onCallInitiated(args);
        }
    }

    /**
     * Video calls keep their extras in callBundle for the notification and for event 656. Audio
     * call extras get keypad set to false instead.
     */
    public final void startCall(Bundle args, boolean isVideo) {
        if (isVideo) {
            setCallBundle(args);
        } else {
            args.putBoolean("keypad", false);
        }
        notifyCallInitiated(args);
    }

    /**
     * A missing or null value becomes an empty string, so callers test length or emptiness instead
     * of null. Any other object becomes its string form.
     */
    public static String getMapString(Map argDict, String key) {
        Object obj = argDict.get(key);
        if (obj != null) {
            return String.valueOf(obj);
        }
        return "";
    }

    /**
     * Only a real Integer counts, and any other type is logged and replaced by the default. For
     * example, a width stored as Long 1280 gives -1, and event 650 then skips its update.
     */
    public static int getMapInt(Map argDict, String key, int defaultValue) {
        Object obj = argDict.get(key);
        if (obj instanceof Integer) {
            return (Integer) obj;
        }
        AppLogger.fine("Object %s returned from map for %s is NOT an Integer, returning %d instead", obj, key, Integer.valueOf(defaultValue));
        return defaultValue;
    }

    /**
     * Same rule as getMapInt: only a real Boolean counts, and anything else gives the default.
     */
    public static Boolean getMapBoolean(Map argDict, String key, Boolean defaultValue) {
        Object obj = argDict.get(key);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        AppLogger.fine("Object %s returned from map for %s is NOT an Boolean, returning %b instead", obj, key, defaultValue);
        return defaultValue;
    }

    /**
     * Copies the six call fields into a new Bundle. Missing strings become empty, and a missing or
     * non-Boolean videoMode becomes false. Callers build one per listener, so each listener gets
     * its own bundle.
     */
    public final Bundle toCallBundle(Map argDict) {
        AppLogger.fine("Parsing new map arguments: %s", argDict.toString());
        Bundle args = new Bundle();
        args.putString("callId", getMapString(argDict, "callId"));
        args.putString("callerDisplayName", getMapString(argDict, "callerDisplayName"));
        args.putString("callerId", getMapString(argDict, "callerId"));
        args.putString("calleeName", getMapString(argDict, "calleeName"));
        args.putString("partId", getMapString(argDict, "partId"));
        args.putBoolean("videoMode", getMapBoolean(argDict, "videoMode", Boolean.valueOf(false)).booleanValue());
        return args;
    }

    /**
     * Returns true once voiceClient accepted the call. The entry is then stored as connected,
     * activeChatId becomes the destination and the call screen opens.
     */
    public boolean startSutCall(String destination, String ringBackNumber, boolean isRingBackSoftPhone) {
        AppLogger.fine("SUT Call starting, number:%s", destination);
        // Audio focus is requested only when isRingBackSoftPhone is set. Otherwise the call proceeds
        // without it, and the ringtone is not started.
        if (!isRingBackSoftPhone || this.audioFocusManager.requestFocus(false)) {
            Participant callEntry = new MediaEntry(MediaType.SUT, destination, false);
            if (this.voiceClient.sutCall(destination, ringBackNumber, isRingBackSoftPhone, "") == 0) {
                if (isRingBackSoftPhone) {
                    this.audioFocusManager.startRingtone();
                }
                registerProximity();
                callEntry.setConnected(true);
                registerCallEntry(callEntry);
                this.activeChatId = destination;
                launchCall(destination, false);
                return true;
            }
            this.audioFocusManager.release();
            return false;
        }
        AppLogger.fine("could not gain audio focus, return false", new Object[0]);
        return false;
    }

    /**
     * Handles event 102. On failure it shows an error toast only when the hasAV dark-launch flag
     * is on, and neonSupported stays as it was. On success the NEON check is cached both here and
     * in settings.
     */
    public final void onEnvironmentSetup(int errorCode) {
        AppLogger.info("Audio / Video environment is now setup.");
        AppLogger.fine("AV_SETUP_ENVIRONMENT_COMPLETE, errorCode = %s", Integer.valueOf(errorCode));
        if (errorCode != 0) {
            if (this.session != null && SametimeApplication.getDarkLaunchConfig().isEnabled("hasAV")) {
                Toast.makeText(this.session.getContext(), R.string.AV_INIT_ERROR, 1).show();
            }
            return;
        }
        this.neonSupported = this.voiceClient.isNeonSupported();
        this.settings.setCachedCpuHasNeon(this.neonSupported);
        AppLogger.info(this.neonSupported ? "CPU has NEON support." : "CPU does not have NEON support, disable Video");
    }

    /**
     * Handles event 128. It records an incoming entry under the call id, rings if no call is
     * active and focus is granted, then accepts or declines the call by push timestamp and
     * capability. A call that goes ahead is stored in pendingCalls and shown to listeners when the
     * app is in the foreground, or as a notification otherwise.
     */
    public final void onIncomingCall(Context context, Map argDict) {
        String destId = getMapString(argDict, "callerId");
        String callId = getMapString(argDict, "callId");
        Object videoModeObj = argDict.get("videoMode");
        // A missing or non-Boolean videoMode counts as video here, while toCallBundle defaults the
        // same key to false.
        boolean isVideo = videoModeObj instanceof Boolean ? ((Boolean) videoModeObj).booleanValue() : true;
        AppLogger.fine("AV_INCOMING_CALL: isVideo = %b", Boolean.valueOf(isVideo));
        if (isVideo) {
            this.videoEntries.put(callId, new MessageEntry(destId, true));
        } else {
            this.audioEntries.put(callId, new MediaEntry(MediaType.SAMETIME_AUDIO, destId, true));
        }
        this.incomingCall = true;
        // Because of short-circuit evaluation, focus is requested only when no call is active.
        // incomingCall has already been set either way.
        if (AvCallUtils.isCallActive() || !this.audioFocusManager.requestFocus(isVideo)) {
            AppLogger.fine("AV_INCOMING_CALL: Will not begin ringing since already in a call", new Object[0]);
        } else {
            this.audioFocusManager.startRingtone();
        }
        // For example, with lastPushTime at 5000, a push stamped 4000 is declined with 1590. One
        // stamped 6000 proceeds and, after the capability check, raises lastPushTime to 6000. A
        // call with no Long timestamp counts as 0, always proceeds and leaves lastPushTime alone.
        Object obj = argDict.get(AvEventKeys.timestampKey);
        long timestamp = 0;
        if (obj instanceof Long) {
            timestamp = ((Long) obj).longValue();
        }
        // Pushed calls older than the last handled push are declined
        if (timestamp == 0 || timestamp >= this.lastPushTime) {
            // Declines with 1590 a video call when video chat cannot start, and an audio call when
            // audio calls are unsupported. A video call that cannot start is not offered as audio
            // instead.
            if (!isVideo || !AvCallUtils.canStartVideoChat(context)) {
                if (isVideo || !AvCallUtils.supportsAudioCalls()) {
                    handleCallAction(1590, callId, isVideo);
                    AppLogger.fine("AV_INCOMING_CALL neither video or audio enabled or supported", new Object[0]);
                    return;
                }
            }
            if (timestamp != 0) {
                this.lastPushTime = timestamp;
            }
            AppLogger.fine("AV_INCOMING_CALL: %s", callId);
            this.incomingBundle = toCallBundle(argDict);
            this.pendingCalls.put(callId, this.incomingBundle);
            if (AppUtils.isAppInForeground(this.session.getContext())) {
                List<MediaEventListener> listeners = getListeners();
                for (MediaEventListener next : listeners) {
                    next.onIncomingCallReceived(this.incomingBundle);
                }
            } else {
                String callerDisplayName = this.incomingBundle.getString("callerDisplayName");
                if (TextUtils.isEmpty(callerDisplayName)) {
                    callerDisplayName = destId;
                }
                // With a caller id, the notification names the caller by the contact name from
                // conversations and creates the contact if needed. Without one it uses the display
                // name.
                showIncomingCallNotification(context, callId, !TextUtils.isEmpty(destId) ? this.session.getConversations().getOrCreateContact(destId, callerDisplayName, true).getName() : callerDisplayName, destId, isVideo);
            }
        } else {
            handleCallAction(1590, callId, isVideo);
            AppLogger.fine("Ignore a Call in push mode. callId: %s", callId);
        }
    }

    /**
     * Posts notification 5 with a tap intent that opens the main screen with the VIEW action, a
     * second intent with the decline action, and Decline and Answer actions. Every intent carries
     * notification id 5, the call id and the video flag.
     */
    @SuppressLint({"InlinedApi"})
    public final void showIncomingCallNotification(Context context, String callId, String callerDisplayName, String callerId, boolean isVideo) {
        Intent intent = createCallIntent(context, callId, "android.intent.action.VIEW", isVideo);
        intent.putExtra("callerId", callerId);
        Action[] actions = createCallActions(context, callId, isVideo);
        STNotificationManager notificationMgr = STNotificationManager.getInstance();
        notificationMgr.showNotification(5, context.getString(isVideo ? R.string.WANTS_TO_VIDEO_CHAT : R.string.WANTS_TO_VOICE_CHAT, new Object[]{SametimeApplication.getBidiTextHelper().formatCurrent(callerDisplayName)}), null, intent, createCallIntent(context, callId, "com.ibm.android.sametime.ACTION_DECLINE", isVideo), actions, 1, STNotificationManager.channelAv);
        notificationMgr.updateOngoingNotification(intent);
    }

    @SuppressLint({"NewApi"})
    public final Notification.Action[] createCallActions(Context context, String callId, boolean isVideo) {
        return new Action[]{new Action(R.drawable.ic_action_cancel, context.getString(R.string.DECLINE), createCallPendingIntent(context, callId, "com.ibm.android.sametime.ACTION_DECLINE", isVideo)), new Action(R.drawable.ic_nav_audio, context.getString(R.string.ANSWER), createCallPendingIntent(context, callId, "com.ibm.android.sametime.ACTION_ANSWER", isVideo))};
    }

    /**
     * All call pending intents use request code 0, so the decline and answer intents differ only
     * by their action.
     */
    public final PendingIntent createCallPendingIntent(Context context, String callId, String action, boolean isVideo) {
        return PendingIntent.getActivity(context, 0, createCallIntent(context, callId, action, isVideo), 268435456);
    }

    public final Intent createCallIntent(Context context, String callId, String action, boolean isVideo) {
        Intent intent = new Intent(context, SametimeMain.getMainClass());
        intent.setAction(action);
        intent.putExtra("NOTIFICATION_ID", 5);
        intent.putExtra("com.ibm.android.sametime.CALL_ID", callId);
        intent.putExtra("com.ibm.android.sametime.VIDEO_MODE", isVideo);
        return intent;
    }

    /**
     * Handles event 610. If the accepted call id is still in pendingCalls, the caller id comes
     * from its bundle and pendingCallId and all pendingCalls are cleared. Otherwise it falls back
     * to activeChatId, and if that is null it stays empty. Whether the call is video comes from
     * voiceClient, not the event map. Video extras go into callBundle together with the caller id
     * and the callInstance object.
     */
    public final void onSipCallIncoming(int avEvent, Map argDict) {
        String callId = getMapString(argDict, "callId");
        AppLogger.fine("AV_LAYER_SIP_CALL_INCOMING %s", callId);
        setChatActive(true);
        String callerId = "";
        // pendingCalls is emptied after use, so only the first SIP event after an accept finds a
        // stored caller id.
        if (this.pendingCallId == null || !this.pendingCalls.containsKey(this.pendingCallId)) {
            if (this.activeChatId != null) {
                callerId = this.activeChatId;
            } else {
                AppLogger.fine("AV_LAYER_SIP_CALL_INCOMING: Unable to retrieve callerId!", new Object[0]);
            }
        } else {
            Bundle pendingCall = (Bundle) this.pendingCalls.get(this.pendingCallId);
            this.pendingCallId = null;
            this.pendingCalls = new HashMap();
            if (pendingCall != null) {
                callerId = pendingCall.getString("callerId");
            } else {
                AppLogger.fine("AV_LAYER_SIP_CALL_INCOMING: callArray is null!  Can't retrieve callerId.", new Object[0]);
            }
        }
        boolean isVideo = this.voiceClient.getVideoMode(callId);
        Bundle args = toCallBundle(argDict);
        args.putInt("com.ibm.android.sametime.AV_EVENT", avEvent);
        args.putBoolean("videoMode", isVideo);
        if (isVideo) {
            args.putString("VIDEO_DEST", callerId);
            args.putSerializable("callInstance", (Serializable) argDict.get("callInstance"));
            setCallBundle(args);
        } else {
            args.putString("com.ibm.android.sametime.PERSON_ID", callerId);
        }
        // The call screen is opened here only for a call accepted through handleCallAction.
        // Listeners get onSipCallIncoming either way.
        if (this.callAccepted) {
            startCall(args, isVideo);
        }
        List<MediaEventListener> listeners = getListeners();
        for (MediaEventListener next : listeners) {
            next.onSipCallIncoming(args);
        }
    }

    /**
     * Handles event 134 with the event's error code. A success shows a connected toast. Whatever
     * the code, the outgoing entry is stored as connected, ringing stops, each listener gets the
     * call fields and the ongoing notification is refreshed.
     */
    public final void onClickToCallComplete(Context context, int errorCode, Map argDict) {
        String callId = getMapString(argDict, "callId");
        AppLogger.fine("AV_CLICK2CALL_COMPLETE: %s", callId);
        if (errorCode == 0) {
            Toast.makeText(context, R.string.MSG_CALL_CONNECTED, 1).show();
        }
        if (this.activeChatId != null) {
            // The video entry wins if both maps hold activeChatId. The entry is recorded as
            // connected, and activeChatId is cleared whether or not one was found.
            Participant entry = (Participant) this.videoEntries.remove(this.activeChatId);
            if (entry == null) {
                entry = (Participant) this.audioEntries.remove(this.activeChatId);
            }
            this.activeChatId = null;
            if (entry != null) {
                entry.setConnected(true);
                registerCallEntry(entry);
            }
        }
        this.audioFocusManager.pauseRingtone();
        List<MediaEventListener> listeners = getListeners();
        for (MediaEventListener next : listeners) {
            next.onClickToCallComplete(toCallBundle(argDict));
        }
        showCallNotification();
    }

    /**
     * Handles event 136, where a missing or non-Integer inviteResponse counts as 3. Responses 0, 2
     * and 3 stop ringing and end the call for listeners, with a toast for 0 and for 2.
     * activeChatId is always cleared, and the entry for partId is stored, connected only for
     * response 1.
     */
    public final void onInviteResponse(Context context, Map argDict) {
        String callId = getMapString(argDict, "callId");
        AppLogger.fine("AV_INVITE_RESPONSE: %s", callId);
        String personId = getMapString(argDict, "partId");
        boolean isVideo = this.voiceClient.getVideoMode(callId);
        int response = getMapInt(argDict, "inviteResponse", 3);
        if (response == 0 || response == 2 || response == 3) {
            if (response == 0) {
                Toast.makeText(context, R.string.MSG_CALL_DECLINED, 1).show();
            } else if (response == 2) {
                Toast.makeText(context, R.string.MSG_CALL_NORESPONSE, 1).show();
            }
            this.audioFocusManager.pauseRingtone();
            List<MediaEventListener> listeners = getListeners();
            for (MediaEventListener next : listeners) {
                next.onCallEnded(toCallBundle(argDict));
            }
        }
        this.activeChatId = null;
        // The entry is looked up by participant id in the map that voiceClient's video mode
        // selects. Outgoing entries are keyed by person id, so one is found only when partId
        // equals that id.
        Participant entry = (Participant) (isVideo ? this.videoEntries : this.audioEntries).remove(personId);
        if (entry != null) {
            boolean z;
            if (1 == response) {
                z = true;
            } else {
                z = false;
            }
            entry.setConnected(z);
            registerCallEntry(entry);
        }
    }

    /**
     * Handles event 112, and events 616 and 618, which fall through to it. It picks a toast text
     * from errcode and stores an initiating outgoing entry as not connected. It hangs up while
     * voiceClient still has a call and shows the toast only if a participant had connected. Then
     * it clears the participant and the call bundle, tells listeners the call ended and refreshes
     * the notification.
     */
    public final void onParticipantDisconnected(Context context, Map argDict) {
        String callId = getMapString(argDict, "callId");
        AppLogger.fine("AV_PARTICIPANT_DISCONNECTED: %s", callId);
        setChatActive(false);
        String dcReason = getMapString(argDict, "errcode");
        int stringId = R.string.MSG_CALL_ENDED;
        // Known bandwidth and dial errors, compared ignoring case, get their own text. An unknown
        // errcode keeps the generic call-ended text.
        if (dcReason.length() > 0) {
            AppLogger.fine("AV_PARTICIPANT_DISCONNECTED: bwmError = %s, errcode = %s", argDict.get(AvEventKeys.bmwErrorKey), dcReason);
            if (dcReason.equalsIgnoreCase("com.ibm.telephony.conferencing.error.DialBandwidthAdminEndCall")) {
                stringId = R.string.DIAL_BANDWIDTH_ADMIN_END_CALL;
            } else if (dcReason.equalsIgnoreCase("com.ibm.telephony.conferencing.error.DialBandwidthNoRoute")) {
                stringId = R.string.DIAL_BANDWIDTH_NO_ROUTE;
            } else if (dcReason.equalsIgnoreCase("com.ibm.telephony.conferencing.error.DialBandwidthLimit")) {
                stringId = R.string.DIAL_BANDWIDTH_LIMIT;
            } else if (dcReason.equalsIgnoreCase("com.ibm.telephony.conferencing.error.DialBandwidthLimitOther")) {
                stringId = R.string.DIAL_BANDWIDTH_LIMIT_OTHER;
            } else if (dcReason.equalsIgnoreCase("com.ibm.telephony.conferencing.error.DialFailure")) {
                stringId = R.string.DIAL_BANDWIDTH_UNAVAILABLE;
            }
        }
        this.audioFocusManager.pauseRingtone();
        // A disconnect while still initiating records the outgoing entry as not connected,
        // checking video entries before audio.
        if (this.voiceClient.hasInitiatingCall() && this.activeChatId != null) {
            if (this.videoEntries.containsKey(this.activeChatId)) {
                Participant vEntry = (Participant) this.videoEntries.get(this.activeChatId);
                if (vEntry != null) {
                    this.videoEntries.remove(this.activeChatId);
                    this.activeChatId = null;
                    vEntry.setConnected(false);
                    registerCallEntry(vEntry);
                }
            } else if (this.audioEntries.containsKey(this.activeChatId)) {
                Participant aEntry = (Participant) this.audioEntries.get(this.activeChatId);
                if (aEntry != null) {
                    this.audioEntries.remove(this.activeChatId);
                    this.activeChatId = null;
                    aEntry.setConnected(false);
                    registerCallEntry(aEntry);
                }
            } else {
                AppLogger.fine("AV_PARTICIPANT_DISCONNECTED: Unable to locate chat entry", new Object[0]);
            }
        }
        if (this.voiceClient.hasActiveCall() || this.voiceClient.hasInitiatingCall()) {
            // With no errcode and AV not allowed on the current network, the text switches to the
            // no-Wi-Fi variant.
            if (dcReason.length() == 0 && !AvCallUtils.isAvNetworkAllowed(context)) {
                stringId = R.string.CALL_ENDED_NO_WIFI;
            }
            this.voiceClient.hangup(callId);
        }
        if (this.avParticipantId != null) {
            Toast.makeText(context, context.getString(stringId), 1).show();
        }
        AppLogger.fine("AV_PARTICIPANT_DISCONNECTED: clear avParticipantId", new Object[0]);
        this.avParticipantId = null;
        this.callBundle = null;
        AppLogger.fine("avHangup; isCallActive(): %s, isInCallingState: %s", Boolean.valueOf(this.voiceClient.hasActiveCall()), Boolean.valueOf(this.voiceClient.hasInitiatingCall()));
        if (this.voiceClient.hasActiveCall() || this.voiceClient.hasInitiatingCall()) {
            this.voiceClient.hangup(callId);
        }
        List<MediaEventListener> listeners = getListeners();
        for (MediaEventListener next : listeners) {
            next.onCallEnded(toCallBundle(argDict));
        }
        showCallNotification();
    }

    /**
     * Handles event 142 by passing 1590 to handleCallAction, which stores the entry as not
     * connected, and then closes any visible dialog. A missing videoMode counts as video.
     */
    public final void onIncomingCallMissed(Map argDict) {
        String callId = getMapString(argDict, "callId");
        AppLogger.fine("AV_INCOMINGCALL_MISSED: callId: %s", callId);
        Boolean videoMode = (Boolean) argDict.get("videoMode");
        handleCallAction(1590, callId, videoMode != null ? videoMode.booleanValue() : true);
        SametimeMain.dismissVisibleDialog();
    }

    /**
     * Central dispatch for the events that AvEventReceiver delivers. A missing error entry counts
     * as 0, and any other value is logged as a warning and given to the setup and click-to-call
     * handlers. Listed no-op events are logged as ignored and unknown ones as not handled.
     */
    public void onAvEvent(Context context, int avEvent, Map argDict) {
        Integer errorCode = (Integer) argDict.get("error");
        int error = errorCode != null ? errorCode : 0;
        if (error != 0) {
            AppLogger.warning("AV Event Error Code: " + error);
        }
        List<MediaEventListener> listeners;
        switch (avEvent) {
            case 100:
            case 104:
            case 106:
            case 108:
            case 110:
            case 116:
            case 118:
            case 120:
            case 122:
            case 124:
            case 126:
            case 130:
            case 132:
            case 138:
            case 166:
            case 630:
            case 654:
                AppLogger.fine("AV_EVENT: %d - ignored", Integer.valueOf(avEvent));
                break;
            // Remembers the participant, so a later disconnect shows its toast.
            case 114:
                this.avParticipantId = getMapString(argDict, "partId");
                AppLogger.fine("AV_PARTICIPANT_CONNECTED: %s", this.avParticipantId);
                listeners = getListeners();
                for (MediaEventListener next : listeners) {
                    next.onParticipantConnected(toCallBundle(argDict));
                }
                break;
            case 128:
                onIncomingCall(context, argDict);
                break;
            case 134:
                onClickToCallComplete(context, error, argDict);
                break;
            case 136:
                onInviteResponse(context, argDict);
                break;
            case 142:
                onIncomingCallMissed(argDict);
                break;
            // SUT and SUT-lite completions only refresh the ongoing notification. Without a
            // callBundle that is just a status refresh.
            case 156:
            case 158:
                AppLogger.fine("SUT, SUTLITE Call Complete", new Object[0]);
                showCallNotification();
                break;
            case 162:
                AppLogger.fine("AV_MEDIA_SERVICE_UNAVAILABLE: notify listeners", new Object[0]);
                AppLogger.info("Audio / Video server is unavailable");
                listeners = getListeners();
                for (MediaEventListener next2 : listeners) {
                    next2.onMediaServiceUnavailable();
                }
                break;
            case 168:
                onSoftphoneRegistrationChanged(argDict);
                break;
            case 102:
                onEnvironmentSetup(error);
            // No break above: event 102 runs onEnvironmentSetup and then falls into this case, so
            // listeners also get onAvStateChanged after every environment setup, whether it succeeded or
            // failed.
            case 602:
            case 604:
                listeners = getListeners();
                for (MediaEventListener listener : listeners) {
                    listener.onAvStateChanged();
                }
                break;
            case 610:
                onSipCallIncoming(avEvent, argDict);
                break;
            // Event 618 logs both the closed and the failure line and 616 only the failure line;
            // both then take the same disconnect path as 112.
            case 618:
                AppLogger.fine("AV_LAYER_SIP_CALL_CLOSED: %s", getMapString(argDict, "callId"));
            case 616:
                AppLogger.fine("AV_LAYER_SIP_CALL_FAILURE: %s", getMapString(argDict, "callId"));
            case 112:
                onParticipantDisconnected(context, argDict);
                break;
            case 620:
            case 624:
                AppLogger.fine("AV_LAYER_SIP_CALL_HOLD/AV_LAYER_SIP_CALL_DOUBLE_HOLD: call double hold", new Object[0]);
                List<StateCallback> iter = getControlListeners();
                for (StateCallback next3 : iter) {
                    next3.onCallHold();
                }
                break;
            case 622:
                AppLogger.fine("AV_LAYER_SIP_CALL_HELD: call held", new Object[0]);
                iter = getControlListeners();
                for (StateCallback listener : iter) {
                    listener.onRemoteHold();
                }
                break;
            // A connected SIP call resumes control listeners and also stops any ringtone.
            case 626:
                AppLogger.fine("AV_LAYER_SIP_CALL_UAS_CONNECTED: call resume", new Object[0]);
                iter = getControlListeners();
                for (StateCallback listener : iter) {
                    listener.onCallResume();
                }
                this.audioFocusManager.pauseRingtone();
                break;
            // The local ratio is always long side over short side, so 480 by 640 gives 640/480 =
            // 1.3333. Sizes that are missing or not positive leave aspectRatio unchanged and no
            // listener is told.
            case 650:
                int localWidth = getMapInt(argDict, "width", -1);
                int localHeight = getMapInt(argDict, "height", -1);
                AppLogger.fine("LocalVideo Resolution changed. New Width: %d, new Height: %d", Integer.valueOf(localWidth), Integer.valueOf(localHeight));
                if (localWidth > 0 && localHeight > 0) {
                    this.aspectRatio = localWidth > localHeight ? ((float) localWidth) / ((float) localHeight) : ((float) localHeight) / ((float) localWidth);
                    AppLogger.fine("LocalVideo Resolution changed. New AspectRatio: %f", Float.valueOf(this.aspectRatio));
                    listeners = getListeners();
                    for (MediaEventListener listener : listeners) {
                        listener.onLocalAspectRatioChanged(this.aspectRatio);
                    }
                    break;
                }
                break;
            // The remote ratio keeps width over height, so 480 by 640 gives 0.75. It is passed to
            // listeners but not stored.
            case 652:
                int remoteWidth = getMapInt(argDict, "width", -1);
                int remoteHeight = getMapInt(argDict, "height", -1);
                AppLogger.fine("RemoteVideo Resolution changed. New Width: %d, new Height: %d", Integer.valueOf(remoteWidth), Integer.valueOf(remoteHeight));
                if (remoteWidth > 0 && remoteHeight > 0) {
                    float ratio = ((float) remoteWidth) / ((float) remoteHeight);
                    AppLogger.fine("RemoteVideo Resolution changed. New AspectRatio: %f", Float.valueOf(ratio));
                    List<MediaEventListener> list = getListeners();
                    for (MediaEventListener listener : list) {
                        listener.onRemoteAspectRatioChanged(ratio);
                    }
                }
                break;
            // Only acts while a callBundle exists. It adds the stream id, if present, and a
            // has-remote-video flag, and with no bundle the event is dropped.
            case 656:
                if (this.callBundle != null) {
                    int streamId = getMapInt(argDict, "streamId", -99);
                    AppLogger.fine("AV_LAYER_REMOTE_VIDEO_STATUSCHANGED: %d", Integer.valueOf(streamId));
                    if (streamId != -99) {
                        this.callBundle.putInt("com.ibm.android.sametime.arg.videoStreamId", streamId);
                    }
                    this.callBundle.putBoolean("com.ibm.android.sametime.arg.hasRemoteVideo", true);
                    break;
                }
                break;
            // Tells each listener that the SUT status is ready.
            case 818:
                AppLogger.fine("STPROXYLITE_SUT_STATUS_READY", new Object[0]);
                List<MediaEventListener> lst = getListeners();
                for (MediaEventListener listener : lst) {
                    listener.onSutStatusReady();
                }
                break;
            default:
                AppLogger.fine("AV_EVENT: %d - NOT handled", Integer.valueOf(avEvent));
                break;
        }
    }
}
