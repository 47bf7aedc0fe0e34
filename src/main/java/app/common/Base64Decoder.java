/*
 * Decodes standard Base64 text (A–Z, a–z, 0–9, '+', '/') into bytes, skipping any other character
 * and stopping at the first '='. decode sizes the output from the input length, then runs
 * decodeChunk once over the whole input. decodeChunk carries partial bits and its position in the
 * four-character group in its state, so it can also work through pieces.
 */
package app.common;

public class Base64Decoder {

	/**
	 * The state argument packs leftover bits above bit 8 and the group position in the low byte.
	 * The returned long packs leftover bits from bit 40, the position from bit 32, and the count
	 * of bytes written in the low 32 bits. Example: for "TW", 'T'=19 gives bits 76, then
	 * 76|(22>>4)=77 is written.
	 */
	static public long decodeChunk(byte[] result, int resultOff,
			byte[] chunk, int chunkOff, int chunkSize, int state)
	{
		// restore any leftover bits
		int bits = state >> 8;
		int stage = state & 0xff;
		int resultOff0 = resultOff;

		while(chunkSize-- > 0)
		{
			byte b = chunk[chunkOff++];

			if (b == '=')
			{
				// padding resets the state and ends the input
				bits = 0;
				stage = 0;
				break;
			}

			byte value = (byte) base64Value(b);
			if (value == -1) continue;

			switch (stage)
			{
			case 0:
				// 6 bits collected
				bits = (value << 2);
				stage++;
				break;
			case 1:
				// 12 bits collected
				result[resultOff++] = (byte) (bits | (value >> 4));

				// remaining 4 bits
				bits = value << 4;
				stage++;
				break;
			case 2:
				// 18 bits collected
				result[resultOff++] = (byte) (bits | (value >> 2));

				// remaining 2 bits
				bits = value << 6;
				stage++;
				break;
			case 3:
				// 24 bits collected
				bits = bits | value;
				result[resultOff++] = (byte) bits;
				stage = 0;
				break;

			default:
				break;
			}
		}

		return (((long) bits << 40) | ((long) stage << 32)
				| ((long) (resultOff - resultOff0)));
	}

	static public int base64Value(byte b)
	{
		char c = (char) b;

		if (c <= 'Z' && c >= 'A')
		{
			return c - 'A';
		}
		else if (c <= 'z' && c >= 'a')
		{
			return c - 'a' + 26;
		}
		else if (c <= '9' && c >= '0')
		{
			return c - '0' + 52;
		}
		else if (c == '+')
		{
			return 62;
		}
		else if (c == '/')
		{
			return 63;
		}

		return -1;
	}

	static public byte[] decode(byte[] chunk)
	{
		if (chunk == null || chunk.length == 0)
		{
			return new byte[0];
		}

		int paddingStartIndex = chunk.length - 1;

		while (chunk[paddingStartIndex] == '=')
		{
			--paddingStartIndex;
		}

		int count = 0;

		for (int i = 0; i <= paddingStartIndex; i++)
		{
			if (base64Value(chunk[i]) == -1)
			{
				count++;
			}
		}

		// Example: "TWE=" has length 4, its data ends at index 2 and no characters are skipped, so
		// (4*6)>>3 = 3, minus 4, plus 3, gives 2 bytes.
		int resultOffset = ((((chunk.length - count) * 6) >> 3)
				- chunk.length + paddingStartIndex + 1);

		byte[] result = new byte[resultOffset];
		decodeChunk(result, 0, chunk, 0, chunk.length, 0);

		return result;
	}
}
