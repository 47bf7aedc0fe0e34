package com.zalrenex.maas360.android.dlpsdk.encrypt;

public class EncryptionBlockQueue {

    public MaaSByteArrayOutputStream buffer;

    /**
     * Size of the block .
     */
    public int blockSize;

    /** Size of the padding.
     * The padding value is repeated as times as the size of padding during encryption.
     */
    public int paddingSize;

    public EncryptionBlockQueue(int blockSize) {
        this.blockSize = blockSize;
        buffer = new MaaSByteArrayOutputStream();
    }

    public boolean doesBlockExist(int begin) {
        return begin + blockSize <= buffer.size();
    }

    public int getBlockSize() {
        return blockSize;
    }

    /** Returns entire last block of data in the buffer.
     * If buffer has some data, then it is padded with the needed padding length.
     */
    public byte[] getLastBlock() {
        if (buffer.size() == 0) {
            byte[] bytes = new byte[blockSize];
            paddingSize = blockSize;
            for (int i = 0; i < paddingSize; i++) {
                bytes[i] = (byte) paddingSize;
            }
            return bytes;
        }
        byte[] bytes = new byte[blockSize];
        int bytesToReadSize = buffer.size();
        for (int i = 0; i < bytesToReadSize; i++) {
            bytes[i] = buffer.getUnderlyingBuffer()[i];
        }
        buffer.reset();
        paddingSize = blockSize - bytesToReadSize;
        for (int i = bytesToReadSize; i < blockSize; i++) {
            bytes[i] = (byte) paddingSize;
        }
        return bytes;
    }

    public int getPaddingLength() {
        return paddingSize;
    }

    public int getSize() {
        return buffer.size();
    }

    public byte[] getUnderlyingBuffer() {
        return buffer.getUnderlyingBuffer();
    }

    public void truncate(int begin) {
        buffer.truncate(begin);
    }

    public void write(byte[] text, int offset, int length) {
        buffer.write(text, offset, length);
    }

}
