/*
 * Tests LicenseManager when no licence file exists, so it starts as the express edition. @Order
 * runs the size limit test first and the licence test second, and both share the manager started
 * in start() and the listeners that record LICENSE_CHANGED data and logged message texts. The
 * licence test starts a licence server from ../stubs/LicenseServer.java in a child Java process
 * and points evbenia.soapUrl at it, then checks the answers with the server running and after it
 * has stopped.
 */
package de.evbenia.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.core.license.ILicenseManager;
import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.environment.Environment;
import de.evbenia.persistence.process.RepositoriesManager;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.StartUpManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence manager of a program without a licence file: the express edition and its limits.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenseManagerTest {

	@TempDir
	static Path dir;

	/**
	 * Thread-safe lists, because notifications may arrive on other threads.
	 */
	static final List<Object> changes = new CopyOnWriteArrayList<Object>();

	static final List<II18nMsg> shown = new CopyOnWriteArrayList<II18nMsg>();

	static ILicenseManager manager;

	/**
	 * The start time measured here is checked in the Order 2 test to be under 5 seconds.
	 */
	static long startMillis;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("evbenia.home", dir.resolve("home").toString());
		Notifier.addListener(new Listener(dir, ILicenseManager.LICENSE_CHANGED) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				changes.add(event.data);
			}
		});
		Notifier.addListener(new Listener(dir, Logger.LOG_MESSAGE) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				shown.add(((Message) event.data).text);
			}
		});
		long begin = System.currentTimeMillis();
		manager = new LicenseManager();
		manager.start();
		startMillis = System.currentTimeMillis() - begin;
	}

	/** Starts as the express edition at once; unsigned and refused licences are not taken; a request file is written. */
	@Test
	@Order(2)
	void expressEditionWithoutLicenceAndRefusedLicences() throws Exception {
		assertTrue(startMillis < 5000, "start took " + startMillis + " ms");
		assertTrue(manager.getLicenseInformation().isExpressEdition());
		// Starting sent LICENSE_CHANGED with the manager itself as data.
		assertTrue(changes.contains(manager));

		// The file has no signature element, so installing it fails with WRONG_SIGNATURE and the
		// edition stays the same.
		Path unsigned = Files.writeString(dir.resolve("offline.xml"), "<license>\n<customerName>Someone</customerName>\n"
				+ "<productName>Full</productName>\n<repositorySize>unlimited</repositorySize>\n<orderKey>K-1</orderKey>\n</license>");
		LicenseException e = assertThrows(LicenseException.class, () -> manager.installOfflineLicense(unsigned.toString()));
		assertTrue(e.isError(LicenseErrors.WRONG_SIGNATURE), e.toString());
		assertTrue(manager.getLicenseInformation().isExpressEdition());

		int port;
		// Binding port 0 and closing the socket gives a free port number for the child process.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		// The java launcher runs the source file directly, and errors are merged into the output
		// so the loop below reads one stream.
		Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"../stubs/LicenseServer.java", "" + port).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String line = out.readLine();
			// Reads until the server reports "listening"; null means the process ended first.
			while (line != null && !line.contains("listening")) {
				line = out.readLine();
			}
			assertNotNull(line, "the licence server stand-in did not start");
			System.setProperty("evbenia.soapUrl", "http://127.0.0.1:" + port + "/");
			// Cleared so that only changes caused by the request are checked.
			changes.clear();
			// The running server refuses the order with INVALID_KEY, yet LICENSE_CHANGED is still
			// sent with the manager.
			e = assertThrows(LicenseException.class, () -> manager.requestRemoteLicense("ORDER-4711"));
			assertTrue(e.isError(LicenseErrors.INVALID_KEY), e.toString());
			assertTrue(manager.getLicenseInformation().isExpressEdition());
			assertTrue(changes.contains(manager));
		} finally {
			// waitFor after destroy makes sure the process has ended before the next request,
			// which then gets NO_CONNECTION.
			server.destroy();
			server.waitFor();
		}
		e = assertThrows(LicenseException.class, () -> manager.requestRemoteLicense("ORDER-4711"));
		assertTrue(e.isError(LicenseErrors.NO_CONNECTION), e.toString());

		Path request = dir.resolve("request.xml");
		// The request is written as a SOAP envelope that carries the order key.
		manager.writeLicenseRequestFile(request.toString(), "ORDER-4711");
		String soap = Files.readString(request);
		assertTrue(soap.contains("<soap:Envelope") && soap.contains("<getLicense ") && soap.contains("<order>ORDER-4711</order>"), soap);
	}

	/** The express edition warns from 75 % and 90 % of 50 kB and refuses to write a larger repository file. */
	@Test
	@Order(1)
	void expressEditionLimitsTheRepositoryFile() throws Exception {
		// The environment is published with ENVIRONMENT_ESTABLISHED before the persistor is
		// initialized with it.
		Environment env = new Environment(new RepositoriesManager(null).createRepository(dir.resolve("repos/demo.jcmr").toString(), true));
		Notifier.notify(StartUpManager.ENVIRONMENT_ESTABLISHED, env);
		RepositoryPersistor pers = new RepositoryPersistor();
		pers.initialize(env);
		Path file = dir.resolve("repos/demo.jcmr");

		// 60000 random bytes hardly compress, so the zip is above 50 kB: nothing is written, undo
		// saving is turned off, and licenseRepos100 is shown.
		assertSave(pers, 60000, null);
		assertFalse(Files.exists(file));
		assertTrue(UndoService.getDefault().dontSave);
		assertTrue(shown.contains(I18NKeys.licenseRepos100), shown.toString());

		// 20000 bytes stay under 75 %: no message, the file is written, and undo saving is on
		// again.
		assertSave(pers, 20000, null);
		assertEquals(List.of(), shown);
		assertTrue(Files.exists(file));
		assertFalse(UndoService.getDefault().dontSave);

		// 42000 lies above 75 % and below 90 % of 50 kB; 48000 lies above 90 % but still under the
		// limit, so both are written with a warning.
		assertSave(pers, 42000, LicenseErrors.REPOSITORY_75_SIZE);
		assertSave(pers, 48000, LicenseErrors.REPOSITORY_90_SIZE);
		// The written file has exactly the bytes of the zip held in memory.
		assertEquals(Files.size(file), pers.zip.getBytes().length);

		// a save that the limit refuses keeps the saved file to open
		byte[] saved = Files.readAllBytes(file);
		// 60000 bytes again go over the limit, so doSaveData refuses, and the file still holds the
		// bytes of the last allowed save.
		byte[] data = new byte[60000];
		new Random(1).nextBytes(data);
		pers.setTableData("Notes", data);
		pers.doSaveData(null);
		assertTrue(UndoService.getDefault().dontSave);
		try (InputStream in = RepositoryPersistor.getAppJcmrResource(env.policy).getInputStream()) {
			assertArrayEquals(saved, in.readAllBytes());
		}
	}

	/** Writes a zip of about {@code size} random bytes; a written file shows only the given warning, if any. */
	static void assertSave(RepositoryPersistor pers, int size, II18nMsg warning) throws Exception {
		// Seeding with the size makes each size give the same bytes every run.
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		pers.setTableData("Notes", data);
		// Cleared just before writing, so only this write's messages are checked.
		shown.clear();
		pers.writeZipFile();
		if (warning != null) {
			assertEquals(List.of(warning), shown);
			// A size warning does not turn off saving.
			assertFalse(UndoService.getDefault().dontSave);
		}
	}
}
