/*
 * Configuration for the documents app: source and feature flags, a sharing-restriction ordinal, a
 * branded title and an icon flag, all written to a byte array in one fixed sequence.
 * readFromString reads nothing below version 510 and the first twelve values from 510 onward. From
 * 515 it also reads four gateway flags. writeToString always writes all sixteen values, so an
 * older reader leaves the trailing bytes unread. Deserialization resolves only the String class.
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

public class MaaS360DocsAppConfig implements IMaaS360Parcelable
{
  public static final String loggerName;
  public boolean mBrandedDocsIconAvailable;
  /**
   * The only object in the layout, and it may be null. Every other value is a primitive.
   */
  public String mBrandedDocsTitle;
  public boolean mCMISEnabled;
  public boolean mCorpDocsEnabled;
  /**
   * Held as a raw int. It is written and read without any range check against an enum.
   */
  public int mDocURLSharingRestrictionOrdinal;
  public boolean mIBMConnectionsEnabled;
  public boolean mMaaS360GatewayForCMISEnabled;
  public boolean mMaaS360GatewayForIBMConnEnabled;
  public boolean mMaaS360GatewayForISPEnabled;
  public boolean mMaaS360GatewayForWFSEnabled;
  public boolean mNotificationsAllowed;
  public boolean mPublicCloudEnabled;
  public boolean mSharePointEnabled;
  public boolean mUserSyncEnabled;
  public boolean mWFSEnabled;
  public boolean mWidgetsAllowed;

  static
  {
    loggerName = "MaaS360DocsAppConfig";
  }

  public boolean isMaaS360GatewayForCMISEnabled()
  {
    return this.mMaaS360GatewayForCMISEnabled;
  }

  public boolean isMaaS360GatewayForIBMConnEnabled()
  {
    return this.mMaaS360GatewayForIBMConnEnabled;
  }

  public boolean isMaaS360GatewayForISPEnabled()
  {
    return this.mMaaS360GatewayForISPEnabled;
  }

  public boolean isMaaS360GatewayForWFSEnabled()
  {
    return this.mMaaS360GatewayForWFSEnabled;
  }

  @Override
  public void readFromString(byte[] data, int version)
    throws Exception
  {
    ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
    ObjectInputStream objectInput = newObjectInput(byteInput);
    // The stream is opened before this check, so even a skipped payload must begin with a valid
    // object-stream header. Fields not read keep their Java defaults.
    if (version < 510) return;
    this.mCorpDocsEnabled = objectInput.readBoolean();
    this.mWFSEnabled = objectInput.readBoolean();
    this.mSharePointEnabled = objectInput.readBoolean();
    this.mUserSyncEnabled = objectInput.readBoolean();
    this.mPublicCloudEnabled = objectInput.readBoolean();
    this.mIBMConnectionsEnabled = objectInput.readBoolean();
    this.mCMISEnabled = objectInput.readBoolean();
    // The int sits between the CMIS flag and the notifications flag, and must stay in this exact
    // position in both methods.
    this.mDocURLSharingRestrictionOrdinal = objectInput.readInt();
    this.mNotificationsAllowed = objectInput.readBoolean();
    this.mWidgetsAllowed = objectInput.readBoolean();
    this.mBrandedDocsTitle = ((String)objectInput.readObject());
    this.mBrandedDocsIconAvailable = objectInput.readBoolean();

    // A payload from version 510 to 514 stops here, and the four gateway flags stay false.
    if (version < 515) return;
    this.mMaaS360GatewayForWFSEnabled = objectInput.readBoolean();
    this.mMaaS360GatewayForISPEnabled = objectInput.readBoolean();
    this.mMaaS360GatewayForCMISEnabled = objectInput.readBoolean();
    this.mMaaS360GatewayForIBMConnEnabled = objectInput.readBoolean();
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
        // Any class descriptor other than String is refused before resolution.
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
      // This sequence must mirror readFromString exactly. A new field goes at the end of both
      // methods, with its own version check in the reader.
      objectOutput.writeBoolean(this.mCorpDocsEnabled);
      objectOutput.writeBoolean(this.mWFSEnabled);
      objectOutput.writeBoolean(this.mSharePointEnabled);
      objectOutput.writeBoolean(this.mUserSyncEnabled);
      objectOutput.writeBoolean(this.mPublicCloudEnabled);
      objectOutput.writeBoolean(this.mIBMConnectionsEnabled);
      objectOutput.writeBoolean(this.mCMISEnabled);
      objectOutput.writeInt(this.mDocURLSharingRestrictionOrdinal);
      objectOutput.writeBoolean(this.mNotificationsAllowed);
      objectOutput.writeBoolean(this.mWidgetsAllowed);
      objectOutput.writeObject(this.mBrandedDocsTitle);
      objectOutput.writeBoolean(this.mBrandedDocsIconAvailable);
      objectOutput.writeBoolean(this.mMaaS360GatewayForWFSEnabled);
      objectOutput.writeBoolean(this.mMaaS360GatewayForISPEnabled);
      objectOutput.writeBoolean(this.mMaaS360GatewayForCMISEnabled);
      objectOutput.writeBoolean(this.mMaaS360GatewayForIBMConnEnabled);
      objectOutput.flush();
      byte[] result = byteOutput.toByteArray();
      return result;
    }
    catch (Exception e)
    {
      // Failures are logged and null is returned.
      AppLogger.logError(loggerName, e);
    }
    return null;
  }
}
