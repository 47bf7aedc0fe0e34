/*
 * Static helpers for NIO code: quiet teardown of a selection key and its channel, joining
 * ByteBuffer arrays and byte arrays, copying or merging ByteBuffers into fresh flipped heap
 * buffers, and adding a long to a big-endian byte-array number. The class holds no state, so its
 * methods can be called in any order. Teardown failures are logged instead of thrown.
 */
package app.buffer;

import app.logging.AppLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for NIO channels, selection keys and byte buffers.
 */
public abstract class BufferUtils {

    /**
     * Closes channel and cancels key quietly (i.e. catching exceptions and writing them to log)
     */
    public static void closeQuietly(SelectionKey key, Channel channel) {
        // The key is cancelled before the channel is closed, and each step catches its own
        // failure, so a failed cancel still lets the channel close.
        cancelKeySilently(key);
        closeChannelSilently(channel);
    }

    public static void cancelKeySilently(SelectionKey key) {
        if (key == null) {
            return;
        }
        try {
            key.cancel();
        } catch (Exception e) {
            AppLogger.logError("NIOUtils", e, "Excepion caught in cancelKeySilently");
        }
        // Detaching runs even when cancel threw, so the key no longer holds its attachment.
        key.attach(null);
    }

    public static void closeChannelSilently(Channel channel) {
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (IOException e) {
            AppLogger.logError("NIOUtils", e, "Excepion caught in closeChannelSilently");
        }
    }

    public static ByteBuffer[] concat(final ByteBuffer[] buffers, final ByteBuffer buffer) {
        return concat(buffers, new ByteBuffer[]{buffer});
    }

    public static ByteBuffer[] concat(final ByteBuffer[] buffers1, final ByteBuffer[] buffers2) {
        // When one side is null or empty, the other array itself is returned, not a copy; if both
        // are, the second argument comes back, possibly null.
        if (buffers1 == null || buffers1.length == 0) {
            return buffers2;
        }
        if (buffers2 == null || buffers2.length == 0) {
            return buffers1;
        }

        // Example: 2 and 3 buffers give a new array of 5; the buffer objects are shared, not
        // copied.
        final ByteBuffer[] buffers = new ByteBuffer[buffers1.length + buffers2.length];
        System.arraycopy(buffers1, 0, buffers, 0, buffers1.length);
        System.arraycopy(buffers2, 0, buffers, buffers1.length, buffers2.length);
        return buffers;
    }

    /**
     * Clones passed buffer
     *
     * @param buffer to clone
     * @return cloned buffer
     */
    public static ByteBuffer copyBuffer(final ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }

        // The copy is sized to the source's remaining bytes. put moves the source's position to
        // its limit, so the source reads as drained afterwards, and flip makes the copy readable
        // from 0.
        final ByteBuffer out = ByteBuffer.allocate(buffer.remaining());
        out.put(buffer);
        out.flip();
        return out;
    }

    public static boolean hasNoRemaining(final ByteBuffer[] buffers) {
        for (ByteBuffer buffer : buffers) {
            int remaining = buffer.remaining();
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return copy of first buffer if second buffer is empty or null, copy of second buffer if first is empty or null;
     * fully initialized and flipped buffer containing both buffers if both are not empty
     */
    public static ByteBuffer concat(ByteBuffer buffer1, ByteBuffer buffer2) {
        // Any buffer copied here, by copyBuffer or by the puts below, ends with its position at
        // its limit; two null buffers give null.
        if (buffer2 == null || buffer2.remaining() == 0) {
            return copyBuffer(buffer1);
        }

        if (buffer1 == null || buffer1.remaining() == 0) {
            return copyBuffer(buffer2);
        }

        // both buffers contain data
        ByteBuffer out = ByteBuffer.allocate(buffer1.remaining() + buffer2.remaining());
        out.put(buffer1);
        out.put(buffer2);
        out.flip();
        return out;
    }

    public static byte[] concat(byte[] buf1, byte[] buf2) {
        if (buf1 == null || buf1.length == 0) {
            return buf2;
        }

        if (buf2 == null || buf2.length == 0) {
            return buf1;
        }

        byte[] res = new byte[buf1.length + buf2.length];
        System.arraycopy(buf1, 0, res, 0, buf1.length);
        System.arraycopy(buf2, 0, res, buf1.length, buf2.length);
        return res;
    }

    public static byte[] concat(byte[]... bufs) {
        // Two passes: the first sums the lengths of non-null arrays to size the result exactly,
        // and the second copies them in order. Example: {1,2}, null, {3} gives {1,2,3}; no
        // arguments give an empty array.
        int capacity = 0;
        for (byte[] b : bufs) {
            if (b != null) {
                capacity += b.length;
            }
        }

        byte[] total = new byte[capacity];
        int offset = 0;
        for (byte[] b : bufs) {
            if (b != null) {
                System.arraycopy(b, 0, total, offset, b.length);
                offset += b.length;
            }
        }

        return total;
    }

    public static byte[] concat(List lst) {
        int bufs = lst.size();
        // An empty list yields null, and a single-element list yields that element itself.
        // Elements must be byte arrays or null, or the casts throw ClassCastException.
        if (bufs == 0) {
            return null;
        }

        if (bufs == 1) {
            return (byte[]) lst.get(0);
        }

        int capacity = 0;
        byte[] b;
        for (int i = 0; i < bufs; i++) {
            b = (byte[]) lst.get(i);
            if (b != null) {
                capacity += b.length;
            }
        }

        byte[] total = new byte[capacity];
        int offset = 0;
        for (int i = 0; i < bufs; i++) {
            b = (byte[]) lst.get(i);
            if (b != null) {
                System.arraycopy(b, 0, total, offset, b.length);
                offset += b.length;
            }
        }

        return total;
    }

    /**
     * Adds value to an existing number represented as byte array
     */
    public static byte[] addToByteArray(byte[] num, long v) {
        // num is read as an unsigned big-endian integer and a copy is changed from its last byte
        // backward, so the input stays untouched.
        byte[] res = Arrays.copyOf(num, num.length);

        int i = res.length - 1;
        int numSize = 0;
        boolean carry = false;

        // Adds v one low byte at a time, for at most 8 bytes; a v of zero or below leaves the copy
        // unchanged. Example: {0x00, 0xFF} plus 1 gives 0x100 at the last byte, which becomes 0
        // with carry set.
        while (numSize < 8 && v > 0) {
            long sum = (res[i] & 0xFF) + (v & 0xFF) + (carry ? 1 : 0);
            carry = sum > 0xFF;
            if (carry) {
                sum -= 0x100;
            }
            res[i] = (byte) sum;

            numSize++;
            v >>= 8;
            i--;
        }

        // Once v is used up, the carry moves into higher bytes. In the example, byte 0 becomes
        // 0x01, giving {0x01, 0x00}. A carry out of byte 0 is dropped, so the length stays the
        // same.
        while (carry && i >= 0) {
            int sum = (res[i] & 0xFF) + (carry ? 1 : 0);
            carry = sum > 0xFF;
            if (carry) {
                sum -= 0x100;
            }
            res[i] = (byte) sum;
            i--;
        }

        return res;
    }

}
