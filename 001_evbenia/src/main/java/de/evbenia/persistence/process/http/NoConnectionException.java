package de.evbenia.persistence.process.http;

import java.io.IOException;

/**
 * The server could not be reached.
 */
public class NoConnectionException extends IOException {

	public NoConnectionException(String msg) {
		super(msg);
	}

	public NoConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
