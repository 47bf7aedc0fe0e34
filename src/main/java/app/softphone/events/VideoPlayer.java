/*
 * Base class that follows an Android surface's lifecycle for a media-framework video view. The
 * surface callbacks keep holder current, call startView once the surface exists and call stopView
 * before it goes away. Subclasses use holder, callHandle and surfaceSize to attach and detach
 * their stream, so callHandle must be set before the surface is created for the attach at creation
 * to reach the call.
 */
package app.softphone.events;

import android.view.SurfaceHolder;

import com.rallavex.mfw.sdk.PLCM_MFW_CallHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_WndSize;

import app.log.AppLogger;

abstract public class VideoPlayer implements SurfaceHolder.Callback {

	public PLCM_MFW_CallHandle callHandle;
	public PLCM_MFW_WndSize surfaceSize;
	public SurfaceHolder holder = null;
	public String label = "";

	public void setSurfaceSize(int w, int h) {
		AppLogger.fine("[STPVideoPlayer] setSurfaceSize "+label+" height="+h+" width="+w);
		// Updates the existing size object in place when there is one. It does not re-attach the
		// view itself.
		if(surfaceSize == null) {
			surfaceSize = new PLCM_MFW_WndSize(w,h);
		} else {
			surfaceSize.setHeight(h);
			surfaceSize.setWidth(w);
		}
	}

	public abstract void startView();

	public abstract void stopView();

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int w, int h1) {
		AppLogger.fine("[STPVideoPlayer] surfaceChanged");
		// Only the holder is refreshed. The new format, width and height are not copied into
		// surfaceSize, and the view is not restarted.
		holder = h;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		AppLogger.fine("[STPVideoPlayer] surfaceCreated, startview");
		startView();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AppLogger.fine("[STPVideoPlayer] surfaceDestroyed, stopview");
		// stopView runs before holder is cleared, because RemoteVideoPlayer.stopView returns early
		// when holder is null.
		stopView();
		this.holder = null;
	}

	public void setCallHandle(PLCM_MFW_CallHandle h) {
		this.callHandle = h;
	}

	public void setLabel(String l) {
		this.label = l;
	}
}
