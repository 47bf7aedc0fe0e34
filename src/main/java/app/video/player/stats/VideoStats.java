/*
 * Adds video values, copied once from a PLCM_MFW_MediaStatistics, to the generic statistics.
 * MediaStats.create builds this type only when the audio encryption text contains "null" and the
 * video text does not. describe and toString each start from the MediaStats output and append a
 * "VIDEO_STATS: " section, describe with labels and toString as bare values.
 */
package app.video.player.stats;

import com.rallavex.mfw.sdk.PLCM_MFW_MediaStatistics;

public class VideoStats extends MediaStats {

	public String videoEncrypt;
	public String videoFormat;
	public String videoFrameRate;
	public String videoJitter;
	public String videoPacketsLost;
	public String videoProtocol;
	public String videoRate;

	public VideoStats(PLCM_MFW_MediaStatistics mediaStats) {
		super(mediaStats);
		videoEncrypt = mediaStats.getVideoEncrypt();
		videoFormat = mediaStats.getVideoFormat();
		videoFrameRate = mediaStats.getVideoFrameRate();
		videoJitter = mediaStats.getVideoJitter();
		videoPacketsLost = mediaStats.getVideoPacketsLost();
		videoProtocol = mediaStats.getVideoProtocol();
		videoRate = mediaStats.getVideoRate();
		mediaStats.getVideoRateUsed();
	}

	@Override
	public String describe() {
		StringBuffer buf = new StringBuffer();
		String sep = ", ";
		buf.append(super.describe());
		// Output reads like "... roundTripTime=x VIDEO_STATS: videoEncryption=..., videoRate=... "
		// with a trailing space. Null fields print as "null".
		buf.append("VIDEO_STATS: " );
		// The label reads videoEncryption while the field is videoEncrypt.
		buf.append("videoEncryption=").append(videoEncrypt).append(sep);
		buf.append("videoFormat=").append(videoFormat).append(sep);
		buf.append("videoFrameRate=").append(videoFrameRate).append(sep);
		buf.append("videoJitter=").append(videoJitter).append(sep);
		buf.append("videoPacketsLost=").append(videoPacketsLost).append(sep);
		buf.append("videoProtocol=").append(videoProtocol).append(sep);
		buf.append("videoRate=").append(videoRate).append(" ");
		return buf.toString();

	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String sep = " ";
		buf.append(super.toString());
		buf.append("VIDEO_STATS: " );
		// Values carry no labels and follow a fixed order, each followed by a space: encryption,
		// format, frame rate, jitter, packets lost, protocol, rate.
		buf.append(videoEncrypt).append(sep);
		buf.append(videoFormat).append(sep);
		buf.append(videoFrameRate).append(sep);
		buf.append(videoJitter).append(sep);
		buf.append(videoPacketsLost).append(sep);
		buf.append(videoProtocol).append(sep);
		buf.append(videoRate).append(sep);
		return buf.toString();

	}
}
