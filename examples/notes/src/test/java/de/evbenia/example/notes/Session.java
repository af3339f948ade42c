package de.evbenia.example.notes;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.evbenia.runtime.Launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A run of the program from its start, in a process of its own, with the core and the notes bundle on the
 * class path, driven by typed lines.
 */
class Session {

	private final Process process;

	private final PrintWriter in;

	private final BlockingQueue<String> out = new LinkedBlockingQueue<String>();

	/**
	 * @param repository the path or URL of the repository file
	 */
	Session(Path home, String user, Object repository, String... more) throws Exception {
		String classPath = location(Launcher.class) + File.pathSeparator + location(NotesComponent.class);
		List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Devbenia.home=" + home, "-Duser.name=" + user, "-cp", classPath, Launcher.class.getName(), repository.toString()));
		command.addAll(List.of(more));
		process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		in = new PrintWriter(process.getOutputStream(), true);
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(out::add));
		reader.setDaemon(true);
		reader.start();
	}

	private static String location(Class<?> clazz) throws Exception {
		return Path.of(clazz.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	Session type(String line) {
		in.println(line);
		return this;
	}

	/** Waits for an output line that contains the text. */
	void expect(String text) throws InterruptedException {
		for (String line = out.poll(30, TimeUnit.SECONDS); line != null; line = out.poll(30, TimeUnit.SECONDS)) {
			if (line.contains(text)) {
				return;
			}
		}
		fail("not printed: " + text);
	}

	/** Types quit and returns the exit code. */
	int quit() throws InterruptedException {
		in.println("quit");
		in.close();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the program did not end");
		return process.exitValue();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}
}
