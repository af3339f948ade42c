package de.evbenia.core.commands;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the command handlers and the key bindings, and runs the handlers of a command when its key is pressed.
 */
public class CommandDistributor {

	private static final List<CommandHandler> handlers = new CopyOnWriteArrayList<CommandHandler>();

	private static final Map<String, CommandType> keyBindings = new ConcurrentHashMap<String, CommandType>();

	public static void addHandler(CommandHandler handler) {
		handlers.add(handler);
	}

	public static void removeHandler(Object owner) {
		handlers.removeIf(h -> h.isOwnedBy(owner));
	}

	public static void addKeyBinding(String key, CommandType command) {
		keyBindings.put(key, command);
	}

	/**
	 * Runs the handlers of the command bound to the key with the given parameters.
	 *
	 * @return false if no command is bound to the key
	 */
	public static boolean keyPressed(String key, String params) {
		CommandType command = keyBindings.get(key);
		if (command == null) {
			return false;
		}
		for (CommandHandler handler : handlers) {
			if (handler.command == command) {
				handler.execute(params);
			}
		}
		return true;
	}
}
