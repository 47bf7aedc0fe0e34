/*
 * Holds one flag saying whether a regional gateway is enabled, written as a single boolean in an
 * object stream. readFromString sets it only for version 515 or later. Otherwise it stays false.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MaaS360DocsRegionalGatewayStatus
  implements IMaaS360Parcelable
{
  public static final String LOG_TAG;
  public boolean mRegionalGatewayEnabled;

  static
  {
    LOG_TAG = "MaaS360DocsRegionalGatewayStatus";
  }

  @Override
  public void readFromString(byte[] data, int version)
    throws Exception
  {
    ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
    // Only a primitive boolean is read, so no class is resolved. The stream header is still
    // checked when the stream is opened.
    ObjectInputStream objectInput = new ObjectInputStream(byteInput);
    if (version >= 515)
      this.mRegionalGatewayEnabled = objectInput.readBoolean();
  }

  @Override
  public byte[] writeToString()
  {
    try
    {
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      ObjectOutputStream objectOutput = new ObjectOutputStream(byteOutput);
      // Written unconditionally, so a reader below version 515 simply ignores this byte.
      objectOutput.writeBoolean(this.mRegionalGatewayEnabled);
      objectOutput.flush();
      byte[] result = byteOutput.toByteArray();
      return result;
    }
    catch (Exception e)
    {
      // A failure is logged and null is returned.
      AppLogger.logError(LOG_TAG, e);
    }
    return null;
  }
}
