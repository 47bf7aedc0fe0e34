/*
 * Adds audio values, copied once from a PLCM_MFW_MediaStatistics, to the generic call statistics.
 * MediaStats.create builds this type when the audio encryption text lacks "null". Both string
 * forms start with the MediaStats output and then append an "AUDIO_STATS: " section: describe as
 * labelled name=value pairs, toString as bare values in the same order.
 */
package app.video.player.stats;

import com.rallavex.mfw.sdk.PLCM_MFW_MediaStatistics;

public class AudioStats extends MediaStats {
	public String audioEncrypt;
	public String audioPacketsLost;
	public String audioPacketsReceived;
	public String audioJitter;
	public String audioRate;
	public String audioProtocol;

	public AudioStats(PLCM_MFW_MediaStatistics mediaStats) {
		super(mediaStats);
		audioEncrypt = mediaStats.getAudioEncrypt();
		audioJitter = mediaStats.getAudioJitter();
		audioPacketsLost = mediaStats.getAudioPacketsLost();
		audioPacketsReceived = mediaStats.getAudioReceivedPacket();
		audioProtocol = mediaStats.getAudioProtocol();
		audioRate = mediaStats.getAudioRate();
	}
	
	@Override
	public String describe() {
		StringBuffer buf = new StringBuffer();
		String sep = ", ";
		buf.append(super.describe());
		// The generic part ends with a space, so output reads like "... roundTripTime=x
		// AUDIO_STATS: audioEncryption=...". A null field prints as "null".
		buf.append("AUDIO_STATS: " );
		// The label reads audioEncryption although the field is audioEncrypt, so log searches must
		// use the label.
		buf.append("audioEncryption=").append(audioEncrypt).append(sep);
		buf.append("audioJitter=").append(audioJitter).append(sep);
		buf.append("audioPacketsLost=").append(audioPacketsLost).append(sep);
		buf.append("audioPacketsReceived=").append(audioPacketsReceived).append(sep);
		buf.append("audioProtocol=").append(audioProtocol).append(sep);
		buf.append("audioRate=").append(audioRate).append(" ");
		return buf.toString();

	}
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String sep = " ";
		buf.append(super.toString());
		buf.append("AUDIO_STATS: " );
		// Values carry no labels, so readers depend on this fixed order: encryption, jitter,
		// packets lost, packets received, protocol, rate.
		buf.append(audioEncrypt).append(sep);
		buf.append(audioJitter).append(sep);
		buf.append(audioPacketsLost).append(sep);
		buf.append(audioPacketsReceived).append(sep);
		buf.append(audioProtocol).append(sep);
		buf.append(audioRate).append(sep);
		return buf.toString();

	}
}
