/*
 * Turns a string into a reversible hex form and back. The encoder packs the UTF-8 bytes four at a
 * time into little-endian ints, rotates each right by 3 bits and writes it as 8 hex digits. It
 * then inserts a padding block marked by 'O', so the body after the "{enc}" prefix is a multiple
 * of 32 characters. The decoder strips the prefix and padding, rotates each 8-digit group back and
 * rebuilds the bytes.
 */
package app.util.secure;

import app.log.AppLogger;

import java.io.UnsupportedEncodingException;

/**
 * The Class StringObfuscator.
 */
public class StringObfuscator
{

    /**
     * Strip.
     *
     * @param obfuscatedString the obfuscated string
     * @return the string
     */
    public static String strip(String obfuscatedString)
    {
        // Hex digits are only 0-9 and A-F and the prefix is lowercase, so the first 'O' is the
        // padding marker.
        int pos = obfuscatedString.indexOf('O');
        if (pos > 0)
        {
            // The digit after the marker is half the padding length; for example 'B' gives 11, so
            // 2 + 22 characters are removed starting at the marker.
            int len = Character.digit(obfuscatedString.charAt(pos + 1), 16);

            return obfuscatedString.substring("{enc}".length(), pos).concat(obfuscatedString.substring(pos + 2 + len * 2));
        }
        else
        {
            return obfuscatedString;
        }
    }

    /**
     * Builds the padding.
     *
     * @param str the str
     * @return the string
     */
    public static String buildPadding(String str)
    {
        // The input length is always a multiple of 8, so padlen is 30, 22, 14 or 6 and padlen / 2
        // fits in one hex digit; for example, length 8 gives 32 - 10 = 22, and 2 + 22 + 8 = 32.
        int padlen = 32 - (str.length() + 2) % 32;

        StringBuffer padding = new StringBuffer(32);
        padding.append('O');
        padding.append(String.format("%X", padlen / 2));

        for (int c = 0; c < padlen; c++)
        {
            // Padding digits depend on the characters of str, cycling through them when padlen
            // exceeds its length.
            char ch = str.charAt(c % str.length());
            padding.append(String.format("%X", (c + ch) & 0xf));

        }

        return padding.toString();
    }

    /**
     * Checks if is encoded.
     *
     * @param value the value
     * @return true, if is encoded
     */
    public static boolean isEncoded(String value)
    {
        // Passing this check only means the layout matches; the content is not decoded.
        return value != null && value.startsWith("{enc}") && (value.length() - "{enc}".length()) % 32 == 0 && value.indexOf('O') > 0;
    }

    /**
     * Obfuscate.
     *
     * @param plainText the plain text
     * @return the string
     */
    public static String obfuscate(String plainText)
    {
        // Null and empty input are returned as they are, without the prefix.
        if (plainText == null || plainText.length() == 0)
        {
            return plainText;
        }

        try
        {
            byte[] utf8 = plainText.getBytes("UTF-8");

            StringBuffer hex = new StringBuffer(plainText.length() * 2);
            for (int c = 0; c < utf8.length; c += 4)
            {

                int val = utf8[c] & 0xff;

                if (c + 1 < utf8.length)
                {
                    val |= (utf8[c + 1] & 0xff) << 8;
                }
                if (c + 2 < utf8.length)
                {
                    val |= (utf8[c + 2] & 0xff) << 16;
                }
                if (c + 3 < utf8.length)
                {
                    val |= (utf8[c + 3] & 0xff) << 24;
                }

                // Rotates right by 3 within 32 bits; bytes missing from a short last group stay
                // zero.
                val = ((val << 29) | (val >>> 3));
                hex.append(String.format("%08X", val));

            }

            // utf8[0] is a signed byte, so the remainder can be negative, and Math.abs keeps the
            // index within 0 to length-1; for example, 'a' (97) with 8 hex digits gives 11931 % 8
            // = 3.
            hex.insert(Math.abs(utf8[0] * 123 % hex.length()), buildPadding(hex.toString()));

            hex.insert(0, "{enc}");
            return hex.toString();
        }
        catch (UnsupportedEncodingException e)
        {
            AppLogger.fine(e, "OBFU_ERROR");
            return plainText;
        }

    }

    /**
     * Deobfuscate.
     *
     * @param obfuText the obfu text
     * @return the string
     */
    public static String deobfuscate(String obfuText)
    {

        if (obfuText == null || !obfuText.startsWith("{enc}"))
        {
            return obfuText;
        }
        StringBuffer byteBuff = new StringBuffer(obfuText.length() / 2);
        String stripped = strip(obfuText);

        long val;
        try
        {
            for (int c = 0; c < stripped.length(); c += 8)
            {
                val = Long.parseLong(stripped.substring(c, c + 8), 16);

                // Rotates left by 3, undoing the encoder; bits above 32 left in the long are
                // ignored because only the low four bytes are taken.
                val = ((val >> 29) | (val << 3));

                // Zero bytes are skipped, which drops the zero fill of a short final group.
                appendNonNull(byteBuff, (char) (val & 0xff));
                appendNonNull(byteBuff, (char) ((val >> 8) & 0xff));
                appendNonNull(byteBuff, (char) ((val >> 16) & 0xff));
                appendNonNull(byteBuff, (char) ((val >> 24) & 0xff));
            }
            // Each char holds one byte value from 0 to 255, so ISO-8859-1 turns them back into the
            // same bytes before they are decoded as UTF-8.
            return new String(byteBuff.toString().getBytes("ISO-8859-1"), "UTF-8");
        }
        catch (Exception e)
        {
            // Any failure, such as a group that is not valid hex or is shorter than 8 digits, is
            // logged and the method returns null.
            AppLogger.fine(e, "trying to parse obfuscated string %s", obfuText);
        }

        return null;

    }

    /**
     * Append non null.
     *
     * @param byteBuff the byte buff
     * @param c the c
     */
    public static void appendNonNull(StringBuffer byteBuff, char c)
    {
        if (c != 0)
        {
            byteBuff.append(c);
        }
    }
}
