/*
 * Shows a received video stream of a call on the surface that VideoPlayer tracks. startView
 * attaches stream streamId to the holder at surfaceSize, and stopView detaches it. Both do nothing
 * when there is no holder or when streamId is -99, and they reach the call only when callHandle is
 * set.
 */
package app.softphone.events;

import com.rallavex.mfw.sdk.PLCM_MFW_StreamInfo;
import com.rallavex.mfw.sdk.PLCM_MFW_WndSize;

import app.log.AppLogger;

public class RemoteVideoPlayer extends VideoPlayer {

	public int streamId;

	public RemoteVideoPlayer() {
		label = "remote";
		// 640 by 480 is used until setSurfaceSize changes it.
		surfaceSize = new PLCM_MFW_WndSize(640,480);
		streamId = 0;
	}

	@Override
	public void startView() {
		if(holder == null)
			return;
		if(streamId == -99)
			return;
		// stream type 2: received stream
		PLCM_MFW_StreamInfo stream = 
			new PLCM_MFW_StreamInfo(2, streamId);

		if(callHandle != null) {
			// The return code is only logged, not acted on.
			int ret = callHandle.SetStreamWnd(stream,holder,surfaceSize);
			AppLogger.fine("[STPRemoteMedia] startView SetStreamWnd "+label+" streamId="+streamId+" returnCode="+ret);
		}
	}

	@Override
	public void stopView() {
		// Logged on entry even when the checks below return early, so an enter line with no exit
		// line means nothing was detached.
		AppLogger.fine("[STPRemoteMedia] enter stopView streamId="+streamId);
		if(holder == null)
			return;
		if(streamId == -99)
			return;
		PLCM_MFW_StreamInfo stream = 
			new PLCM_MFW_StreamInfo(2,streamId);

		if(callHandle != null) {
			callHandle.DetachStreamWnd(stream);
		} 
		AppLogger.fine("[STPRemoteMedia] exit stopView streamId="+streamId);
	}

	public int getStreamId() {
		return streamId;
	}

	public void setStreamId(int streamId) {
		this.streamId = streamId;
	}

}
