/*
 * Shows the self-view video. startView attaches the surface holder to the active call's local
 * stream, or, when there is no call, starts the core handle's local preview; stopView undoes
 * whichever path the current call handle selects, using fields inherited from VideoPlayer.
 */
package app.softphone.events;

import app.log.AppLogger;

import com.rallavex.mfw.sdk.PLCM_MFW_StreamInfo;
import com.rallavex.mfw.sdk.PLCM_MFW_WndSize;

/**
 * The LocalMedia class is used to display self view video stream.
 */
public class LocalMedia extends VideoPlayer {

    public LocalMedia() {
        label = "local";
        // Default window size of 320x180, passed to both SetStreamWnd and StartLocalPreview.
        surfaceSize = new PLCM_MFW_WndSize(320, 180);
    }

    @Override
    public void startView() {
        // Nothing can be attached without a surface, so return before touching the SDK.
        if (holder == null) {
            return;
        }

        // stopView builds the same stream info, so the detach targets the window attached here.
        PLCM_MFW_StreamInfo localstreamInfo = new PLCM_MFW_StreamInfo(1, 0);
        if (callHandle != null) {
            int ret = callHandle.SetStreamWnd(localstreamInfo, holder, surfaceSize);
            AppLogger.fine("[STPLocalMedia] startView SetStreamWnd width=%s, height=%s, returnCode=%s",
                surfaceSize.getWidth(),
                surfaceSize.getHeight(),
                ret);
        } else if (StpManager.getExistingInstance() != null && StpManager.getExistingInstance().getCoreHandle() != null) {
            // Reached only with no call handle and an initialized manager; otherwise nothing
            // starts.
            AppLogger.fine("[STPLocalMedia] Start local preview. width=%s, height=%s", surfaceSize.getWidth(), surfaceSize.getHeight());
            StpManager.getExistingInstance().getCoreHandle().StartLocalPreview(holder, surfaceSize);
        }
    }

    @Override
    public void stopView() {
        PLCM_MFW_StreamInfo localstreamInfo = new PLCM_MFW_StreamInfo(1, 0);
        // Chooses its branch like startView, but runs even when holder is null.
        if (callHandle != null) {
            callHandle.DetachStreamWnd(localstreamInfo);
            AppLogger.fine("[STPLocalMedia] stopView " + label);
        } else if (StpManager.getExistingInstance() != null && StpManager.getExistingInstance().getCoreHandle() != null) {
            AppLogger.fine("[STPLocalMedia] StopLocalPreview");
            StpManager.getExistingInstance().getCoreHandle().StopLocalPreview();
        }
    }
}
