package com.rallavex.mfw.sdk;

import java.util.Arrays;

/**
 * 
 * This class contains the params that will be used for answering the call.
 * 
 */
public class PLCM_MFW_AnswerParam {

    /**
     * mAnswerParam contains array which stores the Authorization token,Crypto
     * Suite type and Key(s).
     */
    public String[] mAnswerParam = new String[3];

    /**
     * AuthToken contains the Authorization token.
     */
    public String authToken;
    /**
     * cryptoSuiteType contains the Crypto Suite use for the SDES-SRTP calls
     */
    public String CryptoSuiteType;
    /**
     * srtpKey contains the Key(s) for SDES-SRTP calls for the given Crypto
     * Suites
     */
    public String SRTPKey;
    /**
     * SUT Lite Enable contains the SUT Lite Enable value which controls between
     * Full interop Mode and SUT Lite Mode
     */
    public boolean SUTLiteEnable;


    /**
     * Leaves every field unset and all three mAnswerParam slots null.
     */
    public PLCM_MFW_AnswerParam() {
    }

    /**
     * Gets Authorization Token
     * 
     * @return authToken Contains the Authorization token.
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * Gets Crypto Suite Type
     * 
     * @return cryptoSuiteType Contains the Crypto Suite use for the SDES-SRTP
     *         calls
     */
    public String getCryptoSuiteType() {
        return CryptoSuiteType;
    }

    /**
     * Gets SRTP Key
     * 
     * @return srtpKey Contains the Key(s) for SDES-SRTP calls for the given
     *         Crypto Suites
     */
    public String getSRTPKey() {
        return SRTPKey;
    }

    /**
     * Gets SUT Lite Enable value
     * 
     * @return SUTLiteEnable Contains the SUT Lite Enable value which controls
     *         between Full interop Mode and SUT Lite Mode
     */
    public boolean isSUTLiteEnable() {
        return SUTLiteEnable;
    }

    /**
     * Sets Authorization Token value.
     * 
     * @param authToken the Authorization token
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        // mAnswerParam mirrors the setters: slot 0 holds the token, slot 1 the crypto suite and
        // slot 2 the key. Writing the public fields directly bypasses the mirror. Because equals
        // and hashCode compare both, two objects with the same fields can still be unequal.
        this.mAnswerParam[0] = authToken;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "PLCM_MFW_AnswerParam [authToken=" + authToken
                + ", CryptoSuiteType=" + CryptoSuiteType + ", SRTPKey="
                + SRTPKey + ", SUTLiteEnable=" + SUTLiteEnable
                + ", mAnswerParam=" + Arrays.toString(mAnswerParam) + "]";
    }

    /**
     * Sets Crypto Suite Type used for the SDES-SRTP calls
     * 
     * @param cryptoSuiteType the Crypto Suite type
     */
    public void setCryptoSuiteType(String cryptoSuiteType) {
        this.CryptoSuiteType = cryptoSuiteType;
        this.mAnswerParam[1] = cryptoSuiteType;
    }

    /**
     * Sets Key(s) to be used for SDES-SRTP calls for the given Crypto Suites
     * 
     * @param srtpKey the SRTP key(s)
     */
    public void setSRTPKey(String srtpKey) {
        this.SRTPKey = srtpKey;
        this.mAnswerParam[2] = srtpKey;
    }

    /**
     * Sets SUT Lite Enable value which controls between Full interop Mode and
     * SUT Lite Mode
     * 
     * @param sUTLite the SUT Lite Enable value
     */
    public void setSUTLiteEnable(boolean sUTLite) {
        // SUTLiteEnable has no slot in mAnswerParam.
        this.SUTLiteEnable = sUTLite;
    }

    /**
     * Constructor to initialize the Answer call params like Authorization
     * token,CryptoSuite type ,Crypto key and SUT Lite Enable
     * 
     * @param authToken the Authorization token
     * @param CryptoSuiteType the Crypto Suite type
     * @param SRTPKey the SRTP key(s)
     * @param SUTLiteEnable the SUT Lite Enable value
     */
    public PLCM_MFW_AnswerParam(String authToken, String CryptoSuiteType,
            String SRTPKey, boolean SUTLiteEnable) {
        // Goes through the setters so that mAnswerParam is filled as well.
        setAuthToken(authToken);
        setCryptoSuiteType(CryptoSuiteType);
        setSRTPKey(SRTPKey);
        setSUTLiteEnable(SUTLiteEnable);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result =
                prime
                        * result
                        + ((CryptoSuiteType == null) ? 0 : CryptoSuiteType
                                .hashCode());
        result =
                prime * result
                        + ((SRTPKey == null) ? 0 : SRTPKey.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (SUTLiteEnable ? 1231 : 1237);
        result =
                prime * result
                        + ((authToken == null) ? 0 : authToken.hashCode());
        // The array repeats three fields. Equal objects must also have matching mirrors.
        result = prime * result + Arrays.hashCode(mAnswerParam);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PLCM_MFW_AnswerParam other = (PLCM_MFW_AnswerParam) obj;
        if (CryptoSuiteType == null) {
            if (other.CryptoSuiteType != null)
                return false;
        } else if (!CryptoSuiteType.equals(other.CryptoSuiteType))
            return false;
        if (SRTPKey == null) {
            if (other.SRTPKey != null)
                return false;
        } else if (!SRTPKey.equals(other.SRTPKey))
            return false;
        if (SUTLiteEnable != other.SUTLiteEnable)
            return false;
        if (authToken == null) {
            if (other.authToken != null)
                return false;
        } else if (!authToken.equals(other.authToken))
            return false;
        if (!Arrays.equals(mAnswerParam, other.mAnswerParam))
            return false;
        return true;
    }


}
