package de.evbenia.persistence.entities.http;

import java.io.ByteArrayInputStream;

/**
 * An input stream over a whole, already received response.
 */
public class BufferingInputStream extends ByteArrayInputStream {

	public BufferingInputStream(byte[] data) {
		super(data);
	}

	/**
	 * @return all bytes of the response
	 */
	public byte[] getBuffer() {
		return buf;
	}
}
