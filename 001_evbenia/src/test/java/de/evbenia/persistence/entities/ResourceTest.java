package de.evbenia.persistence.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.evbenia.persistence.process.ResourceManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Resources on a WebDAV server: the folder EVBENIA_DAV_URL, which .ci/run serves with Debian's apache2.
 */
class ResourceTest {

	/** Missing folders are made, append adds to the content, rename replaces, members lists, delete is silent when absent. */
	@Test
	void webDavFilesAreWrittenListedRenamedAndDeleted() throws IOException {
		String url = System.getenv("EVBENIA_DAV_URL");
		assumeTrue(url != null, "no WebDAV folder given");
		Resource root = ResourceManager.createResource(url + "resources-" + System.nanoTime() + "/");
		Resource file = root.createResource("a b/c/notes.txt");
		file.append("one");
		file.append(" two");
		root.createResource("a b/c/other.txt").write("other");
		file.rename("other.txt");
		assertFalse(file.exists());

		List<Resource> members = root.createResource("a b/c/").members();
		assertEquals(List.of(root.createResource("a b/c/other.txt")), members);
		assertEquals("one two", members.get(0).read());
		assertTrue(members.get(0).lastModified > 0);
		assertEquals(List.of(root.createResource("a b/")), root.members());

		members.get(0).delete();
		members.get(0).delete();
		assertThrows(FileNotFoundException.class, members.get(0)::read);
		assertEquals(List.of(), root.createResource("absent/").members());

		// an interrupt, as the change records' update thread gets one, does not cut a request short
		Thread.currentThread().interrupt();
		file.write("three");
		assertEquals("three", file.read());
		assertTrue(Thread.interrupted());
	}
}
