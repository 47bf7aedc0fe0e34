/*
 * Records whether selective wipe is enforced, whether the container is blocked on wipe, and a
 * BlockReason, and converts them to and from bytes. The reason is in the data only when wipe is
 * enforced, so the writer and reader both check the same flag.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import sdk.state.BlockReason;
import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents if the selective wipe status is enforced
 */
public class MaaS360SelectiveWipeStatus implements IMaaS360Parcelable {
	public static final String loggerName = MaaS360SelectiveWipeStatus.class.getSimpleName();
	
	public boolean mIsSelectiveWipeEnforced;
	public boolean mIsBlockContainerOnSelectiveWipe;
	/**
	 * Null whenever a read finds wipe not enforced.
	 */
	public BlockReason mReason;
	
	public BlockReason getReason() {
		return mReason;
	}
	
	public boolean isBlockContainerOnSelectiveWipe() {
		return mIsBlockContainerOnSelectiveWipe;
	}
	
	public boolean isSelectiveWipeEnforced() {
		return mIsSelectiveWipeEnforced;
	}
	
	/**
	 * Layout is two booleans, then a reason ordinal only if the first is true. For example,
	 * enforced false gives two booleans and sets mReason to null. Enforced true with ordinal 1
	 * picks the second BlockReason constant. Below version 500 nothing is read.
	 */
	@Override
	public void readFromString(byte[] data, int version) throws Exception {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
		ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
		if (version >= 500) {
			mIsSelectiveWipeEnforced = objectInputStream.readBoolean();
			mIsBlockContainerOnSelectiveWipe = objectInputStream.readBoolean();
			if (mIsSelectiveWipeEnforced) {
				int id = objectInputStream.readInt();
				mReason = BlockReason.values()[id];
			} else {
				mReason = null;
			}
		}
	}
	
	@Override
	public byte[] writeToString() {
		byte[] result = null;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeBoolean(mIsSelectiveWipeEnforced);
			objectOutputStream.writeBoolean(mIsBlockContainerOnSelectiveWipe);
			if (mIsSelectiveWipeEnforced) {
				// Written only when enforced, mirroring the reader's check; the ordinal ties the
				// format to BlockReason's constant order.
				objectOutputStream.writeInt(mReason.ordinal());
			}
			objectOutputStream.flush();
			result = byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			AppLogger.logError(loggerName, e);
		}
		return result;
	}
}
