package de.evbenia.persistence.repository;

/**
 * Supplies the login mode as a raw byte value.
 */
public interface ILoginModeProvider {

    /**
     * @return The login mode.
     */
    public byte getLoginMode();
}
