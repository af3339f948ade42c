/*
 * Runs UpdateManager.checkUpdates against an index served by a local HTTP server and checks the
 * home, which serves as the install folder, and its update.log. The server answers /upd/index.txt
 * with the current index, any path registered in served with that text, and any other path with
 * "file " plus the path, so each loaded file shows which URL it came from. evbenia.ini points the
 * update index at the server, and the test changes index and served between calls to drive each
 * run.
 */
package de.evbenia.update;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.license.RestartException;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The software update run from an index served over HTTP.
 */
class UpdateManagerTest {

	@TempDir
	static Path dir;
	static Path home;
	static HttpServer server;
	/**
	 * Volatile because the server thread reads what the test thread writes.
	 */
	static volatile String index;
	/**
	 * A concurrent map for the same reason: the handler reads it on server threads.
	 */
	static final Map<String, String> served = new ConcurrentHashMap<>();

	@BeforeAll
	static void setUp() throws IOException {
		home = Files.createDirectories(dir.resolve("home"));
		System.setProperty("evbenia.home", home.toString());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// For example, /upd/new.txt is not registered, so the body is "file /upd/new.txt".
			byte[] body = (path.equals("/upd/index.txt") ? index : served.getOrDefault(path, "file " + path)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Paths in the index are fetched relative to /upd/, as the loaded contents show.
		Files.writeString(home.resolve("evbenia.ini"), "evbenia.updateIndex=http://127.0.0.1:" + server.getAddress().getPort() + "/upd/index.txt\n");
	}

	@AfterAll
	static void tearDown() {
		server.stop(0);
	}

	static Path write(String path, String text) throws IOException {
		Path file = home.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	static String read(String path) throws IOException {
		return Files.readString(home.resolve(path));
	}

	/** Every index command changes the install folder and the update log; changed files end in a restart, an unchanged run does not. */
	@Test
	void indexCommandsUpdateTheInstallFolder() throws IOException {
		// name_1.jar is an older version of name_2.jar, which is loaded below; foo_1 and foo_2 are
		// for deleteAllVersions.
		write("plugins/name_1.jar", "old");
		write("plugins/foo_1.jar", "1");
		write("plugins/foo_2.jar", "2");
		// CRLF line ends must survive exchange and exchangeText.
		write("conf/app.ini", "version=1\r\nkey=old\r\nother=x\r\n");
		write("old.txt", "old");
		write("cache/a/b.txt", "b");
		write("src.txt", "source");
		// The exchange folder must be gone after the run.
		write("exchange/evbenia.new", "temp");
		// exchange sets key=new and asks for a restart; exchangeText puts 2 in place of the
		// captured group of version=(\d+). The other lines load, force, delete, remove every
		// version, remove a folder and move.
		index = "load:plugins/name_2.jar\r\nload:new.txt force\r\nexchange:conf/app.ini key=new restart\r\n"
				+ "exchangeText:conf/app.ini version=(\\d+) 2\r\ndelete:old.txt\r\ndeleteAllVersions:plugins/foo\r\n"
				+ "deleteDir:cache\r\nmove:src.txt copy.txt\r\n";

		// Changed files end the run with a RestartException whose restart flag is true.
		assertTrue(assertThrows(RestartException.class, UpdateManager::checkUpdates).restart);
		assertEquals("file /upd/plugins/name_2.jar", read("plugins/name_2.jar"));
		assertEquals("file /upd/new.txt", read("new.txt"));
		// version 1 becomes 2 through exchangeText, key becomes new through exchange, and "other"
		// and CRLF stay.
		assertEquals("version=2\r\nkey=new\r\nother=x\r\n", read("conf/app.ini"));
		assertFalse(Files.exists(home.resolve("cache")));
		assertFalse(Files.exists(home.resolve("exchange")));
		assertEquals("source", read("copy.txt"));
		String log = read("update.log");
		for (String line : new String[] { "plugins/name_2.jar loaded", "new.txt loaded", "plugins/name_1.jar old version removed",
				"old.txt deleted", "plugins/foo_1.jar all versions removed", "plugins/foo_2.jar all versions removed" }) {
			assertTrue(log.contains(line + " - "), line);
		}
		// The freshly loaded version itself is not removed as an old one.
		assertFalse(log.contains("name_2.jar old version removed"));

		// On the second run, new.txt carries force and is fetched again ("refreshed"), while
		// name_2.jar, which already exists and has no force flag, keeps its first content.
		served.put("/upd/new.txt", "newer");
		served.put("/upd/plugins/name_2.jar", "newer");
		assertTrue(assertThrows(RestartException.class, UpdateManager::checkUpdates).restart);
		assertEquals("newer", read("new.txt"));
		assertEquals("file /upd/plugins/name_2.jar", read("plugins/name_2.jar"));
		assertTrue(read("update.log").contains("new.txt refreshed - "));

		// With the same index and content nothing changes, so no restart is asked for.
		assertDoesNotThrow(UpdateManager::checkUpdates);
		index = "exchange:conf/app.ini key=newest restart\n";
		assertThrows(RestartException.class, UpdateManager::checkUpdates);
		assertEquals("version=2\r\nkey=newest\r\nother=x\r\n", read("conf/app.ini"));
		// a line that is not there changes nothing and asks for no restart
		index = "exchangeText:conf/app.ini build=(\\d+) 7 restart\n";
		// No line starts with build=, so nothing is changed and no restart is asked for.
		assertDoesNotThrow(UpdateManager::checkUpdates);
	}

	/** Commands naming a path outside the install folder write and delete nothing there. */
	@Test
	void pathsOutsideTheInstallFolderAreRefused() throws IOException {
		// Both files lie in the temporary folder, outside the home.
		Path victim = Files.writeString(dir.resolve("victim.txt"), "v=1");
		Path kept = Files.writeString(Files.createDirectories(dir.resolve("keep")).resolve("f.txt"), "f");
		write("inside.txt", "inside");
		// Each command names a path that goes up out of the home with "../".
		index = "delete:../victim.txt\nexchange:../victim.txt v=2\nexchangeText:../victim.txt v=(\\d) 3\n"
				+ "move:inside.txt ../victim.txt\ndeleteAllVersions:../victim\nload:../outside.txt\n";
		// Refused commands do not throw.
		assertDoesNotThrow(UpdateManager::checkUpdates);
		index = "deleteDir:../keep\n";
		assertDoesNotThrow(UpdateManager::checkUpdates);
		assertEquals("v=1", Files.readString(victim));
		assertTrue(Files.exists(kept));
		assertFalse(Files.exists(dir.resolve("outside.txt")));
		// Either no log was written, or it names no "../" path.
		assertFalse(Files.exists(home.resolve("update.log")) && read("update.log").contains("../"));
	}
}
