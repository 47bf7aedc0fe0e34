package app.chat;

import android.os.Bundle;

/**
 * Callbacks for media playback events; StateCallback separately reports connection state,
 * including whether audio is muted.
 */
public interface MediaEventListener {

    interface StateCallback {

        void onConnectionChanged(boolean streamingConnected, boolean audioMuted);

        void onReady();

        void onDisconnected();

        void onClosed();
    }

    void onPlay();

    void onPlayWithData(Bundle data);

    void onStop2();

    void onStopWithData(Bundle data);

    void onMediaEvent(Bundle data);

    void onMediaInfo(Bundle data);

    void onMediaStatus(Bundle data);

    void onVolumeChanged(float volume);

    void onPositionChanged(float position);

    void onMediaError(Bundle data);

    void onEnd();
}
