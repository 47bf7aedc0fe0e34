/*
 * Drives one settings screen of a messaging app. The second constructor loads a preference XML
 * resource and runs the matching init method, which looks up that screen's preferences, removes
 * the ones the session or policy rule out, and fills in list choices and summaries. Each screen's
 * fields are set only by its own init method, so the fields of every other screen stay null, and
 * the change handler null-checks many of them. As a shared-preference listener it first forwards
 * each change to the settings object, then runs per-key work on the UI thread: refreshing
 * summaries, pinning or unpinning a call device, switching the AV mode, toggling logging, or
 * starting a text-to-speech data check whose result is handled by onTtsCheckResult.
 */
package app.prefs;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.STPreferences;

import app.chat.AvCallManager;
import app.common.AppUtils;
import app.common.PermissionPrompts;
import app.log.AppLogger;
import app.device.AvCallUtils;
import app.device.CallUtils;
import app.device.HtmlUtils;
import app.listeners.Person;
import app.session.ChatService;
import app.session.CommunityConstants;
import app.session.CommunityProxy;
import app.session.CommunityProxy.DeviceInfo;
import app.session.ProxyListener;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import java.util.ArrayList;
import java.util.List;

public class PreferenceController implements SharedPreferences.OnSharedPreferenceChangeListener,
        CommunityConstants, ProxyListener {
    /**
     * Null when the context-only constructor is used, so every method that touches the fragment or
     * a screen needs the fragment constructor.
     */
    public PreferenceFragment fragment;
    public Context context;
    public SametimePreferences settings;
    public SametimeSession session;

    /**
     * Each group of fields below is assigned only by the init method of its screen and stays null
     * while another screen is shown.
     */
    public PreferenceScreen generalScreen;
    public CheckBoxPreference autoLoginPreference;
    public CheckBoxPreference shareLocationPreference;
    public ListPreference backgroundRemainPreference;

    public PreferenceScreen chatScreen;
    public CheckBoxPreference enableTranscriptsPreference;
    public ListPreference deleteTranscriptsPreference;
    public CheckBoxPreference enableChatSpeechPreference;
    public ListPreference textDirectionPreference;

    public PreferenceScreen audioVisualScreen;
    public ListPreference audioStatusPreference;
    public PreferenceCategory emergencyTextCategory;
    public CheckBoxPreference wifiOnlyVideoPreference;
    public Preference callMethodPreference;
    public CheckBoxPreference forceSutLitePreference;

    public PreferenceScreen voiceOptionsScreen;
    public ListPreference defaultAudioChatPreference;
    public PreferenceCategory sutIncomingCallsCategory;
    public PreferenceCategory sutOutgoingCallsCategory;
    public ListPreference prefDevicePreference;
    public CheckBoxPreference ringBackMobilePreference;
    public EditTextPreference ringbackNumberPreference;
    public CheckBoxPreference overrideSutRulesPreference;

    /**
     * Sets only the context and the settings and session singletons. The session may be null, and
     * most methods check for that before using it.
     */
    public PreferenceController(Context context) {
        this.context = context;
        settings = SametimePreferences.getInstance();
        session = SametimeSession.getCurrent();
    }

    public PreferenceController(PreferenceFragment fragment, int resId) {
        // The fragment must already be attached to an activity, because its base context is taken
        // here.
        this(fragment.getActivity().getBaseContext());

        this.fragment = fragment;
        // The XML has to be loaded before the switch, since every init method finds its
        // preferences by key in this hierarchy.
        fragment.addPreferencesFromResource(resId);

        // Exactly one init method runs, chosen by the resource id. For example, R.xml.pref_av
        // leads to initAudioVisualPreferences.
        switch (resId) {
            case R.xml.pref_general:
                initGeneralPreferences();
                break;

            case R.xml.pref_chat:
                initChatPreferences();
                break;

            case R.xml.pref_notifications:
                initNotificationPreferences();
                break;

            case R.xml.telephony:
                initVoicePreferences();
                break;

            case R.xml.pref_av:
                initAudioVisualPreferences();
                break;

            case R.xml.pref_contact:
                initContactPreferences();
                break;

            case R.xml.pref_troubleshooting:
                initTroubleshootingPreferences();
                break;

            default:
                // An unknown resource is only logged; its XML stays loaded but nothing is
                // initialized.
                AppLogger.fine("Unknown Preferences resId: " + resId);
                return;
        }
    }

    public final void initGeneralPreferences() {
        generalScreen = (PreferenceScreen) fragment.findPreference("general");

        autoLoginPreference = (CheckBoxPreference) generalScreen.findPreference("autologin");
        shareLocationPreference = (CheckBoxPreference) generalScreen.findPreference("shareLocation");
        backgroundRemainPreference = (ListPreference) generalScreen.findPreference("backgroundRemainDuration");

        // The share-location option is offered only when location reporting is allowed.
        if (shareLocationPreference != null) {
            if (!settings.isAllowLocationReporting()) {
                generalScreen.removePreference(shareLocationPreference);
                AppLogger.fine("removed share location pref");
            }
        }

        // Auto-login is hidden unless the password is saved.
        if (autoLoginPreference != null) {
            if (!settings.isSavePassword()) {
                generalScreen.removePreference(autoLoginPreference);
                AppLogger.fine("removed auto login pref");
            }
        }

        // The background-remain duration is shown only for a session with push enabled. Otherwise
        // it is removed in the else branch.
        if (session != null && session.isPushEnabled()) {
            int durationIndex = settings.getBackgroundRemainDurationIndex();
            // The entries are replaced with the duration labels, and the stored index selects the
            // current choice. The summary then shows the selected value.
            backgroundRemainPreference.setEntries(context.getResources().getStringArray(R.array.LABEL_REMAIN_DURATION));
            backgroundRemainPreference.setValueIndex(durationIndex);
            backgroundRemainPreference.setSummary(backgroundRemainPreference.getValue());
        } else {
            generalScreen.removePreference(backgroundRemainPreference);
        }

        // needs ACCESS_FINE_LOCATION permission
        if (shareLocationPreference.isChecked()  && !PermissionPrompts.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            SametimePreferences settings = SametimePreferences.getInstance();
            settings.setShareLocation(Boolean.valueOf(false));
            shareLocationPreference.setChecked(settings.isShareLocation());
        }
    }

    public final void initChatPreferences() {
        chatScreen = (PreferenceScreen) fragment.findPreference("chat");

        enableTranscriptsPreference = (CheckBoxPreference) chatScreen.findPreference("enableTranscripts");
        deleteTranscriptsPreference = (ListPreference) chatScreen.findPreference("deleteTranscripts");
        enableChatSpeechPreference = (CheckBoxPreference) chatScreen.findPreference("enableChatSpeech");
        textDirectionPreference = (ListPreference) chatScreen.findPreference("textDirection");

        // Transcript options apply only to a session whose state is above zero; otherwise both
        // transcript preferences are removed.
        if (session != null && session.getSessionState() > 0) {
            // Transcripts count as enabled only when saving is on and chat history is not
            // disabled. The delete choice is greyed out when they are not.
            boolean enableTranscripts = settings.isEnableSaveChats() && !settings.isDisableChatHistory();
            boolean autoSaveTranscripts = settings.isAutoSaveChats();
            deleteTranscriptsPreference.setEnabled(enableTranscripts);
            if (session != null) {
                ChatService chatService = session.getChatService();
                // Auto-saved transcripts or an enabled chat service leave the transcript setting fixed.
                if ((enableTranscripts && autoSaveTranscripts) || (chatService != null && chatService.isMessagingEnabled())) {
                    enableTranscriptsPreference.setEnabled(false);
                }
            }
            // Fills the delete choices, which may be cut down by the auto-delete limit.
            populateDeleteHistoryOptions();
        } else {
            chatScreen.removePreference(enableTranscriptsPreference);
            chatScreen.removePreference(deleteTranscriptsPreference);
        }

        // Speech for chat cannot stay checked while the text-to-speech engine is not ready.
        if (!STNotificationManager.getInstance().isTtsReady()) {
            enableChatSpeechPreference.setChecked(false);
        }

        String[] textDirections = context.getResources().getStringArray(R.array.TEXT_DIRECTION);
        int index = settings.getTextDirection();
        // The stored direction is used directly as an array index, so it must be within the bounds
        // of TEXT_DIRECTION.
        textDirectionPreference.setSummary(textDirections[index]);
    }

    public final void initNotificationPreferences() {
        // On Oreo and later the system notification settings for this package are opened. NEW_TASK
        // is needed because the context is not an activity.
        if (AppUtils.isOreoOrLater()) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        CheckBoxPreference enableSpeechNotificationPreference = (CheckBoxPreference) fragment.findPreference("enableSpeechNotification");
        if (enableSpeechNotificationPreference != null) {
            if (!STNotificationManager.getInstance().isTtsReady()) {
                enableSpeechNotificationPreference.setChecked(false);
            }

            // An unchecked speech notification also turns off the speech stop dialog, so that
            // setting is never left on by itself.
            if (!enableSpeechNotificationPreference.isChecked()) {
                settings.setEnableSpeechStopDialog(false);
            }
        }
    }

    /**
     * On Oreo and later, the chat channel owns sound, vibration and lights. The three checkboxes
     * mirror the channel and are disabled so they cannot be changed here.
     */
    public void updateNotificationSettings() {
        if (AppUtils.isOreoOrLater()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(STNotificationManager.channelChat);
                CheckBoxPreference enableSound = (CheckBoxPreference) fragment.findPreference("enableSound");
                // Sound is shown as on when the channel importance is at least IMPORTANCE_DEFAULT,
                // the lowest level at which the system plays a sound.
                enableSound.setChecked(notificationChannel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
                enableSound.setEnabled(false);

                CheckBoxPreference enableVibe = (CheckBoxPreference) fragment.findPreference("enableVibrationNotification");
                enableVibe.setChecked(notificationChannel.shouldVibrate());
                enableVibe.setEnabled(false);

                CheckBoxPreference enableLight = (CheckBoxPreference) fragment.findPreference("enableLightNotification");
                enableLight.setChecked(notificationChannel.shouldShowLights());
                enableLight.setEnabled(false);
            }
        }
    }

    public final void initContactPreferences() {
        if (session != null) {
            ChatService chatService = session.getChatService();
            // Without an enabled messaging service the contact preferences are left untouched.
            if (chatService == null || !chatService.isMessagingEnabled()) {
                return;
            }

            CheckBoxPreference enablePhoto = (CheckBoxPreference) fragment.findPreference("displayContactsPhoto");
            if (enablePhoto != null) {
                enablePhoto.setChecked(SametimePreferences.getInstance().isDisplayContactsPhoto());
            } else {
                AppLogger.fine("prefEnablePhoto is null");
            }
        }
    }

    public final void initTroubleshootingPreferences() {
        CheckBoxPreference loggingEnabled = (CheckBoxPreference) fragment.findPreference("enableLogging");
        if (loggingEnabled != null) {
            // The checkbox is synced from the stored logging flag when the screen opens.
            loggingEnabled.setChecked(settings.isEnableLogging());
        } else {
            AppLogger.fine("loggingEnabled is null");
        }
    }

    public final void initVoicePreferences() {
        // Without a session nothing on the voice screen is looked up or changed.
        if (session == null) {
            return;
        }

        voiceOptionsScreen = (PreferenceScreen) fragment.findPreference("voiceoptions");
        defaultAudioChatPreference = (ListPreference) voiceOptionsScreen.findPreference("defaultaudiochat");
        sutIncomingCallsCategory = (PreferenceCategory) voiceOptionsScreen.findPreference("sutincomingcalls");
        sutOutgoingCallsCategory = (PreferenceCategory) voiceOptionsScreen.findPreference("sutoutgoingcalls");
        prefDevicePreference = (ListPreference) voiceOptionsScreen.findPreference("prefDevice");
        ringBackMobilePreference = (CheckBoxPreference) voiceOptionsScreen.findPreference("ringBackMobile");
        ringbackNumberPreference = (EditTextPreference) voiceOptionsScreen.findPreference("ringbackNumber");
        overrideSutRulesPreference = (CheckBoxPreference) voiceOptionsScreen.findPreference("overrideSUTRules");

        // This must follow the lookups above, because it reads voiceOptionsScreen and
        // defaultAudioChatPreference.
        populateDefaultAudioChatOptions();

        AvCallManager avCallManager = session.getAvCallManager();

        // The SUT categories and their preferences are shown only while the manager reports
        // SUT enabled, and removed otherwise.
        if (avCallManager.isSutEnabled()) {
            // The preferences are added back because an earlier pass may have removed them in the
            // else branch below.
            voiceOptionsScreen.addPreference(sutIncomingCallsCategory);
            voiceOptionsScreen.addPreference(sutOutgoingCallsCategory);
            voiceOptionsScreen.addPreference(prefDevicePreference);
            voiceOptionsScreen.addPreference(ringBackMobilePreference);
            voiceOptionsScreen.addPreference(ringbackNumberPreference);
            voiceOptionsScreen.addPreference(overrideSutRulesPreference);

            // Device choices need a connected session with SUT enabled; otherwise the device and
            // override options are disabled and the stored override is forced off.
            if (session.isConnected() && session.isSutEnabled()) {
                List<DeviceInfo> devices = session.getChatManager().getNonSoftphoneDevices();
                int deviceCount = devices.size();
                String[] entries = new String[deviceCount];
                String[] entryValues = new String[deviceCount];

                // With no devices the pin cannot be chosen, so override is switched off in the
                // settings, and the summary says that nothing is defined.
                if (deviceCount == 0) {
                    prefDevicePreference.setEnabled(false);
                    overrideSutRulesPreference.setEnabled(false);
                    settings.setBooleanValue("overrideSUTRules", false);
                    prefDevicePreference.setSummary(session.getContext().getString(R.string.NO_PREF_DEFINED));
                } else {
                    for (int i = 0; i < deviceCount; i++) {
                        DeviceInfo deviceInfo = devices.get(i);
                        // The label joins the device type and id with a dash, for example type T
                        // and id 7 show as "T-7". The stored value is the device name.
                        entries[i] = deviceInfo.type + "-" + deviceInfo.id;
                        entryValues[i] = deviceInfo.name;
                    }
                    prefDevicePreference.setEntries(entries);
                    prefDevicePreference.setEntryValues(entryValues);
                    prefDevicePreference.setSummary(prefDevicePreference.getEntry());
                }
            } else {
                prefDevicePreference.setEnabled(false);
                overrideSutRulesPreference.setEnabled(false);
                settings.setBooleanValue("overrideSUTRules", false);
            }

            // Ring-back to mobile needs a registered AV service. Without one it is unchecked and
            // disabled.
            if (AvCallUtils.isAvServiceRegistered()) {
                ringBackMobilePreference.setEnabled(true);
            } else {
                ringBackMobilePreference.setChecked(false);
                ringBackMobilePreference.setEnabled(false);
            }
            // The ring-back number can be edited only while ring-back to mobile is off.
            ringbackNumberPreference.setEnabled(!ringBackMobilePreference.isChecked());

            // The server pin is set to the stored override. When the override is on, the selected
            // device is pinned; otherwise any pin is cleared.
            boolean overrideSutRules = settings.getBooleanPreference("overrideSUTRules", false);
            if (overrideSutRules) {
                sendDeviceValue(session.getChatManager(), prefDevicePreference);
            } else {
                session.getChatManager().clearPinDevice();
            }

            String requiredNumber = settings.getRingbackNumber();
            // A blank ring-back number keeps the default summary; otherwise the formatted number
            // is shown.
            if (HtmlUtils.hasNonWhitespace(requiredNumber)) {
                ringbackNumberPreference.setSummary(CallUtils.formatPhoneNumber(requiredNumber));
            }
        } else {
            voiceOptionsScreen.removePreference(sutIncomingCallsCategory);
            voiceOptionsScreen.removePreference(sutOutgoingCallsCategory);
            voiceOptionsScreen.removePreference(prefDevicePreference);
            voiceOptionsScreen.removePreference(ringBackMobilePreference);
            voiceOptionsScreen.removePreference(ringbackNumberPreference);
            voiceOptionsScreen.removePreference(overrideSutRulesPreference);
        }
    }

    public final void initAudioVisualPreferences() {
        audioVisualScreen = (PreferenceScreen) fragment.findPreference("audiovisual");

        audioStatusPreference = (ListPreference) audioVisualScreen.findPreference("avenablestatus");
        emergencyTextCategory = (PreferenceCategory) audioVisualScreen.findPreference("emergency_text");
        callMethodPreference = audioVisualScreen.findPreference("callmethod");
        wifiOnlyVideoPreference = (CheckBoxPreference) audioVisualScreen.findPreference("wifiOnlyVideoChats");
        forceSutLitePreference = (CheckBoxPreference) audioVisualScreen.findPreference("forceSUTlite");

        populateAudioStatusOptions();
        updateCallMethods();
    }

    /**
     * Builds the AV status choices from the fixed codes "0" (disabled), "1" (voice and video) and
     * "2" (voice only). "1" is included only when AV is enabled for the session and the video
     * policy allows it.
     */
    public final void populateAudioStatusOptions() {
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        String audioVideoState = settings.getAvEnableStatus();

        String disabledString = context.getResources().getString(R.string.PREF_DISABLED);
        values.add("0");
        labels.add(disabledString);

        if (AvCallUtils.isAvEnabledForSession() && AvCallUtils.isVideoPolicyAllowed()) {
            String voiceVideoString = context.getResources().getString(R.string.PREF_VOICE_VIDEO);
            values.add("1");
            labels.add(voiceVideoString);
        }

        String voiceOnlyString = context.getResources().getString(R.string.PREF_VOICE_ONLY);
        values.add("2");
        labels.add(voiceOnlyString);

        // A tablet without SIP calling relabels the list as an app audio-call setting.
        if (SametimeApplication.isTablet() && !AvCallUtils.isSipCallAvailable()) {
            audioStatusPreference.setTitle(R.string.LABEL_APP_AUDIO_CALL);
            audioStatusPreference.setSummary(R.string.PREF_SETTING_VOICE_SUMMARY);
        }

        audioStatusPreference.setEntryValues(values.toArray(new String[0]));
        audioStatusPreference.setEntries(labels.toArray(new String[0]));

        // A stored status missing from the built list (for example "1" after video was disallowed)
        // is replaced: "1" when it is offered, otherwise "2".
        if (audioStatusPreference.findIndexOfValue(audioVideoState) == -1) {
            String defaultState = audioStatusPreference.findIndexOfValue("1") != -1 ? "1" : "2";
            audioStatusPreference.setValue(defaultState);
        }
    }

    public final void populateDefaultAudioChatOptions() {
        List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        String alwaysAskString = context.getResources().getString(R.string.MSG_ALWAYS_ASK);
        values.add("0");
        labels.add(alwaysAskString);

        // Any AV status other than "0" counts as AV being allowed.
        boolean isAVBlockEnabled = !settings.getAvEnableStatus().equalsIgnoreCase("0");

        // A session that is missing or not connected offers only "always ask".
        if (session != null && session.isConnected()) {
            // The app call choice "1" needs AV allowed and either a registered AV service or SUT
            // enabled on the call manager. The phone choice "2" needs telephony hardware.
            if (isAVBlockEnabled && (AvCallUtils.isAvServiceRegistered() || session.getAvCallManager().isSutEnabled())) {
                String appCallString = context.getResources().getString(R.string.LABEL_APP_AUDIO_CALL);
                values.add("1");
                labels.add(appCallString);
            }

            if (CallUtils.hasTelephony(context)) {
                String phoneString = context.getResources().getString(R.string.DEVICE_PHONE);
                values.add("2");
                labels.add(phoneString);
            }
        }

        int numberOfPrompt = values.size();

        // A lone "always ask" is no real choice, so the preference is removed.
        if (numberOfPrompt == 1) {
            voiceOptionsScreen.removePreference(defaultAudioChatPreference);
            return;
        }

        // For example, "0" and "2" become just "2", and the phone becomes the only option.
        if (numberOfPrompt == 2) {  // if only have 2 options, ignore the "ask" as it is an invalid case
            values.remove(0);
            labels.remove(0);
        }

        defaultAudioChatPreference.setEntryValues(values.toArray(new String[0]));
        defaultAudioChatPreference.setEntries(labels.toArray(new String[0]));

        // The preference is re-added if a removal left it out, and the check prevents adding it
        // twice.
        if (voiceOptionsScreen.findPreference("defaultaudiochat") == null) {
            voiceOptionsScreen.addPreference(defaultAudioChatPreference);
        }

        String defaultAudioState = settings.getDefaultAudioChat();
        // A stored value that is no longer offered is replaced: with three choices the second
        // ("1") is picked, otherwise the only one left.
        if (defaultAudioChatPreference.findIndexOfValue(defaultAudioState) == -1) {
            defaultAudioChatPreference.setValue((values.size() > 1) ? values.get(1) : values.get(0));
        }

        defaultAudioChatPreference.setSummary(defaultAudioChatPreference.getEntry());
    }

    /**
     * Shows the call-method preferences that match the stored AV status and switches the AV call
     * manager to match.
     */
    public final void updateCallMethods() {
        String audioVideoState = settings.getAvEnableStatus();
        // The optional preferences are removed and force-SUT-lite is reset first, so each branch
        // below adds back only what it needs.
        audioVisualScreen.removePreference(emergencyTextCategory);
        audioVisualScreen.removePreference(wifiOnlyVideoPreference);
        audioVisualScreen.removePreference(forceSutLitePreference);
        settings.setForceSUTlite(false);

        AvCallManager avCallManager = null;
        if (session != null)
            avCallManager = session.getAvCallManager();

        if (avCallManager != null) {
            // "1" with SIP available shows the full set, "2" or an enabled SUT shows the
            // audio-only set, and anything else turns AV off. All of it is skipped when there is
            // no session or no AV call manager.
            if (audioVideoState.equals("1") && AvCallUtils.isSipCallAvailable()) {
                audioVisualScreen.addPreference(wifiOnlyVideoPreference);
                audioVisualScreen.addPreference(emergencyTextCategory);
                audioVisualScreen.addPreference(callMethodPreference);
                if (avCallManager.isLoggedIn() && AvCallUtils.isNetworkAvailableForAv(context)) {
                    avCallManager.switchToAudioVideo();
                }
                setupAvEnvironment();
            } else if (audioVideoState.equals("2") || settings.isSutEnabled()) {
                audioVisualScreen.addPreference(emergencyTextCategory);
                audioVisualScreen.addPreference(callMethodPreference);
                // In audio-only mode, the switch and the environment setup both need a login and a
                // usable network; otherwise the status list itself is removed.
                if (avCallManager.isLoggedIn() && AvCallUtils.canUseAvOnNetwork(context)) {
                    avCallManager.switchToAudioOnly();
                    setupAvEnvironment();
                } else {
                    audioVisualScreen.removePreference(audioStatusPreference);
                }
            } else {
                // AV is turned off, and the call-method option goes away with it.
                avCallManager.disableAudioVideo();
                audioVisualScreen.removePreference(forceSutLitePreference);
                audioVisualScreen.removePreference(callMethodPreference);
            }
        }
    }

    /**
     * Sets up AV (AvCallManager.placeCall) for the user's own mail address. This needs a session, an AV call manager and
     * a known self, and quietly does nothing otherwise.
     */
    public final void setupAvEnvironment() {
        if (session == null)
            return;
        AvCallManager avCallManager = session.getAvCallManager();
        if (avCallManager == null)
            return;
        Person self = session.getState();
        if (self != null)
            avCallManager.placeCall(self.getMailAddress());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, final String key) {
        AppLogger.fine("changed = %s", key);
        // The settings' own listener may be called after this one: they take the new value first.
        settings.onSharedPreferenceChanged(sp, key);
        Runnable prefChangeRunnable = new Runnable() {
            @Override
            public void run() {
                if (key.equals("shareLocation")) {
                    // Location is not sent right away. A task is stored in
                    // STPreferences.pendingRefresh that updates the location and then sends the
                    // status if logged in.
                    STPreferences.pendingRefresh = new Runnable() {
                        @Override
                        public void run() {
                            AppLogger.fine("Running thread to set status with refresh location info");
                            settings.updateLocation(context);
                            if (session != null) {
                                session.getChatManager().sendStatusIfLoggedIn();
                            }
                        }
                    };
                } else if ("enableChatSpeech".equals(key) || "enableSpeechNotification".equals(key)) {
                    // The new value is read from the SharedPreferences passed in, not from a
                    // preference field, so it works on either screen.
                    boolean enableSpeech = sp.getBoolean(key, false);
                    AppLogger.fine("%s = %b", key, enableSpeech);

                    if (enableSpeech) {
                        if (!STNotificationManager.getInstance().isTtsReady()) {
                            PackageManager packageManager = context.getPackageManager();
                            Intent checkIntent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                            // Checking that an activity resolves first avoids launching an intent
                            // nothing can handle. The result comes back with request code 1 and is
                            // meant for onTtsCheckResult.
                            if (packageManager.resolveActivity(checkIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                                AppLogger.fine("Device does not recognize ACTION_CHECK_TTS_DATA intent.");
                            } else if (fragment != null) {
                                fragment.startActivityForResult(checkIntent, 1);
                            }
                        } else {
                            // With text-to-speech already ready, turning speech on also turns on
                            // the stop dialog at once.
                            settings.setEnableSpeechStopDialog(true);
                        }
                    } else if ("enableSpeechNotification".equals(key)) {
                        settings.setEnableSpeechStopDialog(false);
                    }
                }

                else if ("defaultaudiochat".equals(key)) {
                    AppLogger.fine("KPreferenceTelephonyChoice who %s", settings.getDefaultAudioChat());
                    if (defaultAudioChatPreference != null) {
                        defaultAudioChatPreference.setSummary(defaultAudioChatPreference.getEntry());
                    }
                } else if ("avenablestatus".equals(key)) {
                    // only the voice and video screen has the call method views
                    if (audioVisualScreen != null) {
                        updateCallMethods();
                    }
                } else if ("backgroundRemainDuration".equals(key)) {
                    // The stored index is found by matching the selected value against the
                    // duration labels. It stays 0 when nothing matches or the preference is not on
                    // this screen.
                    String[] durations = context.getResources().getStringArray(R.array.LABEL_REMAIN_DURATION);
                    int index = 0;
                    if (durations != null) {
                        if (backgroundRemainPreference != null) {
                            for (int i = 0; i < durations.length; i++) {
                                if (backgroundRemainPreference.getValue().equals(durations[i])) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                    }

                    settings.setBackgroundRemainDurationIndex(index);

                    if (backgroundRemainPreference != null) {
                        backgroundRemainPreference.setSummary(backgroundRemainPreference.getValue());
                    }
                } else if (key.equals("prefDevice")) {
                    // The summary is updated from the selected entry, and the new device is pinned
                    // at once.
                    ListPreference prefDevice = (ListPreference) voiceOptionsScreen.findPreference("prefDevice");
                    prefDevice.setSummary(prefDevice.getEntry());
                    if (session != null) {
                        sendDeviceValue(session.getChatManager(), prefDevice);
                    }
                } else if (key.equals("overrideSUTRules")) {
                    // Checking the override pins the currently selected device; unchecking it
                    // clears the pin.
                    CheckBoxPreference overrideSUTRuleCheck = (CheckBoxPreference) voiceOptionsScreen.findPreference("overrideSUTRules");
                    if (session != null) {
                        if (overrideSUTRuleCheck.isChecked()) {
                            ListPreference prefDevice = (ListPreference) voiceOptionsScreen.findPreference("prefDevice");
                            sendDeviceValue(session.getChatManager(), prefDevice);
                        } else {
                            session.getChatManager().clearPinDevice();
                        }
                    }
                } else if (key.equals("ringBackMobile")) {
                    // Unchecking ring-back to mobile re-enables the number and shows the number
                    // already entered as the summary.
                    boolean enableRingBackMobile = ringBackMobilePreference.isChecked();
                    ringbackNumberPreference.setEnabled(!enableRingBackMobile);

                    if (!enableRingBackMobile && ringbackNumberPreference.getText() != null) {
                        if (ringbackNumberPreference != null) {
                            ringbackNumberPreference.setSummary(ringbackNumberPreference.getText());
                        }
                    }
                } else if (key.equals("ringbackNumber")) {
                    if (ringbackNumberPreference != null) {
                        ringbackNumberPreference.setSummary(ringbackNumberPreference.getText());
                    }
                } else if (key.equals("enableLogging")) {
                    // The second argument tells applyLogging whether the logging-enabled key is
                    // present in these preferences at all.
                    applyLogging(sp.getBoolean(key, false),
                            sp.contains("com.pelrara.android.common.LoggingEnabled"));

                } else if (key.equals("deleteTranscripts")) {
                    if (deleteTranscriptsPreference != null) {
                        String[] deletes = context.getResources().getStringArray(R.array.LABEL_DELETE_HISTORY);
                        // The stored day count is turned into a label index by toHistoryIndex, for
                        // example 45 days gives index 2.
                        deleteTranscriptsPreference.setSummary(deletes[toHistoryIndex(settings.getDeleteTranscriptsDays())]);
                    }
                } else if (key.equals("wifiOnlyVideoChats")) {
                    if (wifiOnlyVideoPreference != null) {
                        SametimePreferences settings = SametimePreferences.getInstance();
                        // The Wi-Fi-only flag is saved with the communities, and then the AV
                        // network check is run again under the new rule.
                        settings.setWifiOnlyVideoChats(wifiOnlyVideoPreference.isChecked());
                        settings.saveCommunities();
                        AvCallUtils.isAvNetworkAllowed(context);
                    }
                } else if (key.equals("textDirection")) {
                    if (textDirectionPreference != null) {
                        String[] textDirections = context.getResources().getStringArray(R.array.TEXT_DIRECTION);
                        textDirectionPreference.setSummary(textDirections[settings.getTextDirection()]);
                        // The bidi helper gets the same direction index as the summary, so the
                        // display and the summary agree.
                        SametimeApplication.getBidiTextHelper().setDirection(settings.getTextDirection());
                    }
                } else if (key.equals("bidiSupport")) {
                    SametimePreferences settings = SametimePreferences.getInstance();
                    SametimeApplication.getBidiTextHelper().setEnabled(settings.isBidiSupport());
                } else if (key.equals("enableSound") || key.equals("enableVibrationNotification")
                        || key.equals("enableLightNotification")) {
                    // Any of the three notification keys refreshes all three checkboxes from the
                    // chat channel.
                    updateNotificationSettings();
                }
            }
        };

        // Without an attached activity the per-key work is skipped, although the settings object
        // has already seen the change. runOnUiThread runs the work at once when called on the UI
        // thread, and otherwise posts it.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(prefChangeRunnable);
        }
    }

    /**
     * Handles the result of the text-to-speech data check.
     */
    public boolean onTtsCheckResult(int resultCode) {
        // Returns true only when the voice-data check passes. Then speech is initialized, and the
        // stop dialog is turned on if the notification speech box is checked.
        CheckBoxPreference enableSpeechNotificationPreference = (CheckBoxPreference) fragment.findPreference("enableSpeechNotification");
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            AppLogger.fine("initialize TextToSpeech");
            STNotificationManager.getInstance().initSpeech();
            if (enableSpeechNotificationPreference != null && enableSpeechNotificationPreference.isChecked()) {
                settings.setEnableSpeechStopDialog(true);
            }
            return true;
        } else {
            AppLogger.fine("TextToSpeech is not ready, resultCode = " + resultCode);
            // failed
            if (enableChatSpeechPreference != null) {
                enableChatSpeechPreference.setChecked(false);
            }
            if (enableSpeechNotificationPreference != null) {
                enableSpeechNotificationPreference.setChecked(false);
            }
            return false;
        }
    }

    /**
     * Pins the device whose value is selected in the list, using the proxy's chat service. Nothing
     * happens when no value is selected.
     */
    public final void sendDeviceValue(CommunityProxy proxy, ListPreference prefDevice) {
        String devId = prefDevice.getValue();

        if (devId != null) {
            proxy.chatService.setDevicePinned(devId, true);
        }
    }

    public final void applyLogging(boolean enabled, boolean contains) {
        // The stored flag is rewritten only when the key exists and the wanted value differs from
        // it. The default !enabled makes an unreadable stored value count as different.
        if (contains && enabled != settings.getBooleanPreference("com.pelrara.android.common.LoggingEnabled", !enabled)) {

            // disable is done first to correctly log when it is disabled
            if (!enabled) {
                AppLogger.info("Connections Chat Debug Logging disabled");
                AppLogger.fine("-------------------------------\n\n\n");
            }

            settings.setBooleanValue("com.pelrara.android.common.LoggingEnabled", enabled);

            if (enabled) {
                AppLogger.info("Connections Chat Debug Logging enabled");
            }
        }
        // The AV log level is set on every call, even when the stored flag did not change: "D"
        // when enabled, "E" otherwise.
        AvCallManager.setAvLogLevel(enabled ? "D" : "E");
    }

    @Override
    public void onLoginResult(int code, String localizedMessage, String redirectURL, int version, String sessionType) {
        AvCallUtils.isAvNetworkAllowed(context);
    }

    @Override
    public void onLogout(int reason) {
    }

    @Override
    public void onResult(int code, String localizedMessage) {
    }

    @Override
    public void onStateChanged(int state) {
    }

    /**
     * Turns a day count into an index of the delete-history labels. For example, 3 days gives 0, 7
     * to 29 give 1, 30 to 89 give 2, 90 to 364 give 3, 365 or more give 4, and any negative count
     * gives 5.
     */
    public final int toHistoryIndex(int days) {
        int historyIndex = 0;
        if (days < 0) {
            historyIndex = 5;
        } else if (days >= 365) {
            historyIndex = 4;
        } else if (days >= 90) {
            historyIndex = 3;
        } else if (days >= 30) {
            historyIndex = 2;
        } else if (days >= 7) {
            historyIndex = 1;
        }
        return historyIndex;
    }

    public final void populateDeleteHistoryOptions() {
        // The values line up with the label indexes from toHistoryIndex, and -1 sits at index 5.
        // The labels array must therefore have at least six entries.
        int[] allowedValues = new int[]{1, 7, 30, 90, 365, -1};
        int numOfValues = allowedValues.length;
        String[] values = new String[numOfValues];
        for (int i = 0; i < numOfValues; i++) {
            values[i] = String.valueOf(allowedValues[i]);
        }

        String[] labels = context.getResources().getStringArray(R.array.LABEL_DELETE_HISTORY);
        int historyIndex = toHistoryIndex(settings.getDeleteTranscriptsDays());
        // The auto-delete limit caps the choices. For example, a limit of 30 days gives index 2,
        // so allowedIndex is 3 and only "1", "7" and "30" remain. A negative limit gives 6, and
        // the list is kept whole.
        int allowedIndex = toHistoryIndex(settings.getAutoDeleteChatDays()) + 1;

        if (allowedIndex > 0 && allowedIndex < numOfValues) {
            String[] leftValues = new String[allowedIndex];
            System.arraycopy(values, 0, leftValues, 0, allowedIndex);
            values = leftValues;

            String[] leftLabels = new String[allowedIndex];
            System.arraycopy(labels, 0, leftLabels, 0, allowedIndex);
            labels = leftLabels;

            // A stored choice beyond the cap is clamped to the last allowed one. For example, 90
            // days with a cap of 3 selects index 2.
            if (historyIndex >= allowedIndex) {
                historyIndex = allowedIndex - 1;
            }
        }

        deleteTranscriptsPreference.setEntryValues(values);
        deleteTranscriptsPreference.setEntries(labels);
        deleteTranscriptsPreference.setValueIndex(historyIndex);
        deleteTranscriptsPreference.setSummary(labels[historyIndex]);
    }
}
