/*
 * Bundles the settings for one transcoding job: input and output file names, an int kept in
 * transcodeType, and a nested video parameter object, together with int code tables for layout and
 * resolution. The video and audio parameter classes are inner (non-static) classes, so each
 * instance is bound to an enclosing PLCM_MFW_TranscoderParam. The no-argument constructor creates
 * a video param bound to this object. The outer equals and hashCode fold the video param in, but
 * the video param's own equals and hashCode never touch the outer object, so the two never recurse
 * into each other.
 */
package com.rallavex.mfw.sdk;

public class PLCM_MFW_TranscoderParam {
	/**
	 * Layout codes 0 to 2; they are compile-time constant ints, so they can be read as qualified
	 * static names without any instance.
	 */
	public class PLCM_MFW_Transcoder_LayoutType {
		/** CP layout */
	    public static final int PLCM_MFW_CONTINUOUS_PRESENCE                  = 0;
	    /** Voice-activated switching */
	    public static final int PLCM_MFW_VOICE_ACTIVATED_SWITCHING            = 1;
	    /** Presentation mode*/
	    public static final int PLCM_MFW_PRESENTATION                         = 2;
	}
	/**
	 * Resolution format codes 0 to 6, compile-time constant ints that can be read without an
	 * instance.
	 */
	public class PLCM_MFW_Transcoder_ResolutionFormat {
		/** 4CIF (704x576) */
		public static final int PLCM_MFW_RESOLUTION_CIF4         = 0;
		/** VGA (640x480) */
		public static final int PLCM_MFW_RESOLUTION_VGA        	= 1;
		/** VGA/4  (320x240) */
		public static final int PLCM_MFW_RESOLUTION_VGA_DIV4     = 2;
		/** SVGA (800x600) */
		public static final int PLCM_MFW_RESOLUTION_SVGA        	= 3;
		/** HHR VGA */
		public static final int PLCM_MFW_RESOLUTION_HHRVGA       = 4;
		/** 1280x720P */
		public static final int PLCM_MFW_RESOLUTION_1280x720P    = 5;
		/** 480x360 */
		public static final int PLCM_MFW_RESOLUTION_480x360    = 6;

	}
	/**
	 * Can be null if the four-argument constructor or the setter is given null; equals and
	 * hashCode both handle that case.
	 */
	public PLCM_MFW_TRANSCODER_VIDEO_PARAM videoParam;
	public String InputFileName;
	public String OutputFileName;
	/**
	 * Filled from the constructor's audioOnly argument and read and written through getAudioOnly
	 * and setAudioOnly; it is stored as given, with no range check.
	 */
	public int transcodeType;
	
	/**
	 * Stores the given references directly, so a video param passed in stays shared with the
	 * caller, and the caller's later changes to it show up here.
	 */
	public PLCM_MFW_TranscoderParam(
			PLCM_MFW_TRANSCODER_VIDEO_PARAM videoParam, String InputFileName,
			String OutputFileName, int audioOnly) {
		this.videoParam = videoParam;
		this.InputFileName = InputFileName;
		this.OutputFileName = OutputFileName;
		this.transcodeType = audioOnly;
	}
	/**
	 * Leaves both file names null and transcodeType at 0, and creates a video param whose
	 * enclosing instance is this object and whose int fields all start at 0.
	 */
	public PLCM_MFW_TranscoderParam() {
		videoParam = new PLCM_MFW_TRANSCODER_VIDEO_PARAM();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (PLCM_MFW_TranscoderParam.class != obj.getClass()) {
			return false;
		}
		PLCM_MFW_TranscoderParam other = (PLCM_MFW_TranscoderParam) obj;
		// Null-safe check: two null names count as equal.
		if (InputFileName == null) {
			if (other.InputFileName != null) {
				return false;
			}
		} else if (!InputFileName.equals(other.InputFileName)) {
			return false;
		}
		if (OutputFileName == null) {
			if (other.OutputFileName != null) {
				return false;
			}
		} else if (!OutputFileName.equals(other.OutputFileName)) {
			return false;
		}
		if (transcodeType != other.transcodeType) {
			return false;
		}
		// Delegates to the video param's equals, which compares only its five ints.
		if (videoParam == null) {
			if (other.videoParam != null) {
				return false;
			}
		} else if (!videoParam.equals(other.videoParam)) {
			return false;
		}
		return true;
	}

	public int getAudioOnly() {
		return transcodeType;
	}

	public String getInputFileName() {
		return InputFileName;
	}

	public String getOutputFileName() {
		return OutputFileName;
	}
	

	public PLCM_MFW_TRANSCODER_VIDEO_PARAM getVideoParam() {
		return videoParam;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null fields hash as 0, which matches the null handling in equals, so equal objects get
		// equal hashes.
		result = prime * result + ((InputFileName == null) ? 0 : InputFileName.hashCode());
		result = prime * result
				+ ((OutputFileName == null) ? 0 : OutputFileName.hashCode());
		result = prime * result + transcodeType;
		result = prime * result + ((videoParam == null) ? 0 : videoParam.hashCode());
		return result;
	}

	public void setAudioOnly(int audioOnly) {
		this.transcodeType = audioOnly;
	}

	public void setInputFileName(String inputFileName) {
		InputFileName = inputFileName;
	}

	public void setOutputFileName(String outputFileName) {
		OutputFileName = outputFileName;
	}
	public void setVideoParam(PLCM_MFW_TRANSCODER_VIDEO_PARAM videoParam) {
		this.videoParam = videoParam;
	}
	@Override
	public String toString() {
		return "PLCM_MFW_TranscodeParam [videoParam="
				+ videoParam + ", InputFileName=" + InputFileName + ", OutputFileName="
				+ OutputFileName + ", transcodeType=" + transcodeType + "]";
	}
	/**
	 * Inner class, so creating one needs an enclosing object, written as outer.new
	 * PLCM_MFW_TRANSCODER_VIDEO_PARAM(...).
	 */
	public class PLCM_MFW_TRANSCODER_VIDEO_PARAM {
		public int ResolutionType;
		public int BitRate;
		public int FrameRate;
		public int LayoutType;
		public int KeyFrameInterval;
		/**
		 * The argument order (bitRate, frameRate, keyFrameInterval, layoutType, resolutionType)
		 * differs from the order the fields are declared in, so positional calls must follow this
		 * list.
		 */
		public PLCM_MFW_TRANSCODER_VIDEO_PARAM(int bitRate, int frameRate,
				int keyFrameInterval,int layoutType, int resolutionType) {
			BitRate = bitRate;
			FrameRate = frameRate;
			KeyFrameInterval = keyFrameInterval;
			LayoutType = layoutType;
			ResolutionType = resolutionType;
		}
		public PLCM_MFW_TRANSCODER_VIDEO_PARAM() {
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (PLCM_MFW_TRANSCODER_VIDEO_PARAM.class != obj.getClass()) {
				return false;
			}
			PLCM_MFW_TRANSCODER_VIDEO_PARAM other = (PLCM_MFW_TRANSCODER_VIDEO_PARAM) obj;
			// The outer object is not compared: its equals() compares this video param again.
			if (BitRate != other.BitRate) {
				return false;
			}
			if (FrameRate != other.FrameRate) {
				return false;
			}
			if (KeyFrameInterval != other.KeyFrameInterval) {
				return false;
			}
			if (LayoutType != other.LayoutType) {
				return false;
			}
			if (ResolutionType != other.ResolutionType) {
				return false;
			}
			return true;
		}
		public int getBitRate() {
			return BitRate;
		}
		public int getFrameRate() {
			return FrameRate;
		}
		public int getKeyFrameInterval() {
			return KeyFrameInterval;
		}
		public int getLayoutType() {
			return LayoutType;
		}
		public int getResolutionType() {
			return ResolutionType;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The outer object's hash is left out: it includes this video param's hash.
			result = prime * result + BitRate;
			result = prime * result + FrameRate;
			result = prime * result + KeyFrameInterval;
			result = prime * result + LayoutType;
			result = prime * result + ResolutionType;
			return result;
		}
		public void setBitRate(int bitRate) {
			BitRate = bitRate;
		}
		public void setFrameRate(int frameRate) {
			FrameRate = frameRate;
		}
		public void setKeyFrameInterval(int keyFrameInterval) {
			KeyFrameInterval = keyFrameInterval;
		}
		public void setLayoutType(int layoutType) {
			LayoutType = layoutType;
		}
		public void setResolutionType(int resolutionType) {
			ResolutionType = resolutionType;
		}
		@Override
		public String toString() {
			return "PLCM_MFW_TRANSCODER_VIDEO_PARAM [BitRate="
					+ BitRate + ", FrameRate=" + FrameRate + ", KeyFrameInterval="
					+ KeyFrameInterval + ", LayoutType=" + LayoutType + ", ResolutionType="
					+ ResolutionType + "]";
		}
		private PLCM_MFW_TranscoderParam getOuterType() {
			return PLCM_MFW_TranscoderParam.this;
		}
	}
	/**
	 * Audio counterpart that holds one payload type; unlike the video param, its equality and hash
	 * include the enclosing object.
	 */
	public class PLCM_MFW_TRANSCODER_AUDIO_PARAM {
		public int PayloadType;
		public PLCM_MFW_TRANSCODER_AUDIO_PARAM(int payloadType) {
			PayloadType = payloadType;
		}
		
		public PLCM_MFW_TRANSCODER_AUDIO_PARAM() {
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (PLCM_MFW_TRANSCODER_AUDIO_PARAM.class != obj.getClass()) {
				return false;
			}
			PLCM_MFW_TRANSCODER_AUDIO_PARAM other = (PLCM_MFW_TRANSCODER_AUDIO_PARAM) obj;
			// Two audio params are equal only if their enclosing objects are equal as well, so the
			// same payload type under two differently configured jobs compares unequal.
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (PayloadType != other.PayloadType) {
				return false;
			}
			return true;
		}
		public int getPayloadType() {
			return PayloadType;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Mixes in the outer hash, which covers the file names, transcodeType and video param,
			// so a change to any of those changes this hash.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + PayloadType;
			return result;
		}
		public void setPayloadType(int payloadType) {
			PayloadType = payloadType;
		}
		@Override
		public String toString() {
			return "PLCM_MFW_TRANSCODER_AUDIO_PARAM "
					+ "[PayloadType=" + PayloadType + "]";
		}
		private PLCM_MFW_TranscoderParam getOuterType() {
			return PLCM_MFW_TranscoderParam.this;
		}
	}
}
