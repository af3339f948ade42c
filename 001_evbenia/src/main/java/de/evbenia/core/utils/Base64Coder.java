/*
 * Converts text to and from Base64 over its UTF-8 bytes using the JDK codec.
 */
package de.evbenia.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of the UTF-8 bytes of a text.
 */
public class Base64Coder {

	public static String encodeString(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Leading and trailing whitespace is trimmed, since the basic decoder rejects it.
	 */
	public static String decodeString(String base64) {
		return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
	}
}
