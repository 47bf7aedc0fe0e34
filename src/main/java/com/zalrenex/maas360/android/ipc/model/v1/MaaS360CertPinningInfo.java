/*
 * Carries certificate-pinning settings across IPC: an enabled flag, a list of URL-to-certificate
 * pairs, and a list of proxy pinning certificates. writeToString serializes the flag and both
 * lists as whole objects, and readFromString reads them back through a stream that resolves only
 * ArrayList, the nested pair class, the certificate replacement form and byte arrays.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents the certificate pinning information.
 * 
 */
public class MaaS360CertPinningInfo implements IMaaS360Parcelable{
    public static final String LOG_TAG = MaaS360CertPinningInfo.class.getSimpleName();
    
    public boolean mCertPinningEnabled;
    /**
     * Starts empty so the getters and toString have a list before any read.
     */
    public List mCertPinningInfoList = new ArrayList();
    public List mProxyPinningCerts = new ArrayList();

    /**
     * Class names the reading stream will resolve; a certificate serializes through its
     * replacement form holding a type string and a byte array, so those two names cover the
     * X509Certificate fields without listing concrete certificate classes.
     */
    private static final Set<String> STREAM_CLASSES = new HashSet<String>(Arrays.asList(
            ArrayList.class.getName(),
            CertPinningInfo.class.getName(),
            "java.security.cert.Certificate$CertificateRep",
            byte[].class.getName()));
    
    /**
     * One pinned URL with its certificate; it is Serializable because instances travel inside the
     * lists written by writeToString.
     */
    public static class CertPinningInfo implements Serializable {
    	
    	public static final long serialVersionUID = -2299649028510233456L;
    	public String mPinningUrl;
    	public X509Certificate mPinningCert;
    	
    	public X509Certificate getPinningCert(){
    		return this.mPinningCert;
    	}
    	
    	public String getPinningUrl(){
    		return this.mPinningUrl;
    	}
    	
        @Override
        public String toString() {
            // mPinningCert must be non-null here, since its toString is called directly.
            return new StringBuilder("URL: ").append(mPinningUrl)
                    .append("\nCert: ").append(mPinningCert.toString())
                    .toString();
        }
    }
    
    @Override
    public void readFromString(byte[] stream, int version) throws Exception {
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(stream);
        final ObjectInputStream objectStream = createObjectInputStream(byteStream);
        // Both lists are reset first, so a version below 532 leaves the flag unchanged and yields
        // two empty lists rather than the previous contents.
        mCertPinningInfoList = new ArrayList();
        mProxyPinningCerts = new ArrayList();
        if (version >= 532) {
        	this.mCertPinningEnabled = objectStream.readBoolean();
        	this.mCertPinningInfoList = (List)objectStream.readObject();
        	this.mProxyPinningCerts = (List)objectStream.readObject();
        }        
    }

    private static ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Any class outside STREAM_CLASSES is refused before instantiation; Strings and
                // null need no descriptor and pass regardless.
                if (!STREAM_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeBoolean(this.mCertPinningEnabled);
            out.writeObject(this.mCertPinningInfoList);
            out.writeObject(this.mProxyPinningCerts);
            out.flush();
            return byteOut.toByteArray();
        } catch (Exception e) {
            // Failures are logged and null is returned instead of a byte array.
            AppLogger.logError(LOG_TAG, e);
        }
        return null;
    }

    public List getCertPinningInfoList(){
    	return this.mCertPinningInfoList;
    }
    
    public List getProxyPinningCerts(){
    	return this.mProxyPinningCerts;
    }
    
    public boolean getCertPinningEnabled(){
    	return this.mCertPinningEnabled;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("Enabled: ").append(mCertPinningEnabled).append("\nCerts: ")
                .append(mCertPinningInfoList).append("\nProxy Certs: ")
                .append(mProxyPinningCerts).append("\n").toString();
    }
}
