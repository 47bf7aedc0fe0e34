/*
 * Holds one set of media statistics as strings in mStatictis, where each value sits at the ordinal
 * of its MediaItem constant. strResource gives a display name for the same positions, so
 * getName(i) and getValue(i) pair a label with its value, and the named getters read fixed
 * positions. Nothing here writes the array after creation; callers fill the public field directly.
 */
package com.rallavex.mfw.sdk;

import java.util.Arrays;

public final class PLCM_MFW_MediaStatistics {

	/**
	 * Every entry starts out null, and the array's length is the count passed to the constructor,
	 * which need not be 27.
	 */
	public String[] mStatictis;

	/**
	 * These 27 constants must stay in the same order as strResource, because values are found by
	 * ordinal and names by the same index.
	 */
	public enum MediaItem {
		channelName,
		strParticipantName,
		remoteSystemId,
		callRate,
		packetsLost,
		packetLoss,
		videoProtocol,
		videoRate,
		videoRateUsed,
		videoFrameRate,
		videoPacketsLost,
		videoJitter,
		videoFormat,
		errorConcealment,
		audioProtocol,
		audioRate,
		audioPacketsLost,
		audioJitter,
		audioEncrypt,
		videoEncrypt,
		feccEncrypt,
		audioReceivedPacket,
		roundTripTime,
		fullIntraFrameRequest,
		intraFrameSent,
		packetsCount,
		overallCPULoad
	}
	
	/**
	 * Entry 1 reads ParticipantName while its constant is strParticipantName; only their shared
	 * position links them.
	 */
	public static final String[] strResource = {
			"channelName",
			"ParticipantName",
			"remoteSystemId",
			"callRate",
			"packetsLost",
			"packetLoss",
			"videoProtocol",
			"videoRate",
			"videoRateUsed",
			"videoFrameRate",
			"videoPacketsLost",
			"videoJitter",
			"videoFormat",
			"errorConcealment",
			"audioProtocol",
			"audioRate",
			"audioPacketsLost",
			"audioJitter",
			"audioEncrypt",
			"videoEncrypt",
			"feccEncrypt",
			"audioReceivedPacket",
			"roundTripTime",
			"fullIntraFrameRequest",
			"intraFrameSent",
			"packetsCount",
			"overallCPULoad",
	};

	/**
	 * A count below 27 makes some named getters throw ArrayIndexOutOfBoundsException. For example,
	 * with count 5, getVideoProtocol reads index 6 and throws.
	 */
	public PLCM_MFW_MediaStatistics(int count) {
		super();
		this.mStatictis = new String[count];
	}

	/**
	 * Counts the names, 27, not the slots in mStatictis; the two differ when the constructor got
	 * another count.
	 */
	public static int getCount() {
		return strResource.length;
	}


	public static String getName(int idx) {
		// Only the upper bound is checked: idx 27 returns "Invalid", but a negative idx throws.
		if (idx >= strResource.length) {
			return "Invalid";
		}
		return strResource[idx];
	}

	public String getValue(int idx) {
		// Checks against the array's own length, so getValue(30) on a 27-slot array gives
		// "Invalid", while a slot never filled returns null.
		if (idx >= mStatictis.length) {
			return "Invalid";
		}
		return mStatictis[idx];
	}

	public String getChannelName() {
		return mStatictis[MediaItem.channelName.ordinal()];
	}

	public String getStrParticipantName() {
		return mStatictis[MediaItem.strParticipantName.ordinal()];
	}

	public String getRemoteSystemId() {
		return mStatictis[MediaItem.remoteSystemId.ordinal()];
	}

	public String getCallRate() {
		return mStatictis[MediaItem.callRate.ordinal()];
	}

	public String getPacketsLost() {
		return mStatictis[MediaItem.packetsLost.ordinal()];
	}

	public String getPacketLoss() {
		return mStatictis[MediaItem.packetLoss.ordinal()];
	}

	public String getVideoProtocol() {
		return mStatictis[MediaItem.videoProtocol.ordinal()];
	}

	public String getVideoRate() {
		return mStatictis[MediaItem.videoRate.ordinal()];
	}

	public String getVideoRateUsed() {
		return mStatictis[MediaItem.videoRateUsed.ordinal()];
	}

	public String getVideoFrameRate() {
		return mStatictis[MediaItem.videoFrameRate.ordinal()];
	}

	public String getVideoPacketsLost() {
		return mStatictis[MediaItem.videoPacketsLost.ordinal()];
	}

	public String getVideoJitter() {
		return mStatictis[MediaItem.videoJitter.ordinal()];
	}

	public String getVideoFormat() {
		return mStatictis[MediaItem.videoFormat.ordinal()];
	}

	public String getErrorConcealment() {
		return mStatictis[MediaItem.errorConcealment.ordinal()];
	}

	public String getAudioProtocol() {
		return mStatictis[MediaItem.audioProtocol.ordinal()];
	}

	public String getAudioRate() {
		return mStatictis[MediaItem.audioRate.ordinal()];
	}

	public String getAudioPacketsLost() {
		return mStatictis[MediaItem.audioPacketsLost.ordinal()];
	}

	public String getAudioJitter() {
		return mStatictis[MediaItem.audioJitter.ordinal()];
	}

	public String getAudioEncrypt() {
		return mStatictis[MediaItem.audioEncrypt.ordinal()];
	}

	public String getVideoEncrypt() {
		return mStatictis[MediaItem.videoEncrypt.ordinal()];
	}

	public String getFeccEncrypt() {
		return mStatictis[MediaItem.feccEncrypt.ordinal()];
	}

	public String getAudioReceivedPacket() {
		return mStatictis[MediaItem.audioReceivedPacket.ordinal()];
	}

	public String getRoundTripTime() {
		return mStatictis[MediaItem.roundTripTime.ordinal()];
	}

	public String getFullIntraFrameRequest() {
		return mStatictis[MediaItem.fullIntraFrameRequest.ordinal()];
	}

	public String getIntraFrameSent() {
		return mStatictis[MediaItem.intraFrameSent.ordinal()];
	}

	public String getPacketsCount() {
		return mStatictis[MediaItem.packetsCount.ordinal()];
	}

	public String getOverallCPULoad() {
		return mStatictis[MediaItem.overallCPULoad.ordinal()];
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (PLCM_MFW_MediaStatistics.class != obj.getClass())
			return false;
		PLCM_MFW_MediaStatistics other = (PLCM_MFW_MediaStatistics) obj;
		// Arrays.equals compares element by element and null-safely, so two instances with equal
		// strings in the same slots are equal. hashCode below agrees through Arrays.hashCode.
		if (!Arrays.equals(mStatictis, other.mStatictis))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(mStatictis);
		return result;
	}

	@Override
	public String toString() {
		return "PLCM_MFW_MediaStatistics [mStatictis=" + Arrays.toString(mStatictis) + "]";
	}
	
}
