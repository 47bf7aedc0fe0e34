/*
 * Decides whether audio, video and phone-style calls can be offered. It combines the chat protocol
 * version and server AV support, the user's AV policy strings and preferences, camera and Wi-Fi
 * state, and the AV call manager's setup and SIP registration. Most checks read the current
 * session themselves, so results follow whichever session is current at call time and fall back to
 * false when there is none. Several gates also need the hasAV dark-launch flag. Checks that reach
 * isWifiReady with skipStatusUpdate false have a side effect: through resetAvService they can
 * reset or re-place the AV call.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;

import app.av.callback.STAvApi;
import app.chat.AvCallManager;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.VideoChat;

public final class AvCallUtils {

    public static boolean isAvSupported(SametimeSession session) {
        boolean isAvSupported = false;
        if (session != null) {
            ChatService chatservice = session.getChatService();
            if (chatservice != null) {
                boolean serverAvAvailable = chatservice.isAvSupported();
                AppLogger.fine("STCA-127 isServerSupportingAV %s", serverAvAvailable);

                // isAvProtocolSupported is evaluated only after chatservice was found non-null.
                // Both protocol version 4 or later and the server's AV support are required.
                isAvSupported = isAvProtocolSupported(session) && serverAvAvailable;
            }
        }
        return isAvSupported;
    }

    /**
     * Version 4 is the minimum. Version 3, or a missing session or chat service, gives false.
     */
    public static boolean isAvProtocolSupported(SametimeSession session) {
        ChatService chatService = (session != null) ? session.getChatService() : null;
        return (chatService != null) && (chatService.getProtocolVersion() >= 4);
    }

    /**
     * With a context, only the package manager's front-camera feature counts and hasAnyCamera is
     * never tried. With a null context, the camera scan in hasAnyCamera decides.
     */
    public static boolean hasFrontCamera(Context context) {
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            String frontCamera = PackageManager.FEATURE_CAMERA_FRONT;
            if (packageManager.hasSystemFeature(frontCamera)) {
                return true;
            }
        } else {
            //there is a front camera if it is true
            if (hasAnyCamera()) {
                return true;
            }
        }
        AppLogger.fine("No front camera found.");
        return false;
    }

    public static AvCallManager getAvService() {
        SametimeSession session = SametimeSession.getCurrent();

        return (session != null) ? session.getAvCallManager() : null;
    }

    /**
     * The title is the Wi-Fi-only preference string. The dismiss button has no listener, so
     * tapping it only closes the dialog.
     */
    public static void showAvInitError(Context context) {
        new AlertDialog.Builder(context).setTitle(R.string.PREF_WIFI_ONLY)
            .setMessage(R.string.AV_INIT_ERROR)
            .setPositiveButton(R.string.DISMISS, null)
            .create()
            .show();
    }

    /**
     * Method to see if we can start a video chat
     * @param context the Context
     * @return true if we can start a video chat
     */
    public static boolean canStartVideoChat(Context context){
        // isNetworkAvailableForAv runs only when video calls are supported. It calls isWifiReady
        // without skipping the status update, so this check can reset or re-place the AV call.
        return AvCallUtils.supportsVideoCalls() && AvCallUtils.isNetworkAvailableForAv(context) && AvCallUtils.hasFrontCamera(context);
    }

    /**
     * Same as canUseAvOnNetwork: both go through isWifiReady with the status update, so calling
     * either may reset the AV call.
     */
    public static boolean isNetworkAvailableForAv(Context context) {
        return isAvNetworkAllowed(context);
    }

    /**
     * Enable status 1 or 2 allows AV, but the allow-mobile-client policy must also be something
     * other than 0. For example, status 2 with policy 0 gives false. With no session the result is
     * false.
     */
    public static boolean isServerPolicyAllowed() {
        SametimePreferences userAvPolicy = getAvPolicy();
        boolean serverPolicyOverallAV = false;

        if (userAvPolicy != null) {
            String allowMobileClient = userAvPolicy.getAvEnableStatus();

            serverPolicyOverallAV = ( (allowMobileClient.equals("1") || allowMobileClient.equals("2")) && isServerPolicyAudioEnabled());
        }
        return serverPolicyOverallAV;
    }

    /**
     * Passes false, so SIP registration is needed on top of AV support and completed setup.
     */
    public static boolean isAudioCallReady() {
        return isAvReady(false);
    }

    public static boolean isAvServiceRegistered() {
        AvCallManager avService = getAvService();

        return (avService != null) && avService.isAvSetupDone();
    }

    /**
     * The network check runs first and may reset the AV call. After it passes, audio support,
     * either session SUT flag or SUTLite on the call manager is enough.
     */
    public static boolean canPlaceAvCall() {
        boolean canPlaceAvCall = false;

        if (SametimeApplication.getDarkLaunchConfig().isEnabled("hasAV")) {
            SametimeSession session = SametimeSession.getCurrent();

            canPlaceAvCall = (session != null) && AvCallUtils.canUseAvOnNetwork(session.getContext())
                && (supportsAudioCalls() || session.isSutEnabled()
                || session.getAvCallManager().isSutLiteEnabled() || session.getSettings().isSutEnabled());
        }

        return canPlaceAvCall;
    }

    /**
     * No SUT fallback here. Network, front camera with AV support (SIP state ignored),
     * protocol-based video support and the mobile AV setting must all hold.
     */
    public static boolean canPlaceVideoCall() {
        boolean canPlaceVideoCall = false;
        if (SametimeApplication.getDarkLaunchConfig().isEnabled("hasAV")) {
            SametimeSession session = SametimeSession.getCurrent();

            canPlaceVideoCall = (session != null) && AvCallUtils.isNetworkAvailableForAv(session.getContext()) &&
                    AvCallUtils.isAvEnabledAsMobileOrSip(true) &&
                    AvCallUtils.supportsVideoCalls() && session.getSettings().isAvEnabledAsMobile();
        }

        return canPlaceVideoCall;
    }

    /**
     * A null or empty policy logs a warning and gives false. Any other value except 0 gives true,
     * so 1 and 2 both enable audio.
     */
    public static boolean isServerPolicyAudioEnabled() {
        boolean serverPolicyAudioEnabled = false;


        SametimePreferences userAvPolicy = getAvPolicy();

        if (userAvPolicy != null) {
            String userAVPolicy = userAvPolicy.getAllowMobileClient();
            AppLogger.fine("STCA-127 isServerPolicyAudioEnabled userAVPolicy %s", userAVPolicy );
            if (TextUtils.isEmpty( userAVPolicy  )){
                AppLogger.warning( "Missing user AV policy AV_ALLOW_MOBILE_CLIENT");
            } else {
                serverPolicyAudioEnabled = ! "0".equals( userAVPolicy ) ;
            }
        }


        return serverPolicyAudioEnabled;
    }

    /**
     * Only the exact value 2 enables video. Value 1 passes the audio check but not this one.
     */
    public static boolean isServerPolicyVideoEnabled() {
        boolean videoON = false;

        SametimePreferences userAvPolicy = getAvPolicy();

        if (userAvPolicy != null) {
            String userAVPolicy = userAvPolicy.getAllowMobileClient();
            AppLogger.fine("STCA-127 isServerPolicyVideoEnabled userAVPolicy %s", userAVPolicy );
            if (TextUtils.isEmpty( userAVPolicy  )){
                AppLogger.warning( "Missing user AV policy AV_ALLOW_MOBILE_CLIENT");
            } else {
                videoON =  "2".equals( userAVPolicy ) ;
            }
        }

        return videoON;
    }

    /**
     * Needs a video-capable, set-up and SIP-registered AV service with a front camera, plus the
     * video policy.
     */
    public static boolean canUseVideoChat() {
        return isSipCallAvailable() && isVideoPolicyAllowed() && isAvServiceRegistered();
    }

    /**
     * True only for enable status 1 together with allow-mobile-client policy 2. Status 2 is
     * rejected here even though isServerPolicyAllowed accepts it.
     */
    public static boolean isVideoPolicyAllowed() {
        SametimePreferences userAvPolicy = getAvPolicy();
        boolean videoPolicy = false;

        if (userAvPolicy != null) {
            String allowMobileClient = userAvPolicy.getAvEnableStatus();

            videoPolicy =  allowMobileClient.equals("1");
            videoPolicy &= !allowMobileClient.equals("2");

            videoPolicy = videoPolicy && isServerPolicyVideoEnabled();
        }

        return videoPolicy;
    }

    /**
     * Passes false, so the AV service must be video capable, set up and SIP registered.
     */
    public static boolean isSipCallAvailable() {
        return AvCallUtils.isAvEnabledAsMobileOrSip(false);
    }

    /**
     * The fixed number only needs to be non-empty, so the SUT test comes down to the session and
     * call manager SUT flags. The SUTLite test passes the session state as the person, so the
     * logged-in user's own number serves as both caller and target.
     */
    public static boolean isCallOptionAvailable() {
        if (isSutAvailable("555555555")) {
            AppLogger.fine("Returning true since SUT is available");
            return true;
        }

        SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {
            if (isSutLiteAvailable(session.getState())) {
                AppLogger.fine("Returning true since SUTLite is available");
                return true;
            }
        }

        AppLogger.fine("Returning false since all available call options have been exhausted.");
        return false;
    }

    /**
     * Broader than canPlaceAvCall: there is no network check, and server AV support alone is
     * enough without the user's AV preferences.
     */
    public static boolean canUseAvFeatures() {
        boolean canUseAvFeatures = false;

        if (SametimeApplication.getDarkLaunchConfig().isEnabled("hasAV")) {
            SametimeSession session = SametimeSession.getCurrent();

            canUseAvFeatures = (session != null) && (isAvSupported(session) || session.isSutEnabled() || session.getSettings().isSutEnabled() || session.getAvCallManager().isSutLiteEnabled());
        }

        return canUseAvFeatures;
    }

    /**
     * Checks only the hasAV flag and protocol version 4 or later, not the server's AV support.
     */
    public static boolean isAvEnabledForSession() {
        boolean avEnabled = false;

        if (SametimeApplication.getDarkLaunchConfig().isEnabled("hasAV")) {
            avEnabled = isAvProtocolSupported(SametimeSession.getCurrent());
        }

        return avEnabled;
    }


    /**
     * Determines if Audio calls should be supported.
     *
     * @return true if Audio calling is supported
     */
    public static boolean supportsAudioCalls() {

        boolean hasAudio = false;

        SametimeSession session = SametimeSession.getCurrent();
        if ( session == null ) {
            return hasAudio;
        }

        boolean hasS9Plus = isAvSupported( session );
        SametimePreferences prefs = session.getSettings();
        // Each AV preference counts only when isAvSupported holds. SUT needs both the session flag
        // and the preference. Example: AV supported, mobile off and desktop on gives true through
        // the second term.
        boolean hasAudioChat = hasS9Plus && prefs.isAvEnabledAsMobile();
        boolean hasAudioOnly = hasS9Plus && prefs.isAvEnabledAsDesktop();
        boolean hasSUT = session.isSutEnabled() && prefs.isSutEnabled();

        AppLogger.fine("STCA-127 supportsAudioCalls S9Plus: %b, prefAv: %b, audioOnly: %b, sut: %b", hasS9Plus, hasAudioChat, hasAudioOnly, hasSUT  );
        hasAudio = hasAudioChat || hasAudioOnly || hasSUT;

        return hasAudio;
    }

    /**
     * True only when the protocol is version 4 or later, the mobile AV setting is on and the
     * desktop setting is off. The server's AV support is not consulted.
     */
    public static boolean supportsVideoCalls() {
        boolean videoEnabled = false;

        SametimeSession session = SametimeSession.getCurrent();
        if (session == null || !isAvProtocolSupported( session )) {
            return videoEnabled;
        }

        SametimePreferences prefs = session.getSettings();
        boolean enableAvChats = prefs.isAvEnabledAsMobile();
        boolean enableAudioOnly = prefs.isAvEnabledAsDesktop();

        AppLogger.fine("STCA-127 videoCallsEnabled enableAvChats %s : enableAudioOnly %s", enableAvChats, enableAudioOnly );
        videoEnabled = enableAvChats && !enableAudioOnly;

        return videoEnabled;
    }

    public static boolean isAvNetworkAllowed(Context context) {
        return isWifiReady(context, false);
    }

    /**
     * Null when there is no AV service. startFullScreenVideo and isVideoDestination both read this
     * bundle.
     */
    public static Bundle getAvVideoArgs() {
        AvCallManager avCallManager = getAvService();
        return (avCallManager != null) ? avCallManager.getCallBundle() : null;
    }

    /**
     * Combines call readiness (including SIP registration), server policy and completed setup.
     * canVoiceChatPerson uses it as its audio gate.
     */
    public static boolean isAvEnabledAsDesktopOrMobileCheck() {
        return isAudioCallReady() && isServerPolicyAllowed() && isAvServiceRegistered();
    }

    /**
     * Returns the AV service's setup state, narrowed by SIP registration unless
     * ignoreSIPregistered is true. Returns false without AV support or an AV service.
     */
    public static boolean isAvReady(boolean ignoreSIPregistered) {
        boolean isEnablementTargeted = AvCallUtils.isAvSupported(SametimeSession.getCurrent());
        if (isEnablementTargeted) {
            AvCallManager avService = getAvService();
            if (avService != null) {
                boolean isRunning = avService.isAvSetupDone();
                if (isRunning && !ignoreSIPregistered) {
                    isRunning =  avService.isSipRegistered();
                }
                return isRunning;
            }
        }
        return false;
    }

    /**
     * The Wi-Fi check comes last and skips the status update, so asking this question never resets
     * the call.
     */
    public static boolean canStartAvChatWith(Person person) {
        AppLogger.fine("person: %s", person);

        if ((person == null) || (person.isSelf())) {
            AppLogger.fine("Returning false since person is invalid (either null or user)");
            return false;
        }

        if (isInCall()) {
            AppLogger.fine("Returning false since app is in a call");
            return false;
        }

        if (!person.isAudioVideoOnline()) {
            AppLogger.fine("Returning false since person is not available for AV chat");
            return false;
        }

        if (!canUseVideoChat()) {
            AppLogger.fine("Returning false since video chat is not available for user");
            return false;
        }

        SametimeSession session = SametimeSession.getCurrent();
        if ((session != null) && isWifiReady(session.getContext(), true)) {
            AppLogger.fine("Returning true since all checks pass");
            return true;
        }

        return false;
    }

    // if ignoreSIPregistered is false, the AV service must also be enabled, running and SIP registered
    public static boolean isAvEnabledAsMobileOrSip(boolean ignoreSIPregistered) {
        SametimeSession session = SametimeSession.getCurrent();
        if ((session != null) && hasFrontCamera(session.getContext()) && isAvSupported(session)) {
            if (ignoreSIPregistered) {
                return true;
            }
            AvCallManager avService = session.getAvCallManager();
            // With SIP state counted, the service must be video capable, set up and registered,
            // and the result is logged.
            boolean enabled = avService.isVideoCapable() && avService.isAvSetupDone() && avService.isSipRegistered();
            AppLogger.fine("ignoreSIPregistered false: result=%b", enabled);
            return enabled;
        }
        return false;
    }

    public static boolean canUseAvOnNetwork(Context context) {
        return isAvNetworkAllowed(context);
    }

    // if context is null, false is returned. if the
    // skipStatusUpdate param is true, no av service status updates will take place
    public static boolean isWifiReady(Context context, boolean skipStatusUpdate) {
        boolean wifiReady = false;

        if (context != null) {
            if (SametimePreferences.getInstance().isWifiOnlyVideoChats()) {
                WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (mgr != null) {
                    // isWifiEnabled reports whether the Wi-Fi radio is on, not whether it is
                    // connected, so the active network must be Wi-Fi as well.
                    wifiReady = mgr.isWifiEnabled() && AppUtils.isWifiOn(context);
                }
            } else {
                // With the Wi-Fi-only preference off, any network counts as ready.
                wifiReady = true;
            }
        }
        // The update also runs for a null context. So a null context with skipStatusUpdate false
        // resets the call, as if the network were lost.
        if (!skipStatusUpdate) {
            resetAvService(wifiReady);
        }

        return wifiReady;
    }

    /**
     * The session settings are the AV policy source, so every policy getter returns false when
     * there is no session.
     */
    public static SametimePreferences getAvPolicy() {
        SametimeSession session = SametimeSession.getCurrent();
        return (session != null) ? session.getSettings() : null;
    }

    public static boolean isSutLiteAvailable(Person person) {
        return (person != null) && isSutLiteAvailable(person.getTelephone());
    }

    /**
     * Checks run in this order: session, the logged-in user's own telephone, the SUTLite flag,
     * then the target's telephone. A missing own number gives false even when SUTLite is off.
     */
    public static boolean isSutLiteAvailable(String targetPeoplePhone) {
        SametimeSession session = SametimeSession.getCurrent();
        if (session == null) {
            AppLogger.fine("SametimeSession is null");
            return false;
        }

        final String loggedInPeoplePhone = session.getState().getTelephone();
        if ((loggedInPeoplePhone == null) || (loggedInPeoplePhone.isEmpty())) {
            AppLogger.fine("Returning false since user does not have a valid tel number.");
            return false;
        }

        if (session.getAvCallManager().isSutLiteEnabled()) {
            if ((targetPeoplePhone == null) || (targetPeoplePhone.isEmpty())) {
                AppLogger.fine("Returning false since tel number for person is either null or empty.");
                return false;
            }

            return true;
        } else {
            AppLogger.fine("Returning false since SUTLite is not enabled for user.");
            return false;
        }
    }

    public static void resetAvService(boolean hasNetwork) {
        SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {
            AvCallManager avService = session.getAvCallManager();
            // Tears the service down when the network is lost, and sets it up again as login does
            // when an allowed network comes back after such a teardown (state 1640).
            if (!hasNetwork) {
                avService.resetCall();
            } else if (avService.getVoiceClient().getCallState() == 1640) {
                avService.placeCall(session.getState().getMailAddress());
            }
        }
    }

    /**
     * The audio gate already requires SIP registration through isAudioCallReady. The second SIP
     * test reads the session's call manager directly.
     */
    public static boolean canVoiceChatPerson(Person person) {
        SametimeSession session = SametimeSession.getCurrent();
        if (session == null) {
            AppLogger.fine("SametimeSession is null");
            return false;
        }

        if ((!AvCallUtils.isAvEnabledAsDesktopOrMobileCheck()) || (!session.getAvCallManager().isSipRegistered())) {
            AppLogger.fine("Returning false since audio chat is not available.");
            return false;
        }

        if (person != null && person.isVoiceChatOnline()) {
            return true;
        } else {
            AppLogger.fine("Returning false since voice chat for person is not enabled.");
            return false;
        }
    }

    /**
     * Return if the device has a front-facing camera.
     *
     * @return {@code true} if a front-facing camera exists;
     * {@code false} otherwise.
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    public static boolean hasAnyCamera() {
        // Any exception from the camera API is logged and treated as no front camera.
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return true;
                }
            }
        } catch (Exception e) {
            AppLogger.fine("Failed to get camera info: %s", e);
        }

        return false;
    }


    public static void inflateRemoteVideoView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.video_view, null).findViewById(R.id.remote_view);
    }

    public static boolean isInCall() {
        STAvApi avAPI;
        AvCallManager avCallManager = getAvService();

        if (avCallManager != null) {
            avAPI = avCallManager.getVoiceClient();
        } else {
            AppLogger.fine("avService is null");
            return false;
        }

        // An initiating call counts as being in a call, the same as an active one.
        return avAPI.hasActiveCall() || avAPI.hasInitiatingCall();
    }

    public static boolean isSutAvailable(Person person) {
        return person == null ? false : isSutAvailable(person.getTelephone());
    }

    /**
     * Both the session SUT flag and the call manager's SUT flag must be on. The target number only
     * needs to be non-empty.
     */
    public static boolean isSutAvailable(String targetPeoplePhone) {
        SametimeSession session = SametimeSession.getCurrent();
        if (session == null) {
            AppLogger.fine("SametimeSession is null");
            return false;
        }

        if ((targetPeoplePhone == null) || (targetPeoplePhone.isEmpty())) {
            AppLogger.fine("Returning false since tel number for person is either null or empty.");
            return false;
        }

        if ((session.isSutEnabled()) && session.getAvCallManager().isSutEnabled()) {
            return true;
        } else {
            AppLogger.fine("Returning false since SUT is not enabled.");
            return false;
        }
    }

    public static boolean isCallActive() {
        // Unlike isInCall, only an active call counts here, not an initiating one.
        AvCallManager avService = getAvService();
        return ((avService != null) && avService.getVoiceClient().hasActiveCall());
    }

    /**
     * destination must not be null because equals is called on it. With no call bundle the result
     * is false.
     */
    public static boolean isVideoDestination(String destination) {
        Bundle videoArgs = AvCallUtils.getAvVideoArgs();
        if ((videoArgs != null) && (destination.equals(videoArgs.getString("VIDEO_DEST")))) {
            return true;
        }
        return false;
    }

    public static boolean hasTelephony(PackageManager packageManager) {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            AppLogger.fine("Returning false since dialer is not available");
            return false;
        }

        return true;
    }

    /**
     * A null context makes isWifiReady return false, so the method returns before
     * context.getPackageManager is reached.
     */
    public static boolean canVoiceChat(Person person, Context context) {
        // Make sure person is not null or self.
        if ((person == null) || (person.isSelf())) {
            AppLogger.fine("VoiceChat for %s disabled - person is invalid (either null or user)", person);
            return false;
        }

        if (isInCall()) {
            AppLogger.fine("VoiceChat for %s disabled - app is in a call", person);
            return false;
        }

        // Make sure Wi-Fi is ready
        if (!AvCallUtils.isWifiReady(context, true)) {
            return false;
        }

        // Regular voice chat
        if (canVoiceChatPerson(person)) {
            AppLogger.fine("VoiceChat for %s enabled - Sametime voice chat is available", person);
            return true;
        }

        // Reaching this point means regular voice chat is unavailable. SUT and SUTLite check the
        // number for emptiness themselves, so the explicit empty check below only guards the
        // native dialer.
        String telephone = person.getTelephone();

        // SUT
        if (isSutAvailable(telephone)) {
            AppLogger.fine("VoiceChat for %s enabled - SUT is available", person);
            return true;
        }

        // SUTLite
        if (isSutLiteAvailable(telephone)) {
            AppLogger.fine("VoiceChat for %s enabled - SUTLite is available", person);
            return true;
        }

        // Disable if we don't have a tel number
        if (TextUtils.isEmpty(telephone)) {
            AppLogger.fine("VoiceChat for %s disabled - no phone number", person);
            return false;
        }

        // Native dialers
        if (hasTelephony(context.getPackageManager())) {
            AppLogger.fine("VoiceChat for %s enabled - native dialer is available", person);
            return true;
        }

        // Disable since no options available.
        AppLogger.fine("VoiceChat for %s disabled - all available call options have been exhausted", person);
        return false;
    }

    /**
     * args takes priority; when it is null the current call's bundle is used, and nothing starts
     * if both are null. FLAG_ACTIVITY_NEW_TASK lets the activity start in a new task.
     */
    public static void startFullScreenVideo(Activity owningActivity, Bundle args) {
        if (owningActivity != null) {
            Bundle videoViewArgs;
            if (args == null) {
                videoViewArgs = getAvVideoArgs();
            } else {
                videoViewArgs = args;
            }

            if (videoViewArgs != null) {
                owningActivity.startActivity(new Intent(owningActivity, VideoChat.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtras(videoViewArgs));
            } else {
                AppLogger.fine("StartFullScreenVideoView failed. VideoArgs is null");
            }
        }
    }
}
