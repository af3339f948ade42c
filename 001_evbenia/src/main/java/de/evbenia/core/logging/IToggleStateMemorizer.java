package de.evbenia.core.logging;

/**
 * Remembers the "do not show again" toggle of a message.
 */
public interface IToggleStateMemorizer {

	public void rememberToggleState();

	public boolean getToggleState();
}
