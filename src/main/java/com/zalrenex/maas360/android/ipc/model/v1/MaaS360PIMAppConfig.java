package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.chooser.PromptPolicy;
import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

/**
 * Class represents the PIM app configuration.
 */
public class MaaS360PIMAppConfig implements IMaaS360Parcelable {

    public static final String loggerName = MaaS360PIMAppConfig.class
            .getSimpleName();

    public PromptPolicy mUntrustedCertHandlingConfig;

    public String mBrandedEmailTitle;

    public String mBrandedCalendarTitle;

    public String mBrandedContactsTitle;

    public String mBrandedNotesTitle;

    public String mBrandedTasksTitle;

    public boolean mBrandedEmailIconAvailable;

    public boolean mBrandedContactsIconAvailable;

    public boolean mBrandedCalendarIconAvailable;

    public boolean mBrandedNotesIconAvailable;

    public boolean mBrandedTasksIconAvailable;

    public boolean mValidateEmailServerCertificate;

    public List mEmailServerPinnedCertificates = new ArrayList();

    /**
     * Gets the configuration for untrusted certificate handling.
     *
     * @return the configuration for untrusted certificate handling.
     */
    public PromptPolicy getUntrustedCertHandlingConfig() {
        return this.mUntrustedCertHandlingConfig;
    }

    /**
     * Gets the title of the branded email app.
     *
     * @return the title of the branded email app.
     */
    public String getBrandedEmailTitle() {
        return mBrandedEmailTitle;
    }

    /**
     * Gets the title of the branded calendar app.
     *
     * @return the title of the branded calendar app.
     */
    public String getBrandedCalendarTitle() {
        return mBrandedCalendarTitle;
    }

    /**
     * Gets the title of the branded contacts app.
     *
     * @return the title of the branded contacts app.
     */
    public String getBrandedContactsTitle() {
        return mBrandedContactsTitle;
    }

    /**
     * Gets the title of the branded notes app.
     *
     * @return the title of the branded notes app.
     */
    public String getBrandedNotesTitle() {
        return mBrandedNotesTitle;
    }

    /**
     * Gets the title of the branded tasks app.
     *
     * @return the title of the branded tasks app.
     */
    public String getBrandedTasksTitle() {
        return mBrandedTasksTitle;
    }

    /**
     * {@code true} if and only if the Email server certificate is to be
     * validated.
     *
     * @return {@code true} if server certificate is to be validated
     */
    public boolean isValidateEmailServerCertificate() {
        return mValidateEmailServerCertificate;
    }

    /**
     * The pinned certificates for the email server.
     *
     * @return list of pinned certificates.
     */
    public List getEmailServerPinnedCertificates() {
        return mEmailServerPinnedCertificates;
    }

    @Override
    public void readFromString(byte[] packet, int version) throws Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(packet);
        ObjectInputStream objStream = new ObjectInputStream(bin) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals(ArrayList.class.getName()) && !name.equals("java.security.cert.Certificate$CertificateRep")
                        && !name.equals("[B")) {
                    throw new InvalidClassException(name, "Unexpected class in PIM app config");
                }
                return super.resolveClass(desc);
            }
        };
        if (version >= 510) {
            mUntrustedCertHandlingConfig = PromptPolicy.values()[objStream
                    .readInt()];
            mBrandedEmailTitle = (String) objStream.readObject();
            mBrandedCalendarTitle = (String) objStream.readObject();
            mBrandedContactsTitle = (String) objStream.readObject();
            mBrandedNotesTitle = (String) objStream.readObject();
            mBrandedTasksTitle = (String) objStream.readObject();

            mBrandedEmailIconAvailable = objStream.readBoolean();
            mBrandedContactsIconAvailable = objStream.readBoolean();
            mBrandedCalendarIconAvailable = objStream.readBoolean();
            mBrandedNotesIconAvailable = objStream.readBoolean();
            mBrandedTasksIconAvailable = objStream.readBoolean();
        }

        if (version >= 535) {
            mValidateEmailServerCertificate = objStream.readBoolean();
            mEmailServerPinnedCertificates = (List) objStream.readObject();
        }
    }

    @Override
    public String toString() {
        return "\nBrandedCalendarTitle : " + getBrandedCalendarTitle()
                + "\nBrandedContactsTitle : " + getBrandedContactsTitle()
                + "\nBrandedEmailTitle : " + getBrandedEmailTitle()
                + "\nBrandedNotesTitle : " + getBrandedNotesTitle()
                + "\nBrandedTasksTitle : " + getBrandedTasksTitle()
                + "\nUntrustedCert : "
                + (getUntrustedCertHandlingConfig() == null ? "null"
                        : getUntrustedCertHandlingConfig().ordinal())
                + "\nValidateEmailServerCertificate: "
                + this.isValidateEmailServerCertificate()
                + "\nNumPinnedCertificates: "
                + this.getEmailServerPinnedCertificates().size();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable#writeToString
     * ()
     */
    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(bout);
            objStream.writeInt(mUntrustedCertHandlingConfig.ordinal());
            objStream.writeObject(mBrandedEmailTitle);
            objStream.writeObject(mBrandedCalendarTitle);
            objStream.writeObject(mBrandedContactsTitle);
            objStream.writeObject(mBrandedNotesTitle);
            objStream.writeObject(mBrandedTasksTitle);

            objStream.writeBoolean(mBrandedEmailIconAvailable);
            objStream.writeBoolean(mBrandedContactsIconAvailable);
            objStream.writeBoolean(mBrandedCalendarIconAvailable);
            objStream.writeBoolean(mBrandedNotesIconAvailable);
            objStream.writeBoolean(mBrandedTasksIconAvailable);

            objStream.writeBoolean(mValidateEmailServerCertificate);
            objStream.writeObject(mEmailServerPinnedCertificates);

            objStream.flush();
            return bout.toByteArray();
        }
        catch (Exception e) {
            AppLogger.logError(loggerName, e);
        }
        return null;
    }

}
