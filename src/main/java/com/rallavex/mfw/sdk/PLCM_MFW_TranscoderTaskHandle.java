/*
 * Wraps a transcoding task identified by a long handle together with the PLCM_MFW_CoreHandle that
 * owns it. Each control method passes that long to the matching core call and returns the core's
 * int result unchanged. An instance is built either around an existing handle or by
 * StartTranscoder, which asks the core to start the job and keeps the handle it returns.
 */
package com.rallavex.mfw.sdk;

import android.util.Log;

public class PLCM_MFW_TranscoderTaskHandle {
	public PLCM_MFW_CoreHandle msdk;
	public long mTaskHandle;

	/**
	 * Adopts an existing task handle without calling the core.
	 */
	public PLCM_MFW_TranscoderTaskHandle(PLCM_MFW_CoreHandle msdk, long taskhandle){
	this.msdk = msdk;
	this.mTaskHandle = taskhandle;
	Log.d("TranscoderTaskHandle","TranscoderTaskHandle" + 1);
    }
	
	/**
	 * Starts the job at once through msdk; a null msdk throws NullPointerException here, and the
	 * static StartTranscoder avoids this by returning null first.
	 */
	public PLCM_MFW_TranscoderTaskHandle(PLCM_MFW_CoreHandle msdk, PLCM_MFW_TranscoderParam param, Integer transcodeType){
    this.msdk = msdk;
    this.mTaskHandle = this.msdk.StartTranscoder(param, transcodeType);
    Log.d("TranscoderTaskHandle","TranscoderTaskHandle" + 2);
    }
	/**
	 * Returns null for a null core; otherwise returns a handle that holds whatever value
	 * msdk.StartTranscoder returned, which is not checked here.
	 */
	public static PLCM_MFW_TranscoderTaskHandle StartTranscoder(
			PLCM_MFW_CoreHandle msdk, PLCM_MFW_TranscoderParam param, Integer transcodeType) {
		if (msdk == null) {
			return null;
		}
		PLCM_MFW_TranscoderTaskHandle instance_code = new PLCM_MFW_TranscoderTaskHandle(
				msdk, param, transcodeType);
		Log.d("TranscoderTaskHandle","StartTranscoder " + "instance.mTaskHandle=" + instance_code.mTaskHandle);
		return instance_code;
	}
	
	public int GetProgressOfTranscoder(Integer percentage)
	{
		Log.d("TranscoderTaskHandle", "GetProgressOfTranscoder mTaskHandle1=" + mTaskHandle);
		Long mTaskHandle1 = mTaskHandle;
		Log.d("TranscoderTaskHandle", "GetProgressOfTranscoder mTaskHandle2=" + mTaskHandle);
		int res = this.msdk.GetProgressOfTranscoder(mTaskHandle, percentage);
		Log.d("TranscoderTaskHandle", "GetProgressOfTranscoder mTaskHandle3=" + mTaskHandle);
		Log.d("TranscoderTaskHandle", "GetProgressOfTranscoder res=" + res);
		return res;
	}
	
	public int PauseTranscoder()
	{
		return this.msdk.PauseTranscoder(mTaskHandle);
	}
	
	public int ResumeTranscoder()
	{
		return this.msdk.ResumeTranscoder(mTaskHandle);
	}
	
	public int StopTranscoder()
	{
		return this.msdk.StopTranscoder(mTaskHandle);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (PLCM_MFW_TranscoderTaskHandle.class != obj.getClass()) {
			return false;
		}
		PLCM_MFW_TranscoderTaskHandle other = (PLCM_MFW_TranscoderTaskHandle) obj;
		// Two handles are equal only when they hold the same task value and their core handles are
		// equal.
		if (mTaskHandle != other.mTaskHandle) {
			return false;
		}
		if (msdk == null) {
			if (other.msdk != null) {
				return false;
			}
		} else if (!msdk.equals(other.msdk)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The cast keeps only the low 32 bits of the handle, so handles that differ only in their
		// high bits hash alike, while equals still tells them apart.
		result = prime * result + (int)mTaskHandle;
		result = prime * result + ((msdk == null) ? 0 : msdk.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "PLCM_MFW_TranscoderTaskHandle [msdk=" + msdk
				+ ", mTaskHandle=" + mTaskHandle + "]";
	}
}
