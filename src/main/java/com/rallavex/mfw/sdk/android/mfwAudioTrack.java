/*
 * Plays raw PCM audio, pushed in from outside, through an Android AudioTrack in streaming mode.
 * start builds and starts the track, render writes byte chunks into it, and stop halts and
 * releases it. render does nothing before start succeeds or after stop. The track's position
 * callbacks are routed to native methods.
 */
package com.rallavex.mfw.sdk.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class mfwAudioTrack implements AudioTrack.OnPlaybackPositionUpdateListener {

    /**
     * Held as given to the constructor; nothing in this class's Java code reads it.
     */
    public long mCoreHandle;
    public AudioTrack mTrack;

    public mfwAudioTrack(long coreHandle) {
        mCoreHandle = coreHandle;
    }

    /**
     * Called by AudioTrack because start registers this object as the position listener; the
     * handling itself is native.
     */
    public native void onMarkerReached(AudioTrack track);

    public native void onPeriodicNotification(AudioTrack track);

    /**
     * Always returns 0, whether or not a track exists and however many bytes write accepted; in
     * stream mode write may block until buffer space frees up.
     */
    public int render(byte[] dataArray, int offset, int numBytes) {
        if (mTrack != null) {
            mTrack.write(dataArray, offset, numBytes);
        }

        return 0;
    }

    public boolean start(int audChannels, int audRate, int audBitsPerPx) {
        android.util.Log.e("mfwAudioTrack.java", "mfwAudioTrack - start enter");

        // Only 8 selects 8-bit PCM and any other value falls back to 16-bit; likewise only 2
        // channels gives stereo, and anything else gives mono.
        int numBits = (audBitsPerPx == 8 ? AudioFormat.ENCODING_PCM_8BIT
                : AudioFormat.ENCODING_PCM_16BIT);

        int channels = (audChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO
                : AudioFormat.CHANNEL_OUT_MONO);
        // The smallest buffer the platform allows for this format, used as-is; if the constructor
        // rejects it, the catch below turns that into a false result.
        int bufferSize = AudioTrack.getMinBufferSize(audRate, channels, numBits);

        android.util.Log.e("mfwAudioTrack.java",
                "mfwAudioTrack - start enter ch=" + audChannels + ", " + "rate=" + audRate
                        + ", bpp=" + audBitsPerPx + ", " + "chFmt=" + channels + ", bits=" + numBits
                        + ", bufferSize=" + bufferSize);

        // Any previous track is released first; if setup fails, mTrack is cleared and start
        // returns false.
        try {
            if (mTrack != null) {
                mTrack.release();
                mTrack = null;
            }

            mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audRate, channels, numBits,
                    bufferSize, AudioTrack.MODE_STREAM);

            mTrack.setPlaybackPositionUpdateListener(this);
            mTrack.play();
        } catch (Exception e) {
            android.util.Log.e("mfwAudioTrack.java", "exception=" + e);
            if (mTrack != null) {
                mTrack.release();
                mTrack = null;
            }
            return false;
        }

        android.util.Log.e("mfwAudioTrack.java", "moro mfwAudioTrack - start exit");

        return true;
    }

    public void stop() {
        android.util.Log.e("mfwAudioTrack.java", "mfwAudioTrack - stop enter");

        try {
            // If start never succeeded, mTrack is null and the resulting exception is swallowed
            // here, while the null check below skips release, so stop can be called in any state.
            mTrack.stop();
        } catch (Exception e) {
        }

        if (mTrack != null) {
            mTrack.release();
        }
        mTrack = null;

        android.util.Log.e("mfwAudioTrack.java", "mfwAudioTrack - stop exit");
    }
}
