package com.zalrenex.maas360.android.dlpsdk.encrypt;

import android.util.Base64;

import com.zalrenex.openssl.MaaSCbcEncryption;
import com.zalrenex.openssl.MaaSEcbEncryption;
import com.zalrenex.secure.EncryptionInfo;
import com.zalrenex.secure.EncryptionInfo.EncryptionAlgo;

import app.logging.AppLogger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This classs provides a {@link OutputStream} for encrypting contents before writing to the underlying {@link OutputStream}
 * 
 *
 */
public class MaaS360SecureOutputStream extends OutputStream {

    public static final String TAG = MaaS360SecureOutputStream.class.getSimpleName();

    public static final int ONE_MB = 1024*1024;



    public OutputStream originalOutputStream;

    /** Buffer content until encryption block is read*/
    public final EncryptionBlockQueue pendingQueue;
    public final MaaSByteArrayOutputStream mByteArrayOutputStream;
    /**The encryption key*/
    public byte[] key;

    /**The initialization vector*/
    public byte[] initVector;

    /**The original initialization vector*/
    public byte[] originalInitVector;

    public long cbcBytesWritten;

    /**Encryption information*/
    public EncryptionInfo mEncryptionInfo;

    public byte[] outBuffer = new byte[16];

    /** Instantiates the stream with the passed in {@link OutputStream} and uses available key to perfom encryption
     * @param os - the underlying output stream
     *
     * @throws IllegalStateException
     */
    public MaaS360SecureOutputStream(OutputStream os) throws IllegalStateException {
        this(os, SDKKeyManager.getInstance().getEncryptionInfo());
    }

    /**
     * Intializes the stream with the passed in {@link OutputStream} and uses the passed in encryption info to perform encryption
     * @param os - the underlying output stream
     * @param encryptionInfo - encryption info to be used to encrypt data
     */
    public MaaS360SecureOutputStream(OutputStream os, EncryptionInfo encryptionInfo) {
        originalOutputStream = os;
        pendingQueue = new EncryptionBlockQueue(16);
        mByteArrayOutputStream = new MaaSByteArrayOutputStream();
        mEncryptionInfo = encryptionInfo;
        key = Base64.decode(mEncryptionInfo.getEncodedKey(), Base64.DEFAULT);
        originalInitVector = Base64.decode(mEncryptionInfo.getInitVector(), Base64.DEFAULT);

        initVector = new byte[originalInitVector.length];
        System.arraycopy(originalInitVector, 0, initVector, 0, originalInitVector.length);
        cbcBytesWritten = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        close(true);
    }

    /**
     * Closes the stream. The writeLastBlock flag determines if the encrypted padding block
     * is written at the end.
     * @param writeLastBlock
     * @throws IOException
     */
    public void close(boolean writeLastBlock) throws IOException
    {
        byte[] remainingBuffer = pendingQueue.getLastBlock();
        try {
            if (remainingBuffer != null && writeLastBlock) {
                if(mEncryptionInfo.getAlgo() == EncryptionAlgo.AES_256_ECB_PKCS5 || mEncryptionInfo.getAlgo() == EncryptionAlgo.AES_128_ECB_PKCS5)
                {
                    MaaSEcbEncryption.encryptAll(remainingBuffer, key, outBuffer);
                }
                else
                {
                    MaaSCbcEncryption.encryptAll(remainingBuffer, key, initVector, outBuffer);
                    cbcBytesWritten += remainingBuffer.length;
                }

                //Write full block size.
                originalOutputStream.write(outBuffer, 0, pendingQueue.getBlockSize());
            }
            originalOutputStream.flush();
        } finally {
            originalOutputStream.close();
        }
        //set padding length to encryption info
        mEncryptionInfo.setPadding(pendingQueue.getPaddingLength());
    }

    /**{@inheritDoc}*/
    @Override
    public void write(byte bytes[]) throws IOException {
        write(bytes,0,bytes.length);
    }

    /**{@inheritDoc}*/
    @Override
    public void write(byte bytes[], int offset, int length) throws IOException {
        if (length > ONE_MB) {
            byte[] content = new byte[ONE_MB];
            int bytesToWrite = 0;
            int currentOffset = 0;
            while (length > 0) {
                if (length > ONE_MB) {
                    bytesToWrite = ONE_MB;
                } else {
                    bytesToWrite = length;
                }
                System.arraycopy(bytes, offset + currentOffset, content, 0, bytesToWrite);
                writeInternal(content, 0, bytesToWrite);
                currentOffset += bytesToWrite;
                length -= bytesToWrite;
            }
        } else {
            writeInternal(bytes, offset, length);
        }
    }

    private void writeInternal(byte bytes[], int offset, int length) throws IOException {

        pendingQueue.write(bytes, offset, length);
        int pendingSize = pendingQueue.getSize();
        int begin = 0;
        try {
            while (pendingSize >= pendingQueue.getBlockSize() && pendingQueue.doesBlockExist(begin)) {
                if(mEncryptionInfo.getAlgo() == EncryptionAlgo.AES_256_ECB_PKCS5 || mEncryptionInfo.getAlgo() == EncryptionAlgo.AES_128_ECB_PKCS5) {
                    // Write for encryption
                    MaaSEcbEncryption.encryptRange(pendingQueue.getUnderlyingBuffer(), begin, pendingQueue.getBlockSize(), key, outBuffer);
                }
                else{
                    // Write for encryption
                    MaaSCbcEncryption.encryptRange(pendingQueue.getUnderlyingBuffer(), begin, pendingQueue.getBlockSize(), key, initVector, outBuffer);
                    cbcBytesWritten += pendingQueue.getBlockSize();
                    if (mEncryptionInfo.getAlgo() == EncryptionAlgo.AES_256_CBC_PCKS7 || (mEncryptionInfo.getAlgo() == EncryptionAlgo.AES_256_CBC_PCKS7_128KB &&  cbcBytesWritten % EncryptionInfo.KILOBYTES_128 != 0)){
                        //use next buffer byte array as init value
                        System.arraycopy(outBuffer, 0, initVector, 0, outBuffer.length);
                    }
                    else {
                        System.arraycopy(originalInitVector, 0, initVector, 0, originalInitVector.length);
                    }
                }
                //Write to underlying byte array stream
                mByteArrayOutputStream.write(outBuffer);

                pendingSize -= pendingQueue.getBlockSize();
                begin += pendingQueue.getBlockSize();
            }
            originalOutputStream.write(mByteArrayOutputStream.getUnderlyingBuffer(), 0, mByteArrayOutputStream.size());
            if (begin != 0) {//Something to be truncated.
                pendingQueue.truncate(begin);
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, e, "Error while writing encrypted data.");
            if (e instanceof IOException) {
                throw (IOException) e;
            }
        }
        finally
        {
            mByteArrayOutputStream.reset();
        }
    }

    /**{@inheritDoc}*/
    @Override
    public void write(int buffer) throws IOException {
        byte[] bytes = new byte[1];
        bytes[0] = (byte) buffer;
        write(bytes, 0, bytes.length);
    }

    /**
     * Getter for encryption info used by the stream
     * @return the encryption info
     */
    public EncryptionInfo getEncryptionInfo() {
        return mEncryptionInfo;
    }

    /**
     * Getter for size of padding added to encrypted content
     * @return padding size added to encrypted content
     */
    public int getPaddingLength() {
        return pendingQueue.getPaddingLength();
    }

    public OutputStream getOriginalOutputStream()
    {
        return originalOutputStream;
    }

    public void setCbcBytesWritten(long cbcBytesWritten)
    {
        this.cbcBytesWritten = cbcBytesWritten;
    }

    public long getCbcBytesWritten()
    {
        return cbcBytesWritten;
    }
}
