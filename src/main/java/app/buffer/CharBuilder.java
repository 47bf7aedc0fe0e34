/*
 * Growable char buffer usable wherever a CharSequence or Appendable is expected. chars holds the
 * content and pos counts the chars in use; both are public. Appends double the array when it is
 * full, and reset only rewinds pos, so the array is kept for reuse.
 */
package app.buffer;

import java.util.Arrays;

public final class CharBuilder implements CharSequence, Appendable {

    public char[] chars;
    public int pos;

    public CharBuilder(final int length) {
        if (length < 1) {
            throw new IllegalArgumentException("length: " + length + " (length: >= 1)");
        } else {
            chars = new char[length];
        }
    }

    public void reset() {
        pos = 0;
    }

    /**
     * Each char keeps only its low 8 bits, so chars above 0xFF are truncated.
     */
    public byte[] toBytes() {
        byte[] bytes = new byte[pos];
        for (int i = 0; i < pos; i++) {
            bytes[i] = (byte) chars[i];
        }

        return bytes;
    }

    @Override
    public char charAt(int index) {
        if (index >= pos) {
            throw new IndexOutOfBoundsException();
        }
        return chars[index];
    }

    @Override
    public int length() {
        return pos;
    }

    @Override
    public String toString() {
        return new String(chars, 0, pos);
    }

    public static char[] grow(char[] currArray, final int wantedSize, final int actualSize) {
        // Doubles from at least 1 until wantedSize fits and throws on int overflow; only the first
        // actualSize chars are copied. Example: length 5 and wanted 23 go 10, 20, 40.
        int newSize = Math.max(currArray.length, 1);

        do {
            newSize <<= 1;
            if (newSize < 0) {
                throw new IllegalStateException();
            }
        } while (wantedSize > newSize);

        char[] newArray = new char[newSize];
        System.arraycopy(currArray, 0, newArray, 0, actualSize);
        return newArray;
    }

    @Override
    public CharBuilder subSequence(final int start, final int end) {
        // The new builder wraps a copy of the range with pos at its end, so it starts full.
        return new CharBuilder(Arrays.copyOfRange(chars, start, end));
    }

    public CharBuilder(char[] chars) {
        this.chars = chars;
        pos = chars.length;
    }

    @Override
    public CharBuilder append(final char c) {
        if (pos == chars.length) {
            // This is one doubling step of grow: a full array of 8 becomes 16.
            int newSize = Math.max(chars.length, 1) << 1;
            if (newSize < 0) {
                throw new IllegalStateException();
            }
            char[] oldArray = chars;
            chars = new char[newSize];
            System.arraycopy(oldArray, 0, chars, 0, oldArray.length);
        }
        chars[pos++] = c;
        return this;
    }

    public CharBuilder append(CharSequence charSeq) {
        return this.append(charSeq, 0, charSeq.length());
    }

    public CharBuilder append(CharSequence charSeq, final int start, final int end) {
        if (charSeq.length() < end) {
            throw new IndexOutOfBoundsException();
        } else {
            final int wantedSize = end - start;
            // grow is asked for pos + wantedSize so the whole range fits. Another CharBuilder is
            // copied in bulk from its array; any other sequence is copied char by char.
            if (wantedSize > chars.length - pos) {
                chars = grow(chars, pos + wantedSize, pos);
            }
            if (charSeq instanceof CharBuilder) {
                System.arraycopy(((CharBuilder) charSeq).chars, start, chars, pos, wantedSize);
                pos += wantedSize;
            } else {
                for (int i = start; i < end; i++) {
                    chars[pos++] = charSeq.charAt(i);
                }
            }
            return this;
        }
    }
}
