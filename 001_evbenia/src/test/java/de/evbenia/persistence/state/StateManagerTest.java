/*
 * Checks that StateManager reads the state file at instance/state.xml under the test's home on
 * first use and writes it back, and that a fresh StateMemento reads the saved file.
 */
package de.evbenia.persistence.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.evbenia.core.graphics.Rectangle;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateManagerTest {

	@TempDir
	Path dir;

	/** The state file is read at the first use and written back with the new values. */
	@Test
	void restoresAndSavesTheState() throws Exception {
		System.setProperty("evbenia.home", dir.toString());
		Path file = dir.resolve("instance/state.xml");
		Files.createDirectories(file.getParent());
		// w='x' is not a number, so the main window width reads as 0.
		Files.writeString(file, "<state><chapter name='I18N' language='de'/><chapter name='mainWindow' x='1' y='2' w='x' h='4'/></state>");

		StateManager state = StateManager.getDefault();
		assertEquals("de", state.get("I18N", "language"));
		assertEquals(0, state.getMainWindowSize().width);
		state.setMainWindowSize(new Rectangle(5, 6, 7, 8));
		// The ampersand checks that escaping holds through save and restore.
		state.add("proxy", "url", "host & co");
		state.saveState();

		StateManager restored = (StateManager) new StateMemento(null).loadAndInstantiate(Files.newInputStream(file));
		assertEquals(7, restored.getMainWindowSize().width);
		assertEquals("host & co", restored.get("proxy", "url"));
		assertEquals("de", restored.get("I18N", "language"));
		// A root element other than state gives null instead of a manager.
		assertNull(new StateMemento(null).loadAndInstantiate(new StringReader("<repositories/>")));
	}
}
