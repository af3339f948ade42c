package de.evbenia.core.commands;

/**
 * Identifies a command. Contribution files name it as "class:field" of a public static field; menu entries,
 * icons and keys are bound to it, and {@link CommandHandler}s execute it.
 */
public class CommandType {
}
