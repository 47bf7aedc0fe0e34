package com.rallavex.mfw.sdk;

/**
 * Class of device information
 */
public final class PLCM_MFW_DeviceInfo
{
	public String mDeviceHandle;
	public String mDeviceName;

    /**
    * The constructor
    * @param deviceHandle	The device handle of the device
    * @param deviceName 	The device name
    */
	public PLCM_MFW_DeviceInfo(String deviceHandle, String deviceName)
	{
		// Stores the references as given, and null is accepted. equals and hashCode both handle
		// null fields.
		mDeviceHandle = deviceHandle;
		mDeviceName = deviceName;
	}
	
	/**
	 * Compare two PLCM_MFW_DeviceInfo objects to check if they are the same.
	 * @param obj The object to compare to 
	 * @return true if two objects are the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PLCM_MFW_DeviceInfo other = (PLCM_MFW_DeviceInfo) obj;
		// Null-safe comparison: two objects whose handles are both null match on this field.
		if (mDeviceHandle == null) {
			if (other.mDeviceHandle != null)
				return false;
		} else if (!mDeviceHandle.equals(other.mDeviceHandle))
			return false;
		if (mDeviceName == null) {
			if (other.mDeviceName != null)
				return false;
		} else if (!mDeviceName.equals(other.mDeviceName))
			return false;
		return true;
	}
	
	/**
	 * Gets the device handle from this device
	 * @return	The device handle
	 */
	public String getDeviceHandle() {
		return mDeviceHandle;
	}

	/**
	 * Gets the device name from this device
	 * @return	The device name
	 */
	public String getDeviceName() {
		return mDeviceName;
	}

	/**
	 * Get the hash value for the object of PLCM_MFW_DeviceInfo
	 * @return an integer containing the hash value
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal objects hash equally.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mDeviceHandle == null) ? 0 : mDeviceHandle.hashCode());
		result = prime * result
				+ ((mDeviceName == null) ? 0 : mDeviceName.hashCode());
		return result;
	}

	/**
	 * Sets the the device handle of this device
	 * @param deviceHandle the device handle for this device
	 */
	public void setDeviceHandle(String deviceHandle) {
		// Changing a field changes equals and hashCode. Do not change an instance while it is a
		// key in a hash-based collection.
		this.mDeviceHandle = deviceHandle;
	}

	/**
	 * Sets the device name for this device
	 * @param deviceName the name of this device
	 */
	public void setDeviceName(String deviceName) {
		this.mDeviceName = deviceName;
	}

	@Override
	public String toString() {
		return "PLCM_MFW_DeviceInfo [mDeviceHandle=" + mDeviceHandle
				+ ", mDeviceName=" + mDeviceName + "]";
	}
	
}
