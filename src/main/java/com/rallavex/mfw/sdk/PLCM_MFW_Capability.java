package com.rallavex.mfw.sdk;

import java.util.ArrayList;
import java.util.List;

/**
* A class to contain the audio/video capabilities supported by local engine
*/
public final class PLCM_MFW_Capability
{
	//Audio capability list
	public List audioCodecList = new ArrayList();

	//Video capability list
	public List videoCodecList = new ArrayList();

	/**
	* Returns video codec at an index in the supported video codec list
	* which is in the order of preference. In other words, codec at
	* the smaller index is preferred and codec at last index is lowest priority.
	* @param index Codec index in the supported video list
	* @return Video codec name
	*/
	private String getVideoCodec(int index)
	{
		// The lists are raw and public, so an element may be something other than a String, which
		// makes this cast throw ClassCastException. An index outside 0 to size minus 1 throws
		// IndexOutOfBoundsException.
		return (String)(videoCodecList.get(index));
	}

	/**
	* Returns audio codec at an index in the supported audio codec list
	* which is in the order of preference. In other words, codec at
	* the smaller index is preferred and codec at last index is lowest priority.
	* @param index Codec index in the supported audio list
	* @return Audio codec name
	*/
	private String getAudioCodec(int index)
	{
		// Same rules as getVideoCodec: a non-String element fails the cast, and an index outside
		// the list range throws.
		return (String)(audioCodecList.get(index));
	}

	/**
	 * Adds an audio codec into supported audio codec list,
	 * so that corresponding audio codec can be encoded and
	 * decoded by local engine.
	 * @param audioCodec	The name of the audio codec
	 */
	public void addAudioCodec(String audioCodec)
	{
		// Appending puts the new codec at the lowest priority. Nothing rejects null or a codec
		// that is already in the list.
		audioCodecList.add(audioCodec);
	}
	
	/**
	 * Adds an video codec into supported video codec list,
	 * so that corresponding video codec can be encoded and
	 * decoded by local engine.
	 * @param videoCodec	The name of the video codec
	 */
	public void addVideoCodec(String videoCodec)
	{
		videoCodecList.add(videoCodec);
	}

	/**
	 * Compare two PLCM_MFW_Capability objects to check if they are the same.
	 * @param obj the object to compare to
	 * @return true if the object specified holds the same codec lists
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PLCM_MFW_Capability other = (PLCM_MFW_Capability) obj;
		// The lists are public and not final, so either may have been set to null. List.equals
		// also compares order, so the same codecs in a different preference order do not count as
		// equal.
		if (audioCodecList == null) {
			if (other.audioCodecList != null)
				return false;
		} else if (!audioCodecList.equals(other.audioCodecList))
			return false;
		if (videoCodecList == null) {
			if (other.videoCodecList != null)
				return false;
		} else if (!videoCodecList.equals(other.videoCodecList))
			return false;
		return true;
	}

	/**
	 * Gets the list of audio codecs
	 * @return A list of audio codecs
	 */
	public List getAudioCodecList() {
		// Returns the live list, so callers' changes alter this object's equality and hash.
		return audioCodecList;
	}

	/**
	 * Gets the number of audio codecs
	 * @return The number of audio codecs
	 */
	public int getAudioCodecNumber()
	{
		return(audioCodecList.size());
	}

	/**
	 * Gets the list of video codecs
	 * @return A list of video codecs
	 */
	public List getVideoCodecList() {
		return videoCodecList;
	}
	
	/**
	 * Gets the number of video codecs
	 * @return The number of video codecs
	 */
	public int getVideoCodecNumber()
	{
		return(videoCodecList.size());
	}

	/**
	 * Get the hash value for the PLCM_MFW_Capability object
	 * @return an integer containing the hash value
	 */
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal objects always get equal
		// hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((audioCodecList == null) ? 0 : audioCodecList.hashCode());
		result = prime * result
				+ ((videoCodecList == null) ? 0 : videoCodecList.hashCode());
		return result;
	}
	@Override
	public String toString() {
		return "PLCM_MFW_Capability [audioCodecList=" + audioCodecList
				+ ", videoCodecList=" + videoCodecList + "]";
	}
}
