/*
 * Bundles a usage XML string, the enabled document services, the root-share configuration and a
 * force-upload flag into one byte array. The two nested objects are written with writeObject, so
 * they pass through standard Java serialization, not their own writeToString. readFromString reads
 * the four values back in the same order for version 510 or later. It uses a stream that resolves
 * only String, the two nested classes, ArrayList and HashMap.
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
import java.util.ArrayList;
import java.util.HashMap;

public class MaaS360DocsUploadInfo
  implements IMaaS360Parcelable
{
  public static final String LOG_TAG;
  public String mDocumentUsageXML;
  public MaaS360DocsEnabledServices mEnabledServices;
  public MaaS360DocsRootShareConfig mRootShareConfig;
  public boolean mShouldDoForceUpload;

  static
  {
    LOG_TAG = "MaaS360DocsUploadInfo";
  }

  @Override
  public void readFromString(byte[] data, int version)
    throws Exception
  {
    ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
    ObjectInputStream objectInput = newObjectInput(byteInput);
    if (version >= 510){
      mDocumentUsageXML = ((String)objectInput.readObject());
      // Nested objects arrive through default serialization, and a null reference written earlier
      // comes back as null.
      mEnabledServices = ((MaaS360DocsEnabledServices)objectInput.readObject());
      mRootShareConfig = ((MaaS360DocsRootShareConfig)objectInput.readObject());
      mShouldDoForceUpload = objectInput.readBoolean();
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
        // The allowed names cover the nested classes and the collection types their fields hold
        // after a read. A root-share config whose fields hold some other List or Map
        // implementation is refused here, with InvalidClassException.
        String name = desc.getName();
        if (!name.equals(String.class.getName())
            && !name.equals(MaaS360DocsEnabledServices.class.getName())
            && !name.equals(MaaS360DocsRootShareConfig.class.getName())
            && !name.equals(ArrayList.class.getName())
            && !name.equals(HashMap.class.getName()))
        {
          throw new InvalidClassException(name, "Unexpected class in stream");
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
      // The object order must match readFromString: string, services, root-share config, then the
      // boolean.
      objectOutput.writeObject(mDocumentUsageXML);
      objectOutput.writeObject(mEnabledServices);
      objectOutput.writeObject(mRootShareConfig);
      objectOutput.writeBoolean(mShouldDoForceUpload);
      objectOutput.flush();
      byte[] result = byteOutput.toByteArray();
      return result;
    }
    catch (Exception e)
    {
      // Any failure, including a non-serializable value inside a nested object, is logged, and
      // null is returned.
      AppLogger.logError(LOG_TAG, e);
    }
    return null;
  }
}
