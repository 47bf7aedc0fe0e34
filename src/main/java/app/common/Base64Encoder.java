package app.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Encoder {

	/**
	 * Encodes the UTF-8 bytes of the text as standard Base64 with padding and no line breaks.
	 */
	static public String encode(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encodes the bytes as standard Base64 with padding and no line breaks.
	 */
	static public String encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}
}
