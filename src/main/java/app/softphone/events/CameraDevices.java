package app.softphone.events;

import com.rallavex.mfw.sdk.PLCM_MFW_CoreHandle;
import com.rallavex.mfw.sdk.PLCM_MFW_DeviceInfo;

import app.av.callback.ConferenceUtils;
import app.log.AppLogger;

/**
 * Functions for managing cameras in Softphone.
 */
public class CameraDevices {
    /**
     * Array of devices installed in the local device.
     */	
	public PLCM_MFW_DeviceInfo devices[];
	
    /**
     * The index of the current camera.
     */
	public int currentCameraIndex = 0;
	
    /**
     * Total number of installed cameras.
     */
	public int deviceCount = 0;
	
	/**
	 * Constructor.
	 */
	public CameraDevices() {}
	
	/**
	 * Returns the index of the current camera.
	 * 
	 * @return
	 */
	public int getCurrentCameraIndex() {
		return currentCameraIndex;
	}
		
	/**
	 * Get a list of all devices.
	 * 
	 * @return
	 */
	public PLCM_MFW_DeviceInfo[] getDevices() {
		return devices;
	}

	/**
	 * Return the total number of devices.
	 * 
	 * @return
	 */
	public int getDeviceCount() {
		return deviceCount;
	}

	/**
	 * Enumerate the camera devices on this device.
	 */
	public void enumerateDevices() {
		Integer errorNo;
		// Get the Core handle.
		PLCM_MFW_CoreHandle core = null;
		// Without an existing manager or core handle, the earlier device list and selection are
		// kept.
		if (StpManager.getExistingInstance() != null)
			core = StpManager.getExistingInstance().getCoreHandle();
		if (core == null)
			return;
		// create an array of devices
		devices = new PLCM_MFW_DeviceInfo[10];
		
		// Get the number of camera devices (device type 3 is video input)
		errorNo = new Integer(0);
		// Each call replaces the array with 10 empty slots for the SDK to fill. The returned count
		// bounds the loop below.
		deviceCount = core.EnumerateDevices(3, devices, errorNo);
		AppLogger.fine("[STPDevice] videoInputNum = " + deviceCount + ", errorno= " + errorNo);
		
		// Print out info for each device and try to find the front camera
		int frontCameraIndex = 0;
		// When several names contain "front", the last one wins; with none, index 0 is used. Null
		// slots are skipped.
		for (int i = 0; i < deviceCount; i++)
		{
			if (devices[i] != null) {
				String deviceName = devices[i].getDeviceName();
				if (deviceName != null && deviceName.toLowerCase().contains("front"))
					frontCameraIndex = i;
				AppLogger.fine("[STPDevice] " + devices[i].getDeviceName() + ": " + devices[i].getDeviceHandle());
			}
		}
		// Choose the front camera
		if (ConferenceUtils.hasFrontCamera())
			currentCameraIndex = frontCameraIndex;
		
		// if enumeration succeeded and the chosen camera exists, 
		// select it as the video device.
		if (errorNo.intValue() == 0 &&
				deviceCount > 0 && devices[currentCameraIndex] != null) {
			// The device is set only when enumeration reported no error and the chosen slot is
			// filled. Otherwise currentCameraIndex can change while the active device stays the
			// same.
			int result = core.SetVideoDevice(devices[currentCameraIndex].getDeviceHandle());
			AppLogger.fine("[STPDevice] SetVideoDevice " + devices[currentCameraIndex].getDeviceName() + " result = " + result);
		}
	}
	
	/**
	 * No range check. switchCamera indexes getDevices() from this value, so it must stay below the
	 * device count.
	 */
	public void setCurrentCameraIndex(int index) {
		AppLogger.fine("[STPDevice] setCurCameraHandle: " + index);
		currentCameraIndex = index;
	}
}
