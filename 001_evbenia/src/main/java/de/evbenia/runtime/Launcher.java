package de.evbenia.runtime;

import de.evbenia.core.commands.CommandDistributor;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.services.DontCloseException;
import de.evbenia.environment.ComponentIds;
import de.evbenia.environment.Environment;
import de.evbenia.environment.LanguageHandler;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.persistence.state.StateManager;
import de.evbenia.runtime.bundle.Bundle;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;
import de.evbenia.startup.contributions.ContributionManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

/**
 * The start of the application: boots the bundles found on the class path and the contributed services,
 * opens the repository file given on the command line, then reads commands from standard input:
 * "save", "quit", or "KEY [params]" for a key bound in a contribution file.
 */
public class Launcher {

	/**
	 * @param args the repository file, and "new" to create it
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: Launcher REPOSITORY_FILE [new]");
			System.exit(1);
		}
		Bundle context = null;
		for (Bundle bundle : Bundle.getBundles()) {
			if ("de.evbenia".equals(bundle.getSymbolicName())) {
				context = bundle;
			}
		}
		ContributionManager contributions = new ContributionManager();
		contributions.start(context);
		contributions.addErrorListener(restart -> System.exit(restart ? 2 : 1));
		contributions.collectContributions();
		if (SystemConfigManager.getDefault().showContributions()) {
			contributions.printContributions();
		}
		LanguageHandler.getDefault().collectI18NMessages();

		CountDownLatch initialized = new CountDownLatch(1), selected = new CountDownLatch(1);
		Notifier.addListener(new Listener(Launcher.class, StartUpManager.INITIALIZED) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				initialized.countDown();
			}
		});
		Notifier.addListener(new Listener(Launcher.class, StartUpManager.ABOUT_TO_SELECT_REPOSITORY) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (!Boolean.TRUE.equals(event.data)) {
					selected.countDown();
				}
			}
		});
		// after the other listeners, so that the tasks they start (the regular backup) are running
		Notifier.addListener(new Listener(Launcher.class, IDataLoader.ALL_DATA_LOADED, 100) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				selected.countDown();
			}
		});
		contributions.startServices(true);
		contributions.startServices(false);
		initialized.await();
		StartUpManager.getDefault().selectRepository(args[0], args.length > 1 && "new".equals(args[1]));
		// the commands act on the repository, so they are read once its data is loaded (or it has failed to open)
		selected.await();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !"quit".equals(line.trim()); line = in.readLine()) {
			// as the window would, input waits while a task that the user sees is running
			ExecutionEngine.joinVisibleTasks();
			String[] command = line.trim().split("\\s+", 2);
			Environment env = StartUpManager.getDefault().getEnv();
			if ("save".equals(command[0])) {
				if (env != null) {
					((RepositoryPersistor) env.getComponent(ComponentIds.PERSISTOR)).saveData();
				} else {
					System.out.println("No repository is open.");
				}
			} else if (!command[0].isEmpty() && !CommandDistributor.keyPressed(command[0], command.length > 1 ? command[1] : null)) {
				System.out.println("Unknown command: " + command[0]);
			}
		}

		ExecutionEngine.joinVisibleTasks();
		// a running save refuses the close; it is tried again until the save has finished
		while (true) {
			try {
				contributions.aboutToClose();
				break;
			} catch (DontCloseException e) {
				Thread.sleep(1000);
			}
		}
		LanguageHandler.getDefault().aboutToClose();
		StateManager.getDefault().saveState();
		contributions.stop();
		System.exit(0);
	}
}
