/*
 * Wraps a native key-value list reached through the handle in mKvHandle. The four native methods
 * act on that list, while equals, hashCode and toString look only at the handle, so two wrappers
 * with the same handle count as equal.
 */
package com.rallavex.mfw.sdk;

public final class PLCM_MFW_KVList {
	public long mKvHandle = 0;

	public native void				Destroy();

	public native void				SetValue(int key, String value);

	public native String			GetValue(int key);

	public native int[]				GetKeys();

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (PLCM_MFW_KVList.class != obj.getClass())
			return false;
		PLCM_MFW_KVList other = (PLCM_MFW_KVList) obj;
		if (mKvHandle != other.mKvHandle)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the low 32 bits of the handle reach the hash, so handles 5 and 0x100000005 both
		// give 31 + 5 = 36.
		result = prime * result + (int) (mKvHandle);
		return result;
	}

	@Override
	public String toString() {
		return "PLCM_MFW_KVList [mKvHandle=" + mKvHandle + "]";
	}
}
