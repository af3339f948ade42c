package de.evbenia.core.utils;

/**
 * A programming or configuration error that the application cannot handle.
 */
public class InternalError extends RuntimeException {

	public InternalError(String msg) {
		super(msg);
	}
}
