/*
 * Posts the app's status-bar notifications and optionally reads them aloud through TextToSpeech,
 * from one shared instance set by createInstance. A fixed table of six notification ids holds a
 * per-id count, and id 0 is the ongoing status notification, whose single builder is edited and
 * reposted on each connection or status change. showNotification fills sound, vibration, lights
 * and speech from preferences and passes to buildAndShowNotification, which formats and truncates
 * the text, bumps the count, applies configureBuilder, posts, and may start speech. Dismissals
 * come back as a broadcast this object registers for itself, which resets that id's count and
 * stops speech. Engine fields are guarded by lock, and trySpeak first awaits the ttsReady latch
 * that initSpeech replaces and onInit counts down.
 */
package com.ibm.android.sametime;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.ibm.android.sametime.ui.SpeechNotice;

import app.device.AvCallUtils;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import app.common.AppUtils;
import app.log.AppLogger;
import text.bidi.BidiTextHelper;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class STNotificationManager extends BroadcastReceiver {
    /**
     * Replaced on each createInstance call; stays null until then, so getInstance and
     * clearChatNotification need createInstance or init to have run first.
     */
    public static volatile STNotificationManager instance;

    // Notification channels IDs
    public static String channelAv = "com.ibm.android.sametime.AV";
    public static String channelChat = "com.ibm.android.sametime.chat";
    public static String channelAnnouncement = "com.ibm.android.sametime.announcement";
    public static String channelInvitations = "com.ibm.android.sametime.invitations";
    public static String channelForegroundService = "com.ibm.android.sametime.foregroundservice";
    public static String channelStatus = "com.ibm.android.sametime.status";

    /**
     * Static, so channels are set up once per process even when several instances are created.
     */
    public static boolean channelsCreated = false;

    /**
     * Action of the default delete intent, and the only action the receiver registered in the
     * constructor reacts to.
     */
    private static final String ACTION_DELETED = "com.ibm.android.sametime.NOTIFICATION_DELETED";
    public static final String KEY_NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String KEY_PERSON_ID = "com.ibm.android.sametime.PERSON_ID";
    /**
     * Length in characters beyond which truncateText cuts notification text.
     */
    private static final int NOTIFICATIONS_TEXTLEN_CUTOFF = 140;

    public final Context context;
    public final NotificationManager notificationManager;
    /**
     * True while the ongoing notification shows the connected state; setConnected only acts when
     * the requested state differs from it.
     */
    public boolean ongoingActive;

    public final SametimePreferences settings;

    /**
     * One counter per notification id 0 to 5, used as the notification's number and reset to zero
     * on cancel; any id outside that range fails on this array.
     */
    public final int[] notificationCounts;

    /**
     * Shared tap target; buildPendingIntent writes the notification id extra into it on each use.
     */
    public final Intent defaultIntent;

    /**
     * Reused for every ongoing update, so fields set by one call, such as the icon, stay until
     * another call changes them.
     */
    public final Notification.Builder ongoingBuilder;

    public final Object lock;
    public TextToSpeech tts;
    /**
     * Filled only when the engine reports a successful init; trySpeak refuses to speak while it is
     * null.
     */
    public HashMap ttsParams;
    public CountDownLatch ttsReady;

    /**
     * Uses the application context so that no reference to a possibly destroyed activity is kept.
     *
     * @param context  any context of the application
     * @param preferences  the settings to use, or null for the default instance
     */
    @SuppressLint("InlinedApi")
    public STNotificationManager(Context context, SametimePreferences preferences) {
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null preferences argument falls back to the shared default settings.
        settings = preferences == null ? SametimePreferences.getInstance() : preferences;
        lock = new Object();
        // Counted down in onInit and replaced each time an engine is created, so trySpeak waits
        // for the current engine's initialization.
        ttsReady = new CountDownLatch(1);

        // Channels exist only from Android 8 on; earlier versions skip this.
        if (AppUtils.isOreoOrLater() && !channelsCreated) {
            channelsCreated = true;  // define all channels only once
            createChannels();
        }

        // Explicit intent to the launcher activity by class name, used whenever a caller gives no
        // tap intent.
        defaultIntent = new Intent(Intent.ACTION_VIEW)
                .setClassName(this.context, SametimeLauncherActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .putExtra("notification", " ");
        // Six slots, matching the loop bound in clearAllNotifications and the range check in
        // handleDeletedIntent.
        notificationCounts = new int[6];
        ongoingBuilder = new Notification.Builder(this.context)
                .setOngoing(true)
                .setContentTitle(getStringRes(R.string.app_name))
                .setContentText(getStringRes(R.string.MSG_APP_LOGGED_IN));
        if (AppUtils.isOreoOrLater()) {
            ongoingBuilder.setChannelId(channelStatus);
        }

        // Ongoing notification uses id 0, no delete intent or actions, category "status" and
        // default priority.
        configureBuilder(ongoingBuilder, 0, null, null, null, null, "status",
                Notification.PRIORITY_DEFAULT, Notification.VISIBILITY_PUBLIC);

        // The app's own broadcast: since Android 13 a receiver says whether other apps may send it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(this, new IntentFilter(ACTION_DELETED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this, new IntentFilter(ACTION_DELETED));
        }
    }

    /**
     * Returns null until createInstance has run.
     */
    public static STNotificationManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        createInstance(context, null);
    }

    /**
     * Id 1 is the chat notification; this also stops any speech in progress.
     */
    public static void clearChatNotification() {
        instance.clearNotification(1);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_DELETED.equals(intent.getAction())) {
            handleDeletedIntent(intent);
        }
    }

    public int getNotificationId(Intent intent) {
        // Returns -1 for a null intent or a missing extra; handleDeletedIntent rejects that value.
        return intent != null ? intent.getIntExtra(KEY_NOTIFICATION_ID, -1) : -1;
    }

    public static void createInstance(Context context, SametimePreferences preferences) {
        instance = new STNotificationManager(context,
                preferences == null ? SametimePreferences.getInstance() : preferences);
    }

    /**
     * Cancels ids 0 to 5, the ongoing notification included, and zeroes each counter, then marks
     * the ongoing state off so the next setConnected(true) reposts it.
     */
    public void clearAllNotifications() {
        for (int i = 0; i < 6; i++) {
            cancelNotification(i);
        }
        stopSpeaking();
        ongoingActive = false;
        AppLogger.fine("ongoing notification is off");
    }

    public Notification updateOngoingNotification(Intent intent) {
        AppLogger.fine("updated ongoing notification with custom intent: %s", intent);
        // Reposting under id 0 replaces the shown notification, and setWhen refreshes its
        // timestamp.
        intent = intent == null ? defaultIntent : intent;
        ongoingBuilder
                .setContentIntent(buildPendingIntent(0, intent))
                .setWhen(System.currentTimeMillis());

        return postNotification(0, ongoingBuilder);
    }

    public final void speakAndNotify(String text) throws InterruptedException {
        // Speaks with the sender phrase; the stop dialog opens only when speech was queued and the
        // preference allows it, otherwise the call just logs.
        if (trySpeak(text, true) && settings.isEnableSpeechStopDialog()) {
            SpeechNotice.start(context);
        } else {
            AppLogger.fine("speech not initialized or disabled - mTts: %s", tts);
        }
    }

    public void release() {
        // Unregistering a receiver that is no longer registered throws, so the exception is
        // swallowed and release can run more than once.
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
        }
        clearAllNotifications();
        shutdownSpeech();
    }

    public final int getStatusIcon(int status) {

        // A call in progress overrides every status value.
        if (AvCallUtils.isInCall())
            return R.drawable.ic_stat_notify_call;

        switch (status) {

            case 1:
            case 6:
                return R.drawable.ic_stat_notify_available;

            case 2:
            case 4:
            case 7:
                return R.drawable.ic_stat_notify_away;

            case 3:
            case 8:
                return R.drawable.ic_stat_notify_dnd;

            case 5:
            case 10:
                return R.drawable.ic_stat_notify_meeting;

            // Any status code not listed gets the error icon.
            default:
                return R.drawable.ic_stat_notify_error;
        }
    }

    /**
     * Speaks the text as given, without the sender phrase; like trySpeak, it blocks on the
     * ttsReady latch first.
     */
    public boolean speakText(String text) throws InterruptedException {
        return trySpeak(text, false);
    }

    public boolean isSpeaking() {
        synchronized (lock) {
            if (tts != null) {
                try {
                    // Engine errors are logged and reported as not speaking.
                    return tts.isSpeaking();
                } catch (Exception e) {
                    AppLogger.error(e, "isSpeaking");
                }
            } else {
                AppLogger.fine("speech not initialized or disabled");
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public final boolean isSilentMode() {
        int x = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        // Vibrate mode counts as silent too, so it drops the sound default and skips speech.
        return x == AudioManager.RINGER_MODE_SILENT || x == AudioManager.RINGER_MODE_VIBRATE;
    }

    public void setConnected(boolean connected) {
        // visual indication in status bar
        if (connected && !ongoingActive) {
            ongoingActive = true;
            setOngoingStatus(getStatusIcon(settings.getStatus()), getStringRes(R.string.MSG_APP_CONNECTED));
            AppLogger.fine("ongoing notification is \"connected\"");
        } else if (!connected && ongoingActive) {
            ongoingActive = false;
            setOngoingStatus(R.drawable.ic_stat_notify_error, getStringRes(R.string.MSG_APP_DISCONNECTED));
            AppLogger.fine("ongoing notification is \"disconnected\"");
        }
    }

    public final void cancelNotification(int id) {
        notificationManager.cancel(id);
        // Id must be 0 to 5 or the array access throws.
        notificationCounts[id] = 0;
    }

    /**
     * Returns the string if short enough to display, or truncation of it otherwise.
     * Inline image tags are replaced with the image-received message first.
     */
    public String truncateText(String str) {
        str = replaceImageTags(str);
        // Null passes through; a 200-character string keeps its first 140 characters, formatted
        // into the truncation message.
        if (str != null && str.length() > NOTIFICATIONS_TEXTLEN_CUTOFF) {
            return context.getString(R.string.TRUNCATED_TEXT, str.substring(0, NOTIFICATIONS_TEXTLEN_CUTOFF));
        }

        return str;
    }

    /**
     * Swaps the body of each "<img " tag for the image-received message, keeping the opening "<"
     * and closing ">": "a<img src=x>b" becomes "a<" + message + ">b". The search resumes after the
     * tag start, and a tag with no closing ">" ends the scan, leaving the rest unchanged.
     */
    public final String replaceImageTags(String str) {
        if (str != null) {
            int i = 0;
            while ((i = str.indexOf("<img ", i)) != -1) {
                i += 1;

                int j = str.indexOf('>', i);
                if (j == -1) {
                    break;
                }
                String msg = getStringRes(R.string.MSG_IMAGE_RECEIVED);
                str = str.substring(0, i) + msg + str.substring(j);
            }
            return str;
        }
        return str;
    }


    /**
     * Registers five channels with names taken from string resources.
     */
    public void createChannels() {
        AppLogger.traceEntry();

        ensureChannel(getStringRes(R.string.control_AV), channelAv);
        ensureChannel(getStringRes(R.string.control_Chat), channelChat);
        ensureChannel(getStringRes(R.string.control_Announcement), channelAnnouncement);
        ensureChannel(getStringRes(R.string.control_Invitations), channelInvitations);
        ensureChannel(getStringRes(R.string.control_Status), channelStatus);

        AppLogger.traceExit();
    }

    public final boolean trySpeak(String text, boolean includeSender) throws InterruptedException {

        // Awaited before taking the lock, because onInit's failure path calls shutdownSpeech,
        // which needs the lock.
        ttsReady.await();

        if (!isSilentMode()) {
            synchronized (lock) {
                // Covers both a shut-down engine and one whose init has not succeeded.
                if (tts == null || ttsParams == null) {
                    AppLogger.fine("speech not initialized or disabled");
                }
                else {
                    text = buildSpeechText(text, includeSender);
                    AppLogger.fine("speaking notification");
                    // QUEUE_ADD appends after any utterance already playing; true only when the
                    // engine accepted the request.
                    return (tts.speak(text, TextToSpeech.QUEUE_ADD, ttsParams) == TextToSpeech.SUCCESS);
                }
            }
        }
        return false;
    }

    public Notification setOngoingStatus(int iconResId, String statusText) {
        // Content text follows ongoingActive, while the status text goes to the ticker; the tap
        // intent is reset to the default.
        ongoingBuilder.setContentText(getStringRes(ongoingActive ? R.string.MSG_APP_LOGGED_IN : R.string.MSG_APP_INTERRUPTED))
                .setSmallIcon(iconResId)
                .setTicker(statusText);
        return updateOngoingNotification(defaultIntent);
    }

    /**
     * Updates the icon, texts and tap intent of the ongoing notification.
     *
     * @param icon The status icon to display in the notification
     * @param title The content text of the notification
     * @param chatSummary The ticker text
     * @param intent The intent to launch when the notification is tapped, or null for the default one
     */
    public Notification updateCustomOngoing(int icon, String title, String chatSummary, Intent intent) {
        AppLogger.fine("updated customized ongoing notification with intent: %s", intent);

        // Null title or summary become empty strings before being set on the builder.
        chatSummary = chatSummary != null ? chatSummary : "";
        title = title != null ? title : "";
        ongoingBuilder.setContentText(title)
                .setSmallIcon(icon)
                .setTicker(chatSummary)
                .setContentIntent(buildPendingIntent(0, intent != null ? intent : defaultIntent))
                .setWhen(System.currentTimeMillis());

        return postNotification(0, ongoingBuilder);
    }

    @SuppressLint("InlinedApi")
    public void showSimpleNotification(int notificationId, String title, Intent intent, String chanID) {
        // No content, delete intent or actions, so showNotification supplies the default delete
        // broadcast.
        showNotification(notificationId, title, null, intent, null, null, Notification.VISIBILITY_PUBLIC, chanID);
    }

    /**
     * Creates and posts a notification
     *
     * @param content text combined with the title and shown as sub text, or null
     * @param deleteIntent or null - for when the notification is dismissed by the user
     * @param extraActions or null
     */
    public void showNotification(int notificationId, String title, String content,
                                 Intent intent, Intent deleteIntent, Notification.Action[] extraActions, int visibility,
                                 String channelID) {

        // Sound, vibration, lights and speech are read from preferences at the moment of posting.
        buildAndShowNotification(notificationId, title, content, intent,
                deleteIntent != null ? deleteIntent : new Intent(ACTION_DELETED),
                extraActions, getNotificationDefaults(), settings.isEnableLightNotification(),
                settings.isEnableSpeechNotification(), visibility, channelID);
    }

    @SuppressLint("InlinedApi")
    public Notification buildAndShowNotification(int notificationId, String title, String content, Intent intent,
                                          Intent deleteIntent, Notification.Action[] extraActions, int defaults,
                                          boolean flashLights, boolean speak, int visibility, String channelID) {

        // With content present and the content preference on, title and content are
        // direction-formatted and merged into one line.
        if (content != null && settings.isNotificationMsgContent()) {
            BidiTextHelper bidi = SametimeApplication.getBidiTextHelper();
            title = context.getString(R.string.MSG_CHAT_NOTIFICATION,
                    bidi.formatCurrent(title),
                    bidi.formatCurrent(content));
        }
        // The truncated text serves as ticker and speech text; the content text keeps the full
        // title.
        String message = truncateText(title);

        AppLogger.fine("displayNotification: id = %d, defaults = %d, flashLights = %b, speak = %b", notificationId, defaults, flashLights, speak);

        // Incremented before building, so the third post on one id shows number 3.
        int chatCount = ++notificationCounts[notificationId];
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(getNotificationIcon(notificationId))
                .setTicker(message)
                .setContentIntent(buildPendingIntent(notificationId, intent))
                .setNumber(chatCount)
                .setAutoCancel(true)
                .setContentTitle(getStringRes(R.string.app_name))
                .setContentText(title)
                .setDefaults(defaults);

        if (AppUtils.isOreoOrLater()) {
            builder.setChannelId(channelID);
        }

        if (flashLights) {
            // Blue light, one second on and one second off.
            builder.setLights(Color.BLUE, 1000, 1000);
        }

        configureBuilder(builder, notificationId, intent, deleteIntent,
                extraActions, content, "msg", Notification.PRIORITY_HIGH,
                visibility);

        Notification notification = postNotification(notificationId, builder);

        // The engine is created on first need; speakAndNotify then waits on the new latch for its
        // init before speaking.
        if (speak) {
            if (tts == null) {
                initSpeech();
            }

            try {
                speakAndNotify(message);
            } catch (InterruptedException e) {
                AppLogger.warning("Interrupted waiting for init");
            }
        }

        return notification;
    }

    @SuppressLint("NewApi")
    public final void configureBuilder(Notification.Builder builder, int notificationId, Intent intent,
                                  Intent deleteIntent, Notification.Action[] extraActions,
                                  String subText, String category, int priority, int visibility) {
        // Everything here applies only from Android 5 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (extraActions != null) {
                for (Notification.Action action : extraActions) {
                    builder.addAction(action);
                }
            }
            // The delete broadcast uses the notification id as request code with
            // FLAG_UPDATE_CURRENT, so each id keeps its own PendingIntent whose extras are
            // refreshed on each post; the id extra is written into the caller's intent.
            builder.setCategory(category)
                    .setDeleteIntent(deleteIntent == null ? null : PendingIntent.getBroadcast(context, notificationId,
                            deleteIntent.putExtra(KEY_NOTIFICATION_ID, notificationId),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setGroup("IBM_CHAT")
                    .setPriority(priority)
                    .setVisibility(visibility);

            setLargeIconFromPerson(builder, intent);

            // Sub text appears only when message content display is enabled.
            if (subText != null && settings.isNotificationMsgContent()) {
                builder.setSubText(subText);
            }
        }
    }

    /**
     * Needs both a current session and a person id extra on the tap intent; the photo comes from
     * the contact the session's conversations return for that id.
     */
    public final void setLargeIconFromPerson(Notification.Builder builder, Intent intent) {
        SametimeSession session = SametimeSession.getCurrent();
        if (intent != null && session != null) {
            String personId = intent.getStringExtra(KEY_PERSON_ID);
            if (personId != null) {
                builder.setLargeIcon(session.getConversations().getOrCreateContact(personId, personId, true).getPhoto());
            }
        }
    }

    public void handleDeletedIntent(Intent intent) {
        int notificationId = getNotificationId(intent);
        // Only ids 1 to 5 are handled, so -1 from a missing extra and the ongoing id 0 are
        // ignored.
        if (notificationId > 0 && notificationId < notificationCounts.length) {
            clearNotification(notificationId);
        }
    }

    public void clearNotification(int notificationId) {
        AppLogger.fine("clearNotification id=%d", notificationId);
        cancelNotification(notificationId);
        // Dismissing a notification also silences any reading of it.
        stopSpeaking();
    }

    public final Notification postNotification(int notificationId, Notification.Builder builder) {
        // Posting under an id already shown replaces that notification.
        Notification notification = builder.getNotification();
        notificationManager.notify(notificationId, notification);
        return notification;
    }

    public final PendingIntent buildPendingIntent(int notificationId, Intent intent) {
        // With no tap intent the notification gets no content intent.
        if (intent == null) {
            return null;
        }

        // Writes the id into the caller's intent; request code equals the id so different ids do
        // not overwrite each other's PendingIntent.
        intent.putExtra(KEY_NOTIFICATION_ID, notificationId);
        return PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void setUtteranceListener(UtteranceProgressListener listener) {
        synchronized (lock) {
            // Does nothing while no engine exists; after initSpeech creates a new engine the
            // listener must be set again.
            if (tts != null) {
                tts.setOnUtteranceProgressListener(listener);
            }
        }
    }

    public String buildSpeechText(String text, boolean includeSender) {
        text = stripSpeechPrefix(text);
        return includeSender ? context.getString(R.string.MSG_CHAT_TEXT_TO_SPEECH_NOTIFICATION, text) : text;
    }

    /**
     * Reduces the part before the first ':' by dropping words containing '@' or '-', cutting each
     * remaining word at '/', and joining the rest without spaces. Text with no ':' is returned as
     * is. Example: "Room 5/West: hi" gives words "Room" and "5/West", yielding "Room" and "5", so
     * the result is "Room5: hi".
     */
    public final String stripSpeechPrefix(String text) {
        int i = text.indexOf(':');
        if (i == -1) {
            return text;
        }

        StringBuilder sb = new StringBuilder(text.length());
        // The appended space makes every word, the last included, end at a space found by the
        // search below.
        String prefix = text.substring(0, i) + " ";
        int n = 0;
        int s = -1;
        while (s + 1 < prefix.length()) {
            // Position of the next space relative to the whole prefix, found by searching from
            // just after the previous one.
            n = prefix.substring(s+1).indexOf(' ') + s+1;
            if (n == -1) {
                break;
            }
            String word;
            try {
                word = prefix.substring(s+1, n);
            } catch (Exception e) {
                break;
            }
            s = n;
            if (word.indexOf('@') != -1 || word.indexOf('-') != -1) {
                continue;
            }
            int k = word.indexOf('/'); // keep only the part before '/'
            if (k != -1) {
                word = word.substring(0, k);
            }
            sb.append(word);
        }

        sb.append(text.substring(i));
        return sb.toString();
    }

    /**
     * Creates the channel only when missing, so an existing channel keeps its settings; vibration
     * and lights follow preferences only at creation time.
     */
    public void ensureChannel(String name, String channelID) {

        AppLogger.traceEntry();

        if (AppUtils.isOreoOrLater()) {
            NotificationChannel channel = notificationManager.getNotificationChannel(channelID);

            if (channel == null) {
                AppLogger.fine("Channel %s does not exist yet, so creating it", name);

                // The status channel is low importance and shows no badge; every other channel
                // gets maximum importance.
                int importance = channelID.equalsIgnoreCase(channelStatus) ?
                        NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MAX;

                channel = new NotificationChannel(channelID, name, importance);
                channel.enableVibration(settings.isEnableVibrationNotification());
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableLights(settings.isEnableLightNotification());

                if (channelID.equalsIgnoreCase(channelStatus)) {
                    channel.setShowBadge(false);
                }

                notificationManager.createNotificationChannel(channel);
            }
        }

        AppLogger.traceExit();
    }

    /**
     * Id 3 uses the system warning icon; ids 1, 2, 4 and 5 share the new-chat icon, and any other
     * id gets the chat icon.
     */
    public final int getNotificationIcon(int notificationId) {
        switch (notificationId) {
            case 1:
            case 2:
                return R.drawable.ic_stat_notify_newchat;

            case 3:
                return android.R.drawable.stat_sys_warning;

            case 4:
            case 5:
                return R.drawable.ic_stat_notify_newchat;

            default:
                return R.drawable.chat;
        }
    }

    public final int getNotificationDefaults() {
        int flag = 0;
        // Sound needs a normal ringer and the sound preference; vibration depends only on its
        // preference, so in vibrate mode with both enabled only DEFAULT_VIBRATE is set.
        if (!isSilentMode() && settings.isEnableSound()) {
            flag |= Notification.DEFAULT_SOUND;
        }
        if (settings.isEnableVibrationNotification()) {
            flag |= Notification.DEFAULT_VIBRATE;
        }

        return flag;
    }

    /**
     * True as soon as an engine object exists, even before its init has reported.
     */
    public boolean isTtsReady() {
        synchronized (lock) {
            return tts != null;
        }
    }

    public void refreshOngoingStatus() {
        // Only refreshes while the ongoing notification shows connected; the ticker is cleared.
        if (ongoingActive) {
            int status = settings.getStatus();
            SametimeSession session = SametimeSession.getCurrent();
            if (session != null) {
                int state = session.getSessionState();
                // in these states the alternative status is shown
                if (state == 2 || state == 3) {
                    status = settings.getEffectiveStatus();
                }
            }
            setOngoingStatus(getStatusIcon(status), "");
            AppLogger.fine("ongoing notification is \"%d\"", status);
        }
    }

    /**
     * The fresh latch is published before the engine is built, so trySpeak waits for this engine's
     * init rather than an earlier one.
     */
    public void initSpeech() {
        AppLogger.fine("Initializing TextToSpeech");
        final CountDownLatch latch = new CountDownLatch(1);
        ttsReady = latch;
        TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                AppLogger.fine("OnInitListener.onInit status = %d", status);
                // On failure the engine is shut down and nulled, yet the latch still counts down
                // so waiters wake and find no engine.
                if (status != TextToSpeech.SUCCESS)
                    shutdownSpeech();
                else {
                    ttsParams = new HashMap();
                    // A fixed utterance id, so a progress listener can recognise these utterances.
                    ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SpeechNotice.id_tts_context");
                }
                latch.countDown();
            }
        };
        synchronized (lock) {
            tts = new TextToSpeech(context, listener);
        }
    }

    /**
     * Shutdown and listener removal each sit in their own try so one failure does not skip the
     * other; the engine reference is dropped, and the next spoken notification creates a new one.
     */
    public void shutdownSpeech() {
        synchronized (lock) {
            if (tts != null) {
                AppLogger.fine("Shutting down speech engine");
                try {
                    tts.shutdown();
                } catch (Exception e) {
                    AppLogger.error(e, "Shutting down speech engine");
                }

                try {
                    tts.setOnUtteranceProgressListener(null);
                } catch (Exception e) {
                    AppLogger.error(e, "Removing UtteranceProgressListener");
                }

                tts = null;
            }
        }
    }

    public void stopSpeaking() {
        synchronized (lock) {
            if (tts != null) {
                AppLogger.fine("stop speaking");
                try {
                    // Stops the current utterance and drops queued ones, but keeps the engine for
                    // later use.
                    tts.stop();
                } catch (Exception e) {
                    AppLogger.error(e, "stopSpeaking");
                }
            }
        }
    }

    /**
     * Resolved against the application context held since construction.
     */
    public final String getStringRes(int resourceID) {
        return context.getString(resourceID);
    }

}
