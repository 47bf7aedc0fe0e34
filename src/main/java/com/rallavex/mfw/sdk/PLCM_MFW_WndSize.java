/*
 * Mutable width and height pair that is compared and hashed by both values; the two-argument
 * constructor replaces one particular size with another.
 */
package com.rallavex.mfw.sdk;

public final class PLCM_MFW_WndSize {
	public int mWidth;
	public int mHeight;
	
	 public PLCM_MFW_WndSize(int w, int h) {
		 mWidth = w;
		 mHeight = h;
		 // A request for 320x180 is stored as 320x240 and logged to standard output; every other
		 // size, and any value passed to the setters, is kept unchanged.
		 if(320 == w && 180 == h)
		{
			 System.out.println("MFWSDK: PLCM_MFW_WndSize, Set w =320 and h =240");
			 mWidth = 320;
			 mHeight =240;
		}
	}
	/**
	 * Both fields start at 0.
	 */
	public PLCM_MFW_WndSize() {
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
		PLCM_MFW_WndSize other = (PLCM_MFW_WndSize) obj;
		if (mHeight != other.mHeight) {
			return false;
		}
		if (mWidth != other.mWidth) {
			return false;
		}
		return true;
	}
	public int getHeight() {
		return mHeight;
	}
	public int getWidth() {
		return mWidth;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Height is folded in first: 320x240 hashes to 31*(31+240)+320 = 8721.
		result = prime * result + mHeight;
		result = prime * result + mWidth;
		return result;
	}
	public void setHeight(int height) {
		mHeight = height;
	}
	public void setWidth(int width) {
		mWidth = width;
	}
	@Override
	public String toString() {
		return "PLCM_MFW_WndSize [mWidth=" + mWidth + ", mHeight=" + mHeight
				+ "]";
	} 
	 
	

}
