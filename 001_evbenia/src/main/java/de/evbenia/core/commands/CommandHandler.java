package de.evbenia.core.commands;

/**
 * Executes a command, registered at the {@link CommandDistributor}.
 */
public abstract class CommandHandler {

	public final CommandType command;

	/** The object the handler belongs to; {@link CommandDistributor#removeHandler(Object)} removes by it. */
	public final Object owner;

	protected CommandHandler(CommandType command, Object owner) {
		this.command = command;
		this.owner = owner;
	}

	public boolean isOwnedBy(Object object) {
		return owner == object;
	}

	/**
	 * @param params the parameters given with the command, may be null
	 */
	public abstract void execute(String params);
}
