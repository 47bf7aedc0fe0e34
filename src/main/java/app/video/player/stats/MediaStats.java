/*
 * Copies the generic statistics of a media-framework report into string fields, and create chooses
 * whether the report becomes AudioStats or VideoStats. toString and describe print the generic
 * fields in one fixed order. Both subclasses call these first and append their own section, so the
 * generic block always comes first.
 */
package app.video.player.stats;

import com.rallavex.mfw.sdk.PLCM_MFW_MediaStatistics;

public class MediaStats {
	public String channelName;
	public String packetLoss;
	public String errorConcealment;
	public String callRate;
	public String feccEncrypt;
	public String roundTripTime;
	public String participantName;

	public MediaStats(PLCM_MFW_MediaStatistics mediaStats) {
		channelName = mediaStats.getChannelName();
		packetLoss = mediaStats.getPacketLoss();
		errorConcealment = mediaStats.getErrorConcealment();
		callRate = mediaStats.getCallRate();
		feccEncrypt = mediaStats.getFeccEncrypt();
		roundTripTime = mediaStats.getRoundTripTime();
		participantName = mediaStats.getStrParticipantName();
		mediaStats.getPacketsLost();
	}

	/**
	 * Create MediaStats from mediaStats. 
	 * @param mediaStats statistics reported by the media framework
	 * @return Object of AudioStats or VideoStats, or null if neither applies.
	 */
	public static MediaStats create(PLCM_MFW_MediaStatistics mediaStats) {
		MediaStats stats = null;
		if (mediaStats != null) {
			// Audio is checked first, so a report in which neither encryption text contains "null"
			// becomes AudioStats and its video values are dropped. The test is a substring match:
			// any text containing "null" skips that branch.
			if (!mediaStats.getAudioEncrypt().contains("null")) {
				stats = new AudioStats(mediaStats);
			} else if (!mediaStats.getVideoEncrypt().contains("null")) {
				stats = new VideoStats(mediaStats);
			}
		}
		return stats;
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String sep = " ";
		// Values only, each followed by one space: channel, participant, packet loss, error
		// concealment, call rate, feccEncrypt, round trip time.
		buf.append("GENERIC_STATS: " );
		buf.append(channelName).append(sep);
		buf.append(participantName).append(sep);
		buf.append(packetLoss).append(sep);
		buf.append(errorConcealment).append(sep);
		buf.append(callRate).append(sep);
		buf.append(feccEncrypt).append(sep);
		buf.append(roundTripTime).append(sep);
		return buf.toString();
	}
	public String describe() {
		StringBuffer buf = new StringBuffer();
		String sep = ", ";
		buf.append("GENERIC_STATS: " );
		buf.append("channelName=").append(channelName).append(sep);
		buf.append("participantName=").append(participantName).append(sep);
		buf.append("packetLoss=").append(packetLoss).append(sep);
		buf.append("errorConcealment=").append(errorConcealment).append(sep);
		buf.append("callRate=").append(callRate).append(sep);
		buf.append("feccEncrypt=").append(feccEncrypt).append(sep);
		// Ends with a space instead of the separator, so a subclass section can follow directly.
		buf.append("roundTripTime=").append(roundTripTime).append(" ");
		return buf.toString();
	}
}
