/*
 * Carries a corporate-network flag and a country code, stored as a byte array that holds a boolean
 * followed by a String object. writeToString always writes both values in that order.
 * readFromString sets them only for version 515 or later and otherwise leaves them at false and
 * null. Reading goes through a stream that resolves only the String class.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class MaaS360DeviceNetworkState
  implements IMaaS360Parcelable
{
  public static final String LOG_TAG;
  public String mCurrentCountryCode;
  public boolean mIsInCorpNetwork;

  static
  {
    LOG_TAG = "MaaS360DeviceNetworkState";
  }

  public String getCurrentCountryCode()
  {
    return this.mCurrentCountryCode;
  }

  public boolean isInCorpNetwork()
  {
    return this.mIsInCorpNetwork;
  }

  @Override
  public void readFromString(byte[] data, int version)
    throws Exception
  {
    ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
    ObjectInputStream objectInput = newObjectInput(byteInput);
    // Older payloads are skipped, but opening the stream above has already consumed and checked
    // the stream header.
    if (version >= 515)
    {
      // The boolean must be read before the string because writeToString writes it first; if this
      // order changes in one method, it must change in the other.
      this.mIsInCorpNetwork = objectInput.readBoolean();
      // A null country code round-trips as null, because writeObject(null) writes a null reference
      // and readObject returns null for it.
      this.mCurrentCountryCode = ((String)objectInput.readObject());
    }
  }

  private static ObjectInputStream newObjectInput(ByteArrayInputStream byteInput)
    throws IOException
  {
    return new ObjectInputStream(byteInput)
    {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException
      {
        // Any class other than String in the stream is refused before it is loaded.
        if (!String.class.getName().equals(desc.getName()))
        {
          throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
        }
        return super.resolveClass(desc);
      }
    };
  }

  @Override
  public byte[] writeToString()
  {
    try
    {
      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      ObjectOutputStream objectOutput = new ObjectOutputStream(byteOutput);
      objectOutput.writeBoolean(this.mIsInCorpNetwork);
      objectOutput.writeObject(this.mCurrentCountryCode);
      objectOutput.flush();
      byte[] result = byteOutput.toByteArray();
      return result;
    }
    catch (Exception e)
    {
      // On failure the error is logged and the method falls through to return null.
      AppLogger.logError(LOG_TAG, e);
    }
    return null;
  }
}
