package de.evbenia.core.jobs;

import de.evbenia.core.logging.Logger;

/**
 * Runs each task on a thread of its own, so a task may run for the whole session while others run meanwhile.
 */
public class ExecutionEngine {

	public static void execute(final Task task) {
		Thread thread = new Thread(() -> {
			try {
				task.execute();
			} catch (Throwable e) {
				Logger.logInternalError(task, "Task failed: " + task.getClass().getName(), e);
			} finally {
				task.finished.countDown();
			}
		}, "Task " + task.getClass().getName());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Waits until the task has finished.
	 */
	public static void join(Task task) {
		try {
			task.finished.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
