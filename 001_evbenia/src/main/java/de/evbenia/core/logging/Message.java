package de.evbenia.core.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * A logged message: severity 1 (debug) to 5 (fatal), text, source, throwable and child messages.
 */
public class Message {

	public static final int DEBUG = 1, INFO = 2, WARNING = 3, ERROR = 4, FATAL = 5;

	public int severity;

	public II18nMsg text;

	public Object source;

	public Throwable throwable;

	public final List<Message> children = new ArrayList<Message>();

	public Message(int severity, Object source, II18nMsg text, Throwable throwable) {
		this.severity = severity;
		this.source = source;
		this.text = text;
		this.throwable = throwable;
	}

	/**
	 * A message that collects the problems of a process as its children.
	 */
	public static Message createCoverMessage(Object source, II18nMsg text) {
		return new Message(WARNING, source, text, null);
	}

	public void addError(II18nMsg text, Exception e) {
		children.add(new Message(ERROR, source, text, e));
	}

	/**
	 * @return true while no problem has been added
	 */
	public boolean isEmpty() {
		return children.isEmpty();
	}
}
