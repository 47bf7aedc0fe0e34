/*
 * Gives direct access to the ByteArrayOutputStream array, without copying it, and can drop a
 * prefix of the written bytes in place.
 */
package com.zalrenex.maas360.android.dlpsdk.encrypt;

import java.io.ByteArrayOutputStream;

public class MaaSByteArrayOutputStream extends ByteArrayOutputStream {

    public synchronized byte[] getUnderlyingBuffer() {
        return buf;
    }

    /**
     * Shifts bytes down to index 0; for example, count 40 with begin 32 leaves 8 bytes.
     */
    public synchronized void truncate(int begin) {
        if (begin == 0)
            return;
        for (int i = begin; i < count; i++) {
            buf[i - begin] = buf[i];
        }
        count = count - begin;
    }

}
