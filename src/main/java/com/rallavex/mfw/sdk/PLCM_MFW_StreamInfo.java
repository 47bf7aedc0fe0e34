/*
 * Mutable value that pairs a stream type with a stream ID; equals and hashCode both use exactly
 * these two ints, so two instances holding the same pair are interchangeable as map keys or set
 * members.
 */
package com.rallavex.mfw.sdk;

public final class PLCM_MFW_StreamInfo {
	public int mStreamType;
	
	public int mStreamID;

	public PLCM_MFW_StreamInfo(int streamType, int streamID) {
		this.mStreamType = streamType;
		this.mStreamID = streamID;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PLCM_MFW_StreamInfo other = (PLCM_MFW_StreamInfo) obj;
		if (mStreamID != other.mStreamID) {
			return false;
		}
		if (mStreamType != other.mStreamType) {
			return false;
		}
		return true;
	}

	public int getStreamID() {
		return mStreamID;
	}

	public int getStreamType() {
		return mStreamType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The ID is folded in before the type: ID 2 with type 1 gives 31*(31+2)+1 = 1024.
		result = prime * result + mStreamID;
		result = prime * result + mStreamType;
		return result;
	}

	/**
	 * Changing either field changes hashCode, so an instance already stored in a hash-based
	 * collection would no longer be found after the change.
	 */
	public void setStreamID(int streamID) {
		this.mStreamID = streamID;
	}

	public void setStreamType(int streamType) {
		this.mStreamType = streamType;
	}

	@Override
	public String toString() {
		return "PLCM_MFW_StreamInfo [mStreamType=" + mStreamType
				+ ", mStreamID=" + mStreamID + "]";
	}

}
