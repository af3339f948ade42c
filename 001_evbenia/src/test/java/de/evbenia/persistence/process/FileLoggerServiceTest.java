/*
 * Checks FileLoggerService against a temporary evbenia.home: while running it writes error
 * reports, but not debug messages, to instance/errors.log. Once an environment for a repository
 * has been announced, stopping the service copies the log into that repository's runtime logs
 * folder, with a header naming the repository, and deletes the original.
 */
package de.evbenia.persistence.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.Notifier;
import de.evbenia.environment.Environment;
import de.evbenia.persistence.entities.Repository;
import de.evbenia.startup.StartUpManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLoggerServiceTest {

	@TempDir
	Path dir;

	/** Errors go into errors.log; on stop it is copied into the repository's logs folder and removed. */
	@Test
	void writesTheErrorLogAndCopiesItOnStop() throws Exception {
		System.setProperty("evbenia.home", dir.toString());
		FileLoggerService service = new FileLoggerService();
		service.start();
		Logger.debug(this, "only a debug message");
		Logger.logInternalError(this, "Disk on fire", new IOException("no space"));
		Path errors = dir.resolve("instance/errors.log");
		String log = Files.readString(errors);
		assertTrue(log.contains("Disk on fire") && log.contains("no space"));
		assertFalse(log.contains("only a debug message"));

		Repository repository = new Repository();
		repository.host = ResourceManager.createHost(dir.resolve("repos").toString());
		repository.fileName = "r";
		// The ENVIRONMENT_CREATED notification is how the service learns the repository, here "r"
		// on the host folder repos, so it comes before stop.
		Notifier.notify(StartUpManager.ENVIRONMENT_CREATED, new Environment(repository));
		service.stop();

		List<Path> copies;
		try (Stream<Path> files = Files.list(dir.resolve("repos/runtime/r/logs"))) {
			copies = files.toList();
		}
		// Exactly one copy is expected in repos/runtime/r/logs.
		assertEquals(1, copies.size());
		String copy = Files.readString(copies.get(0));
		assertTrue(copy.startsWith("EVBENIA Error log created") && copy.contains("Repository: r") && copy.contains("Disk on fire"));
		// The error log is gone after the copy.
		assertFalse(Files.exists(errors));
	}
}
