/*
 * Reads forward through a byte array using the public position currPos, which every read advances.
 * Reads that cover the whole array return the backing array itself instead of a copy.
 */
package app.buffer;

public final class ByteCursor {
    public int currPos;
    public byte[] array;

    public ByteCursor(byte[] array) {
        this.currPos = 0;
        this.array = array;
    }

    public void skipRemaining() {
        currPos = array.length;
    }

    public byte readByte() {
        return array[currPos++];
    }

    public boolean hasRemaining() {
        return currPos < array.length;
    }

    public int remaining() {
        int res = array.length - currPos;
        return res < 0 ? 0 : res;
    }

    public byte[] readRest() {
        // If nothing has been consumed yet, the backing array is returned as is; once the end is
        // reached, the result is null.
        if (currPos == 0) {
            currPos = array.length;
            return array;
        }

        if (currPos >= array.length) {
            return null;
        }
        byte[] res = new byte[array.length - currPos];
        System.arraycopy(array, currPos, res, 0, array.length - currPos);
        currPos = array.length;
        return res;
    }

    public void unread() {
        currPos--;
    }

    public byte[] readBytes(int size) {
        if (currPos >= array.length) {
            return null;
        }

        // Example: length 10, currPos 4 and size 8 clamp size to 6, copy bytes 4..9 and leave
        // currPos at 10.
        if (currPos + size > array.length) {
            size = array.length - currPos;
        }

        if (currPos == 0 && size == array.length) {
            currPos = array.length;
            return array;
        }

        byte[] res = new byte[size];
        System.arraycopy(array, currPos, res, 0, size);
        currPos += size;
        return res;
    }
}
