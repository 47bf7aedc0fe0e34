/*
 * Plays a looping ringtone and sets up call audio: focus, speakerphone and Bluetooth SCO routing.
 * requestFocus takes voice-call focus and turns the speaker on unless a Bluetooth headset is
 * connected. onAudioFocusChange tells FocusLossListeners about a permanent loss, and on a
 * transient loss it mutes music and stops the ringtone. release undoes the mute, focus and mode.
 * startRingtone rebuilds the MediaPlayer on every call, and pauseRingtone releases it.
 */
package app.chat;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.ibm.android.sametime.util.AudioHeadset;

import app.av.callback.STAvApi;

import com.ibm.android.sametime.SametimeApplication;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class RingtonePlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnErrorListener {

    public final Context context;

    public final AudioManager audioManager;

    public final List<FocusLossListener> listeners;

    public MediaPlayer mediaPlayer;

    /**
     * Only created on non-tablet devices, so on tablets isHeadsetConnected is false and SCO is
     * never toggled.
     */
    public AudioHeadset headset;

    public RingtonePlayer(Context context, STAvApi api) {
        super();
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listeners = new ArrayList<FocusLossListener>();

        // Runs before headset is assigned, so this first player never picks the music stream;
        // startRingtone prepares again once the headset is known.
        prepareRingtone();

        if (!SametimeApplication.isTablet()) {
            headset = new AudioHeadset(context);
        }
    }

    /**
     * Any previous player is stopped and released first. The stream is music when a Bluetooth
     * headset is connected, notification on tablets, and ring otherwise. Failures in loading or
     * preparing are only logged, and the player still gets the error listener and looping.
     */
    public final void prepareRingtone() {
        if (mediaPlayer != null) {
            pauseRingtone();
        }
        mediaPlayer = new MediaPlayer();

        try {
            int volumType = AudioManager.STREAM_RING;
            mediaPlayer.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/2131492864"));

            if (isHeadsetConnected()) {
                volumType = AudioManager.STREAM_MUSIC;
            } else if (SametimeApplication.isTablet()) {
                volumType = AudioManager.STREAM_NOTIFICATION;
            }

            mediaPlayer.setAudioStreamType(volumType);
            mediaPlayer.prepare();
        } catch (Exception e) {
            AppLogger.fine(e, "initRingTone failed");
        }

        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setLooping(true);
    }

    public void setSpeakerOn(boolean speakerOn) {
        AppLogger.fine("setSpeakerphoneOn %s", speakerOn ? "on" : "off");
        // Speaker on uses normal mode. Speaker off switches to in-communication mode and, with a
        // Bluetooth headset connected, routes audio to it over SCO.
        audioManager.setMode(speakerOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(speakerOn);
        if (null != headset && headset.isBluetoothHeadsetConnected()) {
            headset.setBluetoothSco(!speakerOn);
        }
    }

    public boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public void pauseRingtone() {
        AppLogger.fine("pauseRingTone");
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Clearing the field makes a second call do nothing and lets prepareRingtone create a
            // fresh player.
            mediaPlayer = null;
        }
    }

    public void release() {
        AppLogger.fine("release audio AudioManager");
        // Reverses what requestFocus and a transient focus loss set up, ending in normal audio
        // mode.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        audioManager.abandonAudioFocus(this);
        if (null != headset) {
            headset.uninitCallAudioMode();
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void startRingtone() {
        prepareRingtone();
        AppLogger.fine("startRingTone");
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        AppLogger.fine("audio focus change: %d", focusChange);

        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_LOSS: {
                AppLogger.fine("lost audio focus");

                synchronized (listeners) {
                    for (FocusLossListener listener : listeners) {
                        listener.onFocusLost();
                    }
                }
                break;
            }
            // Regaining focus only unmutes the music stream; the ringtone is not restarted here.
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE: {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                AppLogger.fine("audio gain focus");
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                // Lost focus for a short time, mute music
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                pauseRingtone();
                AppLogger.fine("audio loss focus transient. Mute audio");
                break;
            }
            default: {
                AppLogger.fine("unhandled event: %d", focusChange);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLogger.fine("MediaPlayer on startRingtone error: what=%d, extra=%d", what, extra);
        // Returning false leaves the error unhandled, so MediaPlayer goes on to call its
        // completion listener.
        return false;
    }

    public void removeListener(FocusLossListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public boolean isHeadsetConnected() {
        return null != headset ? headset.isBluetoothHeadsetConnected() : false;
    }

    public boolean requestFocus(boolean isVideo) {
        int result;
        // Requests permanent focus on the voice-call stream; only a granted result counts as
        // acquired.
        result = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

        boolean acquired = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;

        AppLogger.fine("gained audio focus: %b", acquired);

        if (acquired) {
            if (null != headset) {
                headset.initCallAudioMode();
            }
            // only turn on speaker when the bluetooth headset is not connected
            setSpeakerOn(!isHeadsetConnected());
        }

        return acquired;
    }

    public interface FocusLossListener {

        void onFocusLost();
    }

    public void addListener(FocusLossListener listener) {
        synchronized (listeners) {
            // A listener that is already present is logged and not added again.
            if (listeners.contains(listener)) {
                AppLogger.fine("duplicated listener!! %s", listener);
            } else {
                listeners.add(listener);
            }
        }
    }
}
