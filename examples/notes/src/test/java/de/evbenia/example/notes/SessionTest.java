/*
 * End-to-end tests that run the program with the notes component as separate processes through
 * Session. Each test types commands such as "note", "save", "refresh", "backup" and "quit", then
 * checks the printed lines, the exit codes and the files left in the home folder and beside the
 * repository. The path helpers name the places those files are expected. aliceAndBobSaveANote
 * prepares the shared starting state for the multi-session tests.
 */
package de.evbenia.example.notes;

import static de.evbenia.example.notes.Session.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.evbenia.persistence.process.ResourceManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program run from its start with the notes bundle: opening, saving, change records, backups, error log.
 */
class SessionTest {

	/**
	 * JUnit gives each test a fresh directory, so every test starts with no home folder,
	 * repository or runtime files.
	 */
	@TempDir
	Path dir;

	/**
	 * Passed to each Session as the home folder; tests write evbenia.ini here before starting a
	 * session to set its options.
	 */
	Path home() {
		return dir.resolve("home");
	}

	Path repo() {
		return dir.resolve("repos/demo.jcmr");
	}

	/**
	 * The runtime folders the tests expect beside the repository; for example runtime("changes")
	 * is dir/repos/runtime/demo/changes.
	 */
	Path runtime(String folder) {
		return dir.resolve("repos/runtime/demo/" + folder);
	}

	/**
	 * The pattern gives a two-digit year, month and day, which is the six digits the regex
	 * backup_\d{6} checks for. Using the Europe/Berlin zone keeps the name independent of the zone
	 * of the machine running the test.
	 */
	Path todaysBackup() {
		return runtime(String.format("backup/backup_%1$ty%1$tm%1$td.zip", Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"))));
	}

	/**
	 * Returns sorted file names. The IOException is wrapped in an unchecked one so this can be
	 * called inside the lambdas given to waitFor.
	 */
	static List<String> names(Path folder) {
		try (Stream<Path> files = Files.list(folder)) {
			return files.map(f -> f.getFileName().toString()).sorted().toList();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	void notesAreSavedAndSavedOnCloseAndOpenedAgain() throws Exception {
		// a session that ended without closing left its tag; in the single-session mode it does not keep the file from being written
		Files.createDirectories(runtime("online_users"));
		Files.writeString(runtime("online_users/bob.tag"), "killed");
		// The extra argument "new" makes the session create the repository instead of opening it.
		Session session = new Session(home(), "alice", repo(), "new");
		session.type("note first").type("save");
		// The save is asserted only once the file appears, so the test polls instead of checking
		// right away.
		waitFor(() -> Files.exists(repo()));
		assertTrue(Files.exists(runtime("online_users/alice.tag")));
		session.type("note second");
		// The second note is never saved explicitly; it must reach the file through the save on
		// quit.
		assertEquals(0, session.quit());
		assertFalse(Files.exists(runtime("online_users/alice.tag")));
		assertTrue(Files.exists(home().resolve("instance/state.xml")));
		assertTrue(Files.readString(home().resolve("instance/locations.xml")).contains("name=\"demo\""));

		session = new Session(home(), "alice", repo());
		session.type("note");
		session.expect("2 notes");
		session.expect("- first");
		session.expect("- second");
		assertEquals(0, session.quit());
	}

	@Test
	void anUnfinishedSaveOpensTheOldFile() throws Exception {
		Session session = new Session(home(), "alice", repo(), "new");
		session.type("note kept");
		assertEquals(0, session.quit());
		// Snapshot of the file holding only "kept"; it is later put in place as demo.jcmr.old.
		Path kept = Files.copy(repo(), dir.resolve("kept.jcmr"));
		session = new Session(home(), "alice", repo());
		session.type("note lost");
		assertEquals(0, session.quit());
		// as if the last save had been interrupted
		Files.copy(kept, dir.resolve("repos/demo.jcmr.old"));
		Files.writeString(runtime("use_old.tag"), "crash");

		session = new Session(home(), "alice", repo());
		session.type("note");
		session.expect("1 notes");
		session.expect("- kept");
		assertEquals(0, session.quit());

		Files.delete(dir.resolve("repos/demo.jcmr.old"));
		session = new Session(home(), "alice", repo());
		// The tag from the previous setup is still present but the old file is gone, so the
		// program prints this message and ends with exit code 1.
		session.expect("use_old.tag exists, but no old file");
		assertEquals(1, session.quit());
	}

	@Test
	void aNewerFileFormatIsRefused() throws Exception {
		Files.createDirectories(repo().getParent());
		// Hand-built repository zip whose timestamp entry holds a long, the format version 2 as an
		// int, and a byte; the session must report that version and refuse to open the file.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(repo()))) {
			zip.putNextEntry(new ZipEntry("timestamp"));
			DataOutputStream out = new DataOutputStream(zip);
			out.writeLong(42);
			out.writeInt(2);
			out.writeByte(-1);
			out.flush();
		}
		Session session = new Session(home(), "alice", repo());
		session.expect("newer file format (version 2)");
		assertEquals(1, session.quit());
	}

	/** In the multi-session mode: alice creates the repository with a saved note, bob opens it and saves a note as a change record. */
	Session[] aliceAndBobSaveANote(String config) throws Exception {
		Files.createDirectories(home());
		// Enables the multi-session mode; each caller appends its own configuration lines.
		Files.writeString(home().resolve("evbenia.ini"), "evbenia.multipleSessions=true\n" + config);
		Session alice = new Session(home(), "alice", repo(), "new");
		alice.type("note from alice").type("save");
		waitFor(() -> Files.exists(repo()));
		Session bob = new Session(home(), "bob", repo());
		bob.type("note");
		bob.expect("1 notes");
		bob.type("note from bob").type("save");
		// Bob's save must produce a change record named after him with a numeric suffix, such as
		// changes_bob1.dat.
		waitFor(() -> names(runtime("changes")).stream().anyMatch(n -> n.matches("changes_bob\\d+\\.dat")));
		return new Session[] { alice, bob };
	}

	@Test
	void twoSessionsExchangeTheirChangeRecords() throws Exception {
		Session[] sessions = aliceAndBobSaveANote("evbenia.checkForChangesInterval=3\n");
		Session alice = sessions[0], bob = sessions[1];

		// foreign records are applied on refresh, own ones are not applied twice
		alice.type("refresh").type("note");
		// Alice had one note; bob's record adds the second.
		alice.expect("2 notes");
		bob.type("note again from bob").type("save");
		// Bob's second save is never refreshed explicitly; the pause gives alice's periodic check,
		// set by checkForChangesInterval, time to take it in.
		Thread.sleep(5000);
		alice.type("note");
		alice.expect("3 notes");

		// alice wrote the day's regular backup, and still hands her changes on while bob is online
		alice.type("note again from alice").type("save");
		waitFor(() -> names(runtime("changes")).stream().anyMatch(n -> n.matches("changes_alice\\d+\\.dat")));
		bob.type("refresh").type("note");
		bob.expect("4 notes");
		assertEquals(0, alice.quit());
		assertEquals(0, bob.quit());
		// A third user who opens the file after both quit must see all four notes.
		Session carol = new Session(home(), "carol", repo());
		carol.type("note");
		carol.expect("4 notes");

		// a record with a bad checksum is suspect: reading other sessions' changes stops
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(runtime("changes/changes_mallory1.dat")))) {
			// A record written by hand in the change-record layout. Its checksum is one more than
			// NoteItem.getCheckSum gives for "evil", so the checksum check must reject it.
			out.writeByte(1);
			out.writeUTF("mallory");
			out.writeLong(1000000);
			out.writeInt("evil".hashCode() + 1);
			out.writeByte(NoteItem.TYPE);
			out.writeUTF("evil");
		}
		carol.type("refresh");
		carol.expect("cannot be loaded anymore");
		assertEquals(0, carol.quit());
	}

	/** A session that closes when the others have closed takes in their last records before it writes the file. */
	@Test
	void theLastSessionTakesInTheRecordsOfTheOthers() throws Exception {
		Session[] sessions = aliceAndBobSaveANote("");
		Session alice = sessions[0], bob = sessions[1];
		// With bob gone, alice is the last session, so her quit must include bob's record and her
		// unsaved note; carol then sees 3 notes.
		assertEquals(0, bob.quit());
		alice.type("note again from alice");
		assertEquals(0, alice.quit());

		Session carol = new Session(home(), "carol", repo());
		carol.type("note");
		carol.expect("3 notes");
		assertEquals(0, carol.quit());
	}

	@Test
	void theErrorLogIsCopiedAndTheBackupsTakeLogsAndProtocols() throws Exception {
		Files.createDirectories(home());
		// The update index points at a missing file, so the update check fails and leaves an error
		// in the log.
		Files.writeString(home().resolve("evbenia.ini"), "evbenia.updateIndex=" + dir.resolve("missing/index.txt") + "\n");
		Session session = new Session(home(), "alice", repo(), "new");
		session.type("note one").type("save");
		assertEquals(0, session.quit());
		List<String> logs = names(runtime("logs"));
		assertEquals(1, logs.size());
		assertTrue(Files.readString(runtime("logs/" + logs.get(0))).contains("Could not check for software updates"));
		// The error log must be moved out of the instance folder into the runtime logs folder.
		assertFalse(Files.exists(home().resolve("instance/errors.log")));
		List<String> protocols = new ArrayList<String>(names(runtime("changes")));
		protocols.removeIf(n -> !n.endsWith(".zip"));
		assertEquals(1, protocols.size());

		// a regular backup that cannot be written keeps the logs and protocols
		Files.delete(todaysBackup());
		// A link to a missing folder makes the regular backup impossible to write.
		Files.createSymbolicLink(todaysBackup(), dir.resolve("missing/backup.zip"));
		assertEquals(0, new Session(home(), "bob", repo()).quit());
		assertTrue(names(runtime("logs")).contains(logs.get(0)));
		assertTrue(Files.exists(runtime("changes/" + protocols.get(0))));

		// the first opening of a day writes the regular backup; input and quit wait for it and the export backup
		Files.delete(todaysBackup());
		session = new Session(home(), "bob", repo());
		session.type("backup");
		assertEquals(0, session.quit());
		// The export backup carries a time after the date, for example backup_ddmmyy-style six
		// digits then four, unlike the daily one.
		assertTrue(names(runtime("backup")).stream().anyMatch(n -> n.matches("backup_\\d{6}_\\d{4}\\.zip")));
		assertFalse(Files.exists(runtime("backup/backup_running.tag")));
		try (ZipFile zip = new ZipFile(todaysBackup().toFile())) {
			assertTrue(zip.getEntry("Notes.table") != null);
			assertTrue(zip.getEntry(logs.get(0)) != null);
			assertTrue(zip.getEntry(protocols.get(0)) != null);
		}
		// Once the backup holds the log and the protocol, their originals are removed.
		assertFalse(names(runtime("logs")).contains(logs.get(0)));
		assertFalse(Files.exists(runtime("changes/" + protocols.get(0))));
	}

	@Test
	void anUnknownRepositoryNameEndsTheProgram() throws Exception {
		Session session = new Session(home(), "alice", dir.resolve("repos/unknown"));
		session.expect("The repository " + dir.resolve("repos/unknown") + " is not known.");
		assertEquals(1, session.quit());
	}

	/** A repository in a WebDAV folder (EVBENIA_DAV_URL, which .ci/run serves), and the error log uploaded to another one. */
	@Test
	void aRepositoryOnAWebServerIsSavedAndOpenedAgain() throws Exception {
		String url = System.getenv("EVBENIA_DAV_URL");
		// Without the variable the test is skipped, not failed.
		assumeTrue(url != null, "no WebDAV folder given");
		// The nanoTime suffix gives each run its own folder on the shared server.
		String folder = url + "session-" + System.nanoTime() + "/";
		Files.createDirectories(home());
		Files.writeString(home().resolve("evbenia.ini"), "evbenia.updateIndex=" + dir.resolve("missing/index.txt")
				+ "\nevbenia.errorUploadLocation=" + folder + "errors/\n");
		Session session = new Session(home(), "alice", folder + "demo.jcmr", "new");
		session.type("note on the web").type("save");
		assertEquals(0, session.quit());
		assertEquals(1, ResourceManager.createResource(folder + "errors/").members().size());

		// Reopened by the name without the .jcmr extension.
		session = new Session(home(), "alice", folder + "demo");
		session.type("note");
		session.expect("1 notes");
		session.expect("- on the web");
		assertEquals(0, session.quit());
	}
}
