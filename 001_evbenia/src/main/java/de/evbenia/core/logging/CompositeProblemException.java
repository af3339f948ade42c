package de.evbenia.core.logging;

/**
 * Carries a {@link Message} with the problems of a process.
 */
public class CompositeProblemException extends Exception {

	private final Message problems;

	public CompositeProblemException(Message problems) {
		super(I18NMessages.getText(problems.text));
		this.problems = problems;
	}

	public CompositeProblemException(Object source, II18nMsg text, Exception e) {
		this(new Message(Message.ERROR, source, text, e));
		initCause(e);
	}

	public Message getProblems() {
		return problems;
	}
}
