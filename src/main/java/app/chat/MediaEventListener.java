package app.chat;

import android.os.Bundle;

/**
 * Callbacks for AV call events; StateCallback separately reports call hold and resume,
 * and mute changes of the microphone or the local video.
 */
public interface MediaEventListener {

    interface StateCallback {

        void onMuteChanged(boolean muted, boolean isVideo);

        void onRemoteHold();

        void onCallHold();

        void onCallResume();
    }

    void onSutStatusReady();

    void onCallEnded(Bundle data);

    void onAvStateChanged();

    void onSipCallIncoming(Bundle data);

    void onParticipantConnected(Bundle data);

    void onCallInitiated(Bundle data);

    void onIncomingCallReceived(Bundle data);

    void onLocalAspectRatioChanged(float aspectRatio);

    void onRemoteAspectRatioChanged(float aspectRatio);

    void onClickToCallComplete(Bundle data);

    void onMediaServiceUnavailable();
}
