package de.evbenia.core.jobs;

import de.evbenia.core.logging.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs each task on a thread of its own, so a task may run for the whole session while others run meanwhile.
 */
public class ExecutionEngine {

	/** the visible tasks that have not finished yet */
	private static final Set<Task> visibleTasks = new HashSet<>();

	public static void execute(final Task task) {
		if (task.visible) {
			synchronized (visibleTasks) {
				visibleTasks.add(task);
			}
		}
		Thread thread = new Thread(() -> {
			try {
				task.execute();
			} catch (Throwable e) {
				Logger.logInternalError(task, "Task failed: " + task.getClass().getName(), e);
			} finally {
				task.finished.countDown();
				synchronized (visibleTasks) {
					visibleTasks.remove(task);
					visibleTasks.notifyAll();
				}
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

	/**
	 * Waits until no visible task is running, as a window blocks the user's input while it shows one.
	 */
	public static void joinVisibleTasks() {
		synchronized (visibleTasks) {
			try {
				while (!visibleTasks.isEmpty()) {
					visibleTasks.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
