package app.device;

/**
 * This class decodes base64 bytes to a stream of bytes.
 *
 */
public final class Base64Decoder {

	//--------------------------------------------------------------------------
	/**
	 * Converts base64 bytes to user bytes until the count is used up or a padding
	 * entry ('=' character) is reached. Bytes outside the base64 alphabet are skipped.
	 *
	 * @param out
	 *            a byte[] to write into
	 * @param outPos
	 *            starting position within byte[] to write into
	 * @param base64
	 *            a byte[] that contains base64 bytes to convert.
	 * @param base64Pos
	 *            starting position within base64 byte[]
	 * @param base64Count
	 *            the number of base64 bytes to convert
	 * @param state
	 *            the state of the conversion, must be 0 for the first block of a base64 stream
	 *
	 * @return a long containing values of (high-> low): pending bits, position within the
	 *         current 4-character group, and number of user bytes written.
	 */
	public static long decodeBase64Block(byte[] out, int outPos, byte[] base64, int base64Pos,
			int base64Count, int state)
	{
		// state keeps pending bits above bit 8 and the group position in the low byte. Passing
		// (int) (result >>> 32) from the previous call continues the same stream.
		int highBits = state >> 8;
		int lowBits = state & 0xff;
		int userWrittenCount = 0;

		for (int i = 0, offset = base64Pos; i < base64Count; i++)
		{
			int curByte = base64[offset++];
			// Padding ends decoding: pending bits are dropped and the position resets.
			if ((int) '=' == curByte)
			{
				highBits = 0;
				lowBits = 0;
				break;
			}

			int value = base64Value((byte) curByte);

			if (value == -1)
				continue;

			// Each character adds 6 bits, and a byte is written once 8 bits are pending, so four
			// characters yield three bytes.
			switch (lowBits)
			{
			case 0:
				highBits = value << 2;
				break;
			case 1:
				highBits |= value >> 4;
				out[outPos++] = (byte) highBits;
				highBits = value << 4;
				userWrittenCount++;
				break;
			case 2:
				highBits |= value >> 2;
				// The byte cast keeps only the low 8 bits; the higher bits of value << 4 went into
				// the previous byte.
				out[outPos++] = (byte) highBits;
				highBits = value << 6;
				userWrittenCount++;
				break;
			case 3:
				highBits |= value;
				out[outPos++] = (byte) highBits;
				// Together with the increment below, this restarts the group at position 0.
				lowBits = -1;
				userWrittenCount++;
			default:
				break;
			}

			lowBits++;
		}

		return (((long) highBits) << 40) | (((long) lowBits) << 32) | userWrittenCount;
	}

	//--------------------------------------------------------------------------
	/**
	 * Convert base64 to a byte[]. Bytes outside the base64 alphabet are skipped.
	 *
	 * @param base64
	 *            a byte[] containing base64 text
	 * @return a byte[] of base64 decoded bytes.
	 */
	public static byte[] decodeBase64(byte[] base64)
	{
		/*
		 * convert to binary, ignoring extra characters
		 */
		if (base64 == null || base64.length == 0)
			return new byte[] {};

		// Trailing '=' characters are excluded from the scan below.
		int lastNonPaddingIndex = base64.length - 1;
		while (lastNonPaddingIndex >= 0 && base64[lastNonPaddingIndex] == '=')
			lastNonPaddingIndex--;
		if (lastNonPaddingIndex < 0)
			return new byte[] {};
		int extraCount = 0;
		int src = 0;
		for (; src <= lastNonPaddingIndex; src++)
		{
			if (base64Value(base64[src]) == -1)
				extraCount++;
		}

		int remainingCount = base64.length - extraCount;
		// Each counted character holds 6 bits, minus one byte per padding character. For example,
		// "TWE=" gives (4 * 6) >> 3 = 3, minus 1, so 2 bytes, and "TWFu" gives 3.
		byte[] data = new byte[((remainingCount * 6) >> 3) -base64.length + lastNonPaddingIndex + 1];

		decodeBase64Block(data, 0, base64, 0, base64.length, 0);

		return data;
	}

	public static int base64Value(byte b)
	{
		int value = -1;
		int inChar = (char) b;
		if (inChar <= 'Z' && inChar >= 'A')
			value = inChar - 'A';
		else if (inChar <= 'z' && inChar >= 'a')
			value = inChar - 'a' + 26;
		else if (inChar <= '9' && inChar >= '0')
			value = inChar - '0' + 52;
		else if (inChar == '+')
			value = 62;
		else if (inChar == '/')
			value = 63;

		return value;
	}
}
