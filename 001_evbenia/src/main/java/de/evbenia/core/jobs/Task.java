package de.evbenia.core.jobs;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;

import java.util.concurrent.CountDownLatch;

/**
 * A piece of work run by the {@link ExecutionEngine} on a thread of its own. Its messages and progress are
 * logged at debug level, as there is no progress window in this program.
 */
public abstract class Task {

	/** The name of the task, may be null. */
	public final II18nMsg name;

	/** True if the user is to see the task and its progress. */
	public final boolean visible;

	/** The current message of the task. */
	public II18nMsg msg;

	private int total, worked;

	final CountDownLatch finished = new CountDownLatch(1);

	public Task() {
		this(null, false);
	}

	public Task(II18nMsg name, boolean visible) {
		this.name = name;
		this.visible = visible;
		this.msg = name;
	}

	public abstract void execute();

	public void setMsg(II18nMsg msg) {
		this.msg = msg;
		Logger.debug(this, I18NMessages.getText(msg));
	}

	/**
	 * Starts a progress of the given number of steps.
	 */
	public void startProgressTask(II18nMsg msg, int total) {
		setMsg(msg);
		this.total = total;
		worked = 0;
	}

	public void stepProgress(String step) {
		worked++;
		Logger.debug(this, step + " (" + worked + "/" + total + ")");
	}

	public void resetProgress() {
		total = worked = 0;
	}
}
