package app.softphone.events;

import com.rallavex.mfw.sdk.PLCM_MFW_CoreHandle;

import app.log.AppLogger;

/**
 * All functions associated with camera in Softphone.
 */
public class VideoDeviceManager {
	/**
	 * Singleton instance.
	 */	
	public static VideoDeviceManager instance = null;
	
	/**
	 * The camera devices.
	 */	
	public CameraDevices cameras = null;
	
	/**
	 * Create the singleton instance and a new CameraDevices object.
	 */	
	public VideoDeviceManager() {
		// Each new instance replaces the singleton and starts with an empty camera list until
		// refreshCameras runs.
		instance = this;
		cameras = new CameraDevices();
	}
	
	public static VideoDeviceManager getInstance() {
		if (instance == null) {
			instance = new VideoDeviceManager();
		}
		return instance;
	}	
	
	public void refreshCameras() {
		cameras.enumerateDevices();
	}

	/**
	 * Switch the video recording to the next camera.
	 */
	public void switchCamera() {
		// Get the Core handle.
		PLCM_MFW_CoreHandle core = null;
		if (StpManager.getExistingInstance() != null)
			core = StpManager.getExistingInstance().getCoreHandle();
		if (core == null)
			return;
		if (cameras == null)
			return;

		int error = -1;
		int curCameraHandle = cameras.getCurrentCameraIndex();
		int deviceCount = cameras.getDeviceCount();
		
		// With one camera or none, nothing changes and a warning is logged with error -1.
		if(deviceCount > 1) {
			// Cycles through the cameras: with 3 devices, index 2 moves to 0.
			int nextCameraHandle = (curCameraHandle + 1) % deviceCount;
			error = core.SetVideoDevice(cameras.getDevices()[nextCameraHandle].getDeviceHandle());
			// The index moves on even if SetVideoDevice fails.
			cameras.setCurrentCameraIndex(nextCameraHandle);
		}
		if (error != 0)
			AppLogger.warning("Error switching cameras: error=" + error +
					", curCameraHandle=" + curCameraHandle);
	}
	
	/**
	 * Set the angle of rotation for the display.
	 * 
	 * @param angleCode
	 * @return
	 */
	public int setRotationAngle(int angleCode) {
		// Get the Core handle.
		PLCM_MFW_CoreHandle core = null;
		if (StpManager.getExistingInstance() != null)
			core = StpManager.getExistingInstance().getCoreHandle();
		if (core != null) {
			// The SDK's result is not checked; 0 only means a core handle was found.
			core.SetVideoRotationAngle(angleCode);
		} else {
			AppLogger.warning("Error switching orientation. Angle: " +
					angleCode);
			return -26;
		}
		return 0;
	}
}
