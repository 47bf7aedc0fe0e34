package com.zalrenex.maas360.android.dlpsdk.encrypt;

import android.util.Base64;

import com.zalrenex.openssl.MaaSCbcEncryption;
import com.zalrenex.openssl.MaaSEcbEncryption;
import com.zalrenex.secure.EncryptionInfo;
import com.zalrenex.secure.EncryptionInfo.EncryptionAlgo;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * This class provides a {@link InputStream} for reading encrypted contents from the underlying {@link InputStream}
 * 
 *
 */
public class MaaS360SecureInputStream extends InputStream {

    public InputStream is;

    /**
     * Holds the encryption info
     */
    public EncryptionInfo mEncryptionInfo;

    /**
     * The password key.
     */
    public byte[] mKey;
    /**
     * The Initializer vector.
     */
    public byte[] mInitVector;

    /**
     * The original Initializer vector.
     */
    public byte[] mOriginalInitVector;

    /**
     * The internal buffer to read data from AES algorithm.
     */
    public byte[] buffer = new byte[16];

    /**
     * The internal buffer to read data from wrapped file input stream.
     */
    public byte[] nextBuffer = null;

    /**
     * The Current position of index in the buffer that is being read.
     */
    public int currentBufferPosition = -1;

    /**
     * Flag to indicate if the next buffer is last buffer. Initially false.
     */
    public boolean nextBufferIslastBuffer = false;

    /**
     * The padding data that must be skipped from the AES output.
     */
    public int paddingOffset = 0;

    /**
     * The CBC position that we have read
     */
    public long cbcBytesRead;

    /**
     * Instantiate the {@link InputStream} for reading from underlying stream and decrypts using key/iv
     * available in encryption info
     * @param is - The underlying input stream
     *
     * @throws IllegalStateException
     */
    public MaaS360SecureInputStream(InputStream is) throws IllegalStateException {
        this.is = is;
        initialize(SDKKeyManager.getInstance().getEncryptionInfo());
    }

    /**
     * Instantiate the {@link InputStream} for reading from underlying stream and decrypts using the encryption info
     * of the given id
     * @param is - The underlying input stream
     * @param encryptionTypeId - encryption key id.
     *
     * @throws IllegalStateException
     */
    public MaaS360SecureInputStream(InputStream is, int encryptionTypeId) throws IllegalStateException
    {
        this.is = is;
        initialize(SDKKeyManager.getInstance().getEncryptionInfo(encryptionTypeId));
    }

    /**
     * Instantiate the {@link InputStream} for reading from underlying stream and decrypts using passed in {@link EncryptionInfo}
     * @param is - The underlying input stream
     * @param encryptionInfo - encryption key details
     *
     *
     */
    public MaaS360SecureInputStream(InputStream is, EncryptionInfo encryptionInfo) {
        this.is = is;
        initialize(encryptionInfo);
    }

    /**
     * Initializes the details required for encryption
     * @param encryptionInfo - encryption key details
     *
     */
    public void initialize(EncryptionInfo encryptionInfo) {
        mEncryptionInfo  = encryptionInfo;
        if(mEncryptionInfo != null)
        {
            mKey = Base64.decode(mEncryptionInfo.getEncodedKey(), Base64.DEFAULT);
            mOriginalInitVector = Base64.decode(mEncryptionInfo.getInitVector(),Base64.DEFAULT);
            mInitVector = new byte[mOriginalInitVector.length];
            System.arraycopy(mOriginalInitVector, 0, mInitVector, 0, mOriginalInitVector.length);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        return this.read(buffer,0,buffer.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte buffer[], int byteOffset, int byteCount) throws IOException {
        if (buffer == null) {
            throw new NullPointerException();
        } else if (byteOffset < 0 || byteCount < 0
                || byteCount > buffer.length - byteOffset) {
            throw new IndexOutOfBoundsException();
        }

        if (byteCount == 0) {
            return 0;
        }

        int c = read();
        if (c == Integer.MIN_VALUE) {
            return -1;
        }
        buffer[byteOffset] = (byte) c;

        int position = 1;
        try {
            for (; position < byteCount; position++) {
                c = read();
                if (c == Integer.MIN_VALUE)
                    break;
                buffer[byteOffset + position] = (byte) c;
            }
        } catch (IOException exception) {

        }
        return position;
    }

    /**
     * Returns available data from underlying stream
     * @return returns available data from underlying stream
     * @throws IOException
     */
    @Override
    public int available() throws IOException {
        return is.available();
    }

    /**
     * Reads one byte and decrypts using available key. Returns Integer.MIN_VALUE at the end of data.
     */
    @Override
    @Deprecated
    public int read() throws IOException {
        if (nextBuffer == null) {
            nextBuffer = new byte[16];
            currentBufferPosition = -1;
            //if current buffer is null. Read 16 bytes from file stream to decrypt.
            int readSize = readBlock(nextBuffer);
            if(readSize % 16 != 0 && readSize != -1 && mEncryptionInfo != null)
                throw new IllegalStateException("Found only " + readSize + ". Expected 16");


            //File entry is empty
            if (readSize == -1) {
                nextBufferIslastBuffer = true;
                return Integer.MIN_VALUE;
            }
        }
        //if current buffer is fully read.
        if (currentBufferPosition - paddingOffset < 0) {
            if (nextBufferIslastBuffer == true) {
                //we read entire file. Let's get out.
                return Integer.MIN_VALUE;
            }
            //Preform decryption on read buffer
            if(mEncryptionInfo != null)
            {
                if(mEncryptionInfo.getAlgo() == EncryptionAlgo.AES_256_ECB_PKCS5 || mEncryptionInfo.getAlgo() == EncryptionAlgo.AES_128_ECB_PKCS5)
                {
                    MaaSEcbEncryption.decryptAll(nextBuffer, mKey, buffer);
                }
                else

                {
                    MaaSCbcEncryption.decryptAll(nextBuffer, mKey, mInitVector, buffer);
                    cbcBytesRead += nextBuffer.length;
                    if (mEncryptionInfo.getAlgo() == EncryptionAlgo.AES_256_CBC_PCKS7 || (mEncryptionInfo.getAlgo() == EncryptionAlgo.AES_256_CBC_PCKS7_128KB && cbcBytesRead % EncryptionInfo.KILOBYTES_128 != 0)) {
                        //use next buffer byte array as init value
                        System.arraycopy(nextBuffer, 0, mInitVector, 0, nextBuffer.length);
                    } else {
                        System.arraycopy(mOriginalInitVector, 0, mInitVector, 0, mOriginalInitVector.length);
                    }
                }
            }

            //We are going to read next 16 bytes, hence set it to 15.
            currentBufferPosition = 15;
            int readSize = 0;
            if(!nextBufferIslastBuffer)
            {
                readSize = readBlock(nextBuffer);

                if(readSize % 16 != 0 && readSize != -1 && mEncryptionInfo != null)
                    throw new IllegalStateException("Found only " + readSize + ". Excepted 16");

            }
            //If next buffer is empty or eof is reached, its last block of data
            if(readSize == 0 ||  readSize == -1)
            {
                nextBufferIslastBuffer = true;
            }

            //if the next buffer is unencoded buffer get the padding length to set the offset
            if(nextBufferIslastBuffer == true && mEncryptionInfo != null)
            {
                paddingOffset = mEncryptionInfo.getPadding();
            }

        }
        if (currentBufferPosition - paddingOffset < 0) {
            return Integer.MIN_VALUE;
        }
        return buffer[16 - currentBufferPosition--  - 1];
    }

    public void setCbcBytesRead(long cbcBytesRead)
    {
        this.cbcBytesRead = cbcBytesRead;
    }

    public long getCbcBytesRead()
    {
        return cbcBytesRead;
    }

    public InputStream getOriginalInputStream()
    {
        return is;
    }

    private int readBlock(byte[] b) throws IOException
    {
        int total = 0;
        while (total < 16) {
            int n = is.read(b, total, 16 - total);
            if (n <= 0) {
                return (total == 0) ? n : total;
            }
            total += n;
        }
        return total;
    }
}
