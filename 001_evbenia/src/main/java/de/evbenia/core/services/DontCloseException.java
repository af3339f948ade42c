package de.evbenia.core.services;

/**
 * Thrown by an {@link IAboutToCloseHandler} to keep the application from closing.
 */
public class DontCloseException extends RuntimeException {
}
