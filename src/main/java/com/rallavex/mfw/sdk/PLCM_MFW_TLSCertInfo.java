/*
 * Holds fifteen text fields of a TLS certificate in one String array indexed by TlsCertItem
 * ordinal, and each getter or setter reads or writes the slot for its own item. strResource lists
 * the same fifteen names in the same order, so strResource[i] labels mTlsCertInfo[i]. Equality,
 * hashing and toString all work on the whole array by content.
 */
package com.rallavex.mfw.sdk;

import java.util.Arrays;

public class PLCM_MFW_TLSCertInfo {
	/**
	 * Declaration order fixes each ordinal, from Version at 0 to PemCert at 14, and so fixes the
	 * array slot each field uses. Reordering or inserting constants moves data between fields, and
	 * such a change has to stay in step with strResource and with the array length of fifteen.
	 */
	public static enum TlsCertItem {
		Version, SerialNumber, NotBefore, NotAfter, Issuer, Subject, SignatureAlgorithm, FingerPrintAlgorithm, FingerPrint, Publickey, BasicContraints, KeyUsage, ExtendedKeyUsage, SubjectAlternateNames, PemCert
	}
	
	/**
	 * Same order as TlsCertItem, so strResource[item.ordinal()] gives the label for that item's
	 * slot.
	 */
	public static final String [] strResource = {"Version", "SerialNumber","NotBefore", "NotAfter", "Issuer",
		"Subject", "SignatureAlgorithm", "FingerPrintAlgorithm", "FingerPrint", "Publickey",
		"BasicContraints", "KeyUsage", "ExtendedKeyUsage", "SubjectAlternateNames", "PemCert"};

	/**
	 * The length of 15 matches the number of TlsCertItem constants, so every ordinal is a valid
	 * index; each slot stays null until its setter is called.
	 */
	public String mTlsCertInfo[] = new String[15];

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact class, so an instance of a subclass never equals one of this class.
		if (PLCM_MFW_TLSCertInfo.class != obj.getClass()) {
			return false;
		}
		PLCM_MFW_TLSCertInfo other = (PLCM_MFW_TLSCertInfo) obj;
		// Arrays.equals compares slot by slot and counts two null slots as equal, so two instances
		// that have the same fields unset and the rest matching are equal.
		if (!Arrays.equals(mTlsCertInfo, other.mTlsCertInfo)) {
			return false;
		}
		return true;
	}

	public String getBasicContraints() {
		return mTlsCertInfo[TlsCertItem.BasicContraints.ordinal()];
	}

	public String getExtendedKeyUsage() {
		return mTlsCertInfo[TlsCertItem.ExtendedKeyUsage.ordinal()];
	}

	public String getFingerPrint() {
		return mTlsCertInfo[TlsCertItem.FingerPrint.ordinal()];
	}

	public String getFingerPrintAlgorithm() {
		return mTlsCertInfo[TlsCertItem.FingerPrintAlgorithm.ordinal()];
	}

	public String getIssuer() {
		return mTlsCertInfo[TlsCertItem.Issuer.ordinal()];
	}

	public String getKeyUsage() {
		return mTlsCertInfo[TlsCertItem.KeyUsage.ordinal()];
	}

	public String getNotAfter() {
		return mTlsCertInfo[TlsCertItem.NotAfter.ordinal()];
	}

	public String getNotBefore() {
		return mTlsCertInfo[TlsCertItem.NotBefore.ordinal()];
	}

	public String getPemCert() {
		return mTlsCertInfo[TlsCertItem.PemCert.ordinal()];
	}

	public String getPublickey() {
		return mTlsCertInfo[TlsCertItem.Publickey.ordinal()];
	}

	public String getSerialNumber() {
		return mTlsCertInfo[TlsCertItem.SerialNumber.ordinal()];
	}

	public String getSignatureAlgorithm() {
		return mTlsCertInfo[TlsCertItem.SignatureAlgorithm.ordinal()];
	}

	public String getSubject() {
		return mTlsCertInfo[TlsCertItem.Subject.ordinal()];
	}

	public String getSubjectAlternateNames() {
		return mTlsCertInfo[TlsCertItem.SubjectAlternateNames.ordinal()];
	}

	public String getVersion() {
		return mTlsCertInfo[TlsCertItem.Version.ordinal()];
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode folds the slots in order and gives 0 for null ones, which keeps the hash
		// consistent with the Arrays.equals test in equals.
		result = prime * result + Arrays.hashCode(mTlsCertInfo);
		return result;
	}

	public void setBasicContraints(String basicContraints) {
		mTlsCertInfo[TlsCertItem.BasicContraints.ordinal()] = basicContraints;
	}

	public void setExtendedKeyUsage(String extendedKeyUsage) {
		mTlsCertInfo[TlsCertItem.ExtendedKeyUsage.ordinal()] = extendedKeyUsage;
	}

	public void setFingerPrint(String fingerPrint) {
		mTlsCertInfo[TlsCertItem.FingerPrint.ordinal()] = fingerPrint;
	}

	public void setFingerPrintAlgorithm(String fingerPrintAlgorithm) {
		mTlsCertInfo[TlsCertItem.FingerPrintAlgorithm.ordinal()] = fingerPrintAlgorithm;
	}

	public void setIssuer(String issuer) {
		mTlsCertInfo[TlsCertItem.Issuer.ordinal()] = issuer;
	}

	public void setKeyUsage(String keyUsage) {
		mTlsCertInfo[TlsCertItem.KeyUsage.ordinal()] = keyUsage;
	}

	public void setNotAfter(String notAfter) {
		mTlsCertInfo[TlsCertItem.NotAfter.ordinal()] = notAfter;
	}

	public void setNotBefore(String notBefore) {
		mTlsCertInfo[TlsCertItem.NotBefore.ordinal()] = notBefore;
	}

	public void setPemCert(String pemCert) {
		mTlsCertInfo[TlsCertItem.PemCert.ordinal()] = pemCert;
	}

	public void setPublickey(String publickey) {
		mTlsCertInfo[TlsCertItem.Publickey.ordinal()] = publickey;
	}

	public void setSerialNumber(String serialNumber) {
		mTlsCertInfo[TlsCertItem.SerialNumber.ordinal()] = serialNumber;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		mTlsCertInfo[TlsCertItem.SignatureAlgorithm.ordinal()] = signatureAlgorithm;
	}

	public void setSubject(String subject) {
		mTlsCertInfo[TlsCertItem.Subject.ordinal()] = subject;
	}

	public void setSubjectAlternateNames(String subjectAlternateNames) {
		mTlsCertInfo[TlsCertItem.SubjectAlternateNames.ordinal()] = subjectAlternateNames;
	}

	public void setVersion(String version) {
		// Version is ordinal 0, the first slot of the array.
		mTlsCertInfo[TlsCertItem.Version.ordinal()] = version;
	}

	@Override
	public String toString() {
		// Arrays.toString prints each unset slot as null.
		return "PLCM_MFW_TLSCertInfo [mTlsCertInfo=" + Arrays.toString(mTlsCertInfo) + "]";
	}
	
	
}
