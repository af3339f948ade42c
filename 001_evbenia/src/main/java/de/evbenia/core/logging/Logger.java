package de.evbenia.core.logging;

import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;

import java.io.PrintStream;

/**
 * Logs messages and shows them to the user. Every logged {@link Message} is sent with {@link #LOG_MESSAGE}
 * (the error log file listens to it); messages at or above the debug level are also printed on the error
 * console. There is no window in this program: the show methods print the rendered text on the console.
 */
public class Logger {

	/** The version of the software and of its file formats. */
	public static final int VERSION = 1;

	public static final String BUILD_ID = "1.0.0";

	/** Sent with every logged {@link Message} as data. */
	public static final EventType LOG_MESSAGE = new EventType();

	private static final String[] SEVERITIES = { "", "DEBUG", "INFO", "WARNING", "ERROR", "FATAL" };

	/** Messages with at least this severity are printed on the error console; 6 prints none. */
	private static int debugLevel = 6;

	/**
	 * @param level a severity 1 (debug) to 5 (fatal), or null to keep the current level
	 */
	public static void setDebugLevel(String level) {
		if (level != null) {
			debugLevel = Integer.parseInt(level.trim());
		}
	}

	public static void debug(Object source, String text) {
		logMessage(new Message(Message.DEBUG, source, new I18NWrapper(text), null));
	}

	public static void logInternalError(Object source, String text, Throwable e) {
		logMessage(new Message(Message.ERROR, source, new I18NWrapper(text), e));
	}

	public static void logError(Object source, II18nMsg text) {
		logMessage(new Message(Message.ERROR, source, text, null));
	}

	public static void logMessage(Message msg) {
		Notifier.notify(LOG_MESSAGE, msg);
		if (msg.severity >= debugLevel) {
			printDetails(System.err, msg);
		}
	}

	public static void printDetails(PrintStream out, Message msg) {
		printDetails(out, msg, "");
	}

	private static void printDetails(PrintStream out, Message msg, String indent) {
		Class<?> source = msg.source instanceof Class ? (Class<?>) msg.source : msg.source != null ? msg.source.getClass() : null;
		out.println(indent + SEVERITIES[msg.severity] + (source != null ? " [" + source.getName() + "] " : " ")
				+ I18NMessages.getText(msg.text));
		if (msg.throwable != null) {
			msg.throwable.printStackTrace(out);
		}
		for (Message child : msg.children) {
			printDetails(out, child, indent + "  ");
		}
	}

	public static void showError(Object source, II18nMsg text, Throwable e) {
		show(new Message(Message.ERROR, source, text, e));
	}

	public static void showMessage(II18nMsg text) {
		show(new Message(Message.INFO, null, text, null));
	}

	/**
	 * The console cannot offer the "do not show again" toggle, so the message is simply shown.
	 */
	public static void showMessageWithToggle(II18nMsg text, IToggleStateMemorizer memorizer) {
		showMessage(text);
	}

	public static void showEmergencyClose(Object source, II18nMsg text, Throwable e) {
		show(new Message(Message.FATAL, source, text, e));
	}

	private static void show(Message msg) {
		logMessage(msg);
		System.out.println(SEVERITIES[msg.severity] + ": " + I18NMessages.getText(msg.text)
				+ (msg.throwable != null ? " (" + msg.throwable + ")" : ""));
	}
}
