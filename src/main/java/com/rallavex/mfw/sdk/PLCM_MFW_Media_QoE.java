package com.rallavex.mfw.sdk;

/**
 * Implementers must supply all eight callbacks, since none has a default body. The four packet
 * callbacks share one signature. timestamp arrives as a signed int, so an unsigned 32-bit value
 * above 2147483647 shows up negative. The audio callbacks take format as a byte array, while the
 * video ones take an int.
 */
public interface PLCM_MFW_Media_QoE {

	/****
	 * Callback function of encoding media.
	 * @param call
	 * @param mediaStream
	 * @param mediaType
	 * @param packets
	 * @param len
	 * @param timestamp
	 * @param key:qoe reserved
	 */
	 void DataEncoded(PLCM_MFW_CallHandle call, int mediaStream, int mediaType, byte[] packets, int len, int timestamp, String key);
	 
	/****
	 * Callback function of decoding media.
	 * @param call
	 * @param mediaStream
	 * @param mediaType
	 * @param packets
	 * @param len
	 * @param timestamp
	 * @param key:qoe reserved
	 */
	 void DataDecoded(PLCM_MFW_CallHandle call, int mediaStream, int mediaType, byte[] packets, int len, int timestamp, String key);
	 
	/****
	 *  Callback function of receiving RTP packet.
	 * @param call
	 * @param mediaStream
	 * @param mediaType
	 * @param packets
	 * @param len
	 * @param timestamp
	 * @param key:qoe reserved
	 */
	 void RTPPacketReceived(PLCM_MFW_CallHandle call, int mediaStream, int mediaType, byte[] packets, int len, int timestamp, String key);
	 
	/***
	 * Callback function of sending RTP packet.
	 * @param call
	 * @param mediaStream
	 * @param mediaType
	 * @param packets
	 * @param len
	 * @param timestamp
	 * @param key:qoe reserved
	 */
	 void RTPPacketSent(PLCM_MFW_CallHandle call, int mediaStream, int mediaType, byte[] packets, int len, int timestamp, String key);
	 
	/***
	 * Callback function of getting the Microphone data for local loop back.
	 * @param call
	 * @param data
	 * @param format
	 * @param channels
	 * @param samplesPerSec
	 * @param isMute
	 */
	void MicrophoneDataSent(PLCM_MFW_CallHandle call, byte[] data, byte[] format, int channels, int samplesPerSec, boolean isMute);

	/***
	 * Callback function which will send received data to Speaker.
	 * @param call
	 * @param data
	 * @param format
	 * @param channels
	 * @param samplesPerSec
	 * @param isMute
	 */
	void SpeakerDataReceived(PLCM_MFW_CallHandle call, byte[] data, byte[] format, int channels, int samplesPerSec, boolean isMute);

	/***
	 * Callback function of capturing video data from sender.
	 * @param call
	 * @param data
	 * @param size
	 * @param width
	 * @param height
	 * @param format
	 */
	void VideoDataCaptured(PLCM_MFW_CallHandle call, byte[] data, int size, int width, int height, int format);
	
	/***
	 * Callback function of rendering video data to sender's screen.
	 * @param call
	 * @param data
	 * @param size
	 * @param width
	 * @param height
	 * @param format
	 */
	void VideoDataRendered(PLCM_MFW_CallHandle call, byte[] data, int size, int width, int height, int format);


}
