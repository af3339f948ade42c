/*
 * Starts the services contributed by the de.evbenia bundle and then opens a new repository through
 * StartUpManager. Listeners put events into a blocking queue, and poll waits up to 10 seconds for
 * each one, so events sent from other threads are still caught. After the repository is selected,
 * the persistor, backup and session components must exist, and a tag file for this user must
 * appear under the repository's runtime folder and disappear once the contributions close and
 * stop.
 */
package de.evbenia.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.environment.ComponentIds;
import de.evbenia.environment.Environment;
import de.evbenia.runtime.bundle.Bundle;
import de.evbenia.startup.contributions.ContributionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartUpTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void home() {
		// The home lies inside the temporary folder, so install files are written there.
		System.setProperty("evbenia.home", dir.resolve("home").toString());
	}

	/** The contributed services start, INITIALIZED is sent, and a new repository gets its components. */
	@Test
	void startsAndOpensANewRepository() throws Exception {
		BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		Notifier.addListener(new Listener(this, StartUpManager.INITIALIZED) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				events.add("initialized");
			}
		});
		Notifier.addListener(new Listener(this, StartUpManager.ABOUT_TO_SELECT_REPOSITORY) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				events.add(event.data);
			}
		});
		ContributionManager contributions = new ContributionManager();
		// Only the de.evbenia bundle is started before its contributions are collected.
		for (Bundle bundle : Bundle.getBundles()) {
			if (bundle.getSymbolicName().equals("de.evbenia")) {
				contributions.start(bundle);
			}
		}
		contributions.collectContributions();
		assertTrue(contributions.contributionNames.contains("de.evbenia registered"));
		// INITIALIZED is only expected after both calls, first with true and then with false.
		contributions.startServices(true);
		contributions.startServices(false);
		assertEquals("initialized", events.poll(10, TimeUnit.SECONDS));

		// The call with a null repository comes first; only the next call, with a path, is
		// expected to send ABOUT_TO_SELECT_REPOSITORY with the data true.
		StartUpManager.getDefault().selectRepository(null, null, true);
		StartUpManager.getDefault().selectRepository(dir.resolve("repos/first.jcmr").toString(), true);
		assertEquals(true, events.poll(10, TimeUnit.SECONDS));
		Environment env = StartUpManager.getDefault().getEnv();
		for (String id : new String[] { ComponentIds.PERSISTOR, ComponentIds.BACKUP_MGR, ComponentIds.SESSION_MGR }) {
			assertNotNull(env.getComponent(id));
		}
		// The tag lies in runtime/<repository name>/online_users next to the repository file,
		// named after the policy's userId.
		Path tag = dir.resolve("repos/runtime/first/online_users/" + env.policy.userId + ".tag");
		assertTrue(Files.exists(tag));
		// aboutToClose comes before stop; after both, the tag must be gone.
		contributions.aboutToClose();
		contributions.stop();
		assertFalse(Files.exists(tag));
	}
}
