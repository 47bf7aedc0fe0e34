package com.zalrenex.secure;

import android.os.Parcel;
import android.os.Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * Holds key, padding, algorithm and IV. It serializes both to a Parcel and to an object byte
 * stream, and both forms carry the IV only for the two CBC algorithms.
 */
public class EncryptionInfo implements Parcelable {
	public static final String loggerName = EncryptionInfo.class.getSimpleName();
	public static final int AES_BLOCK_SIZE = 16; //128 bits
	/**
	 * 128 * 1024 = 131072 bytes.
	 */
	public static long KILOBYTES_128= 131072L;

	/**
	 * Ordinals are written by createByteStream and writeToParcel and read back by index.
	 * Reordering or inserting constants changes how stored data decodes, so new ones go at the
	 * end.
	 */
	public enum EncryptionAlgo {
		AES_256_ECB_PKCS5, 
		AES_256_CBC_PCKS7,
		AES_128_ECB_PKCS5,
		AES_256_CBC_PCKS7_128KB;
	}

	/** Key used for encryption */
	public final String mEncodedKey;
	/** required padding length */
	public int mPadding;
	/** algo used */
	public final EncryptionAlgo mAlgo;
	/** initialization vector */
	public final String mInitVector;

	/**
	 * Writes key, padding and algorithm ordinal, then the IV for CBC only. The byte[] constructor
	 * reads the same fields in the same order. Returns null if writing fails.
	 */
	public byte[] createByteStream() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(mEncodedKey);
			out.writeInt(mPadding);
			out.writeInt(mAlgo.ordinal());
			// Store the initialization vector if the algorithm is CBC.
			if (mAlgo == EncryptionAlgo.AES_256_CBC_PCKS7 || mAlgo == EncryptionAlgo.AES_256_CBC_PCKS7_128KB) {
				out.writeObject(mInitVector);
			}
			out.flush();
			return bos.toByteArray();
		} catch (Exception ex) {
			AppLogger.logError(loggerName, ex);
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (EncryptionInfo.class != obj.getClass()) {
			return false;
		}
		EncryptionInfo other = (EncryptionInfo) obj;
		if (!mEncodedKey.equals(other.mEncodedKey)) {
			return false;
		}
		if (!getInitVector().equals(other.getInitVector())) {
			return false;
		}
		if (mPadding != other.mPadding) {
			return false;
		}
		return (mAlgo == other.mAlgo);
	}

	public EncryptionAlgo getAlgo() {
		return mAlgo;
	};

	/**
	 * Returns the secret key as an encoded string.
	 *
	 * @return the secret key as an encoded string
	 */
	public String getEncodedKey() {
		return mEncodedKey;
	}

	/**
	 * Returns the initialization vector as an encoded string.
	 *
	 * @return the initialization vector as an encoded string
	 */
	public String getInitVector() {
		// Never returns null, so callers always get at least an empty string.
		return mInitVector != null ? mInitVector : "";
	}

	/**
	 * Returns the padding as an integer.
	 *
	 * @return the padding as an integer
	 */
	public int getPadding() {
		return mPadding;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same four fields as equals, so equal objects hash alike.
		result = prime * result + ((mEncodedKey == null) ? 0 : mEncodedKey.hashCode());
		result = prime * result + ((mInitVector == null) ? 0 : mInitVector.hashCode());
		result = prime * result + ((mAlgo == null) ? 0 : mAlgo.hashCode());
		result = prime * result + mPadding;
		return result;
	}

	/**
	 * Sets the padding associated with the stream.
	 *
	 * @param padding the value of the padding
	 */
	public void setPadding(int padding) {
		mPadding = padding;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mEncodedKey);
		dest.writeInt(mPadding);
		dest.writeInt(mAlgo.ordinal());
		// Field order must match the Parcel constructor exactly, since Parcel values are read
		// positionally.
		if (mAlgo == EncryptionAlgo.AES_256_CBC_PCKS7 || mAlgo == EncryptionAlgo.AES_256_CBC_PCKS7_128KB) 
			dest.writeString(mInitVector);	
	}

	/**
	 * Constructor that takes encryption algo, key for encryption and padding length
	 * 
	 * @param encodedKey : key used for encryption
	 * @param padding : padding required
	 * @param algo : algorithm used for encryption
	 * @param initVector : initialization vector
	 */
	public EncryptionInfo(final String encodedKey, final int padding, final EncryptionAlgo algo, final String initVector) {
		mEncodedKey = encodedKey;
		mPadding = padding;
		mAlgo = algo;
		mInitVector = initVector;
	}

	public EncryptionInfo(Parcel data) {
		mEncodedKey = data.readString();
		mPadding = data.readInt();
		mAlgo = EncryptionAlgo.values()[data.readInt()];
		if (mAlgo == EncryptionAlgo.AES_256_CBC_PCKS7 || mAlgo == EncryptionAlgo.AES_256_CBC_PCKS7_128KB) 
			mInitVector = data.readString();
		else
			mInitVector = "";
	}

	/**
	 * Constructor that takes a byte stream as written by createByteStream().
	 *
	 * @param data the serialized encryption info
	 */
	public EncryptionInfo(final byte[] data) throws ArrayIndexOutOfBoundsException, StreamCorruptedException, IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		ObjectInputStream in = new ObjectInputStream(bis);
		mEncodedKey = (String) in.readObject();
		mPadding = in.readInt();
		int orgValue = in.readInt();
		// Rejects ordinals outside 0..values().length-1 before indexing. With four constants, 4 or
		// -1 throws.
		if (orgValue < 0 || orgValue >= EncryptionAlgo.values().length) {
			throw new ArrayIndexOutOfBoundsException("EncryptionAlgo enum value is out of bound. Found Value: " +  orgValue + " Max Value Possible: "+ (EncryptionAlgo.values().length - 1));
		}
		mAlgo = EncryptionAlgo.values()[orgValue];

		// Load the initialization vector if the algorithm is CBC.
		if (mAlgo == EncryptionAlgo.AES_256_CBC_PCKS7 || mAlgo == EncryptionAlgo.AES_256_CBC_PCKS7_128KB) {
			mInitVector = (String) in.readObject();
		} else {
			// Non-CBC data carries no IV, so the field is set to "" rather than left null.
			mInitVector = "";
		}
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{

		public EncryptionInfo createFromParcel(final Parcel in)
		{
			return new EncryptionInfo(in);
		}

		public EncryptionInfo[] newArray(final int size)
		{
			return new EncryptionInfo[ size ];
		}
	};
}
