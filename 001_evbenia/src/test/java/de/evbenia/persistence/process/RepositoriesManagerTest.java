/*
 * Tests RepositoriesManager against XML locations files written into one temporary home that all
 * tests share. setUp points evbenia.home at that folder and writes a redirections file, plus an
 * evbenia.ini that names it, so every manager made later resolves "redirect:NAME" URLs against
 * these two entries. load writes a file and builds an initialized manager, get picks a repository
 * by display name, and count checks how often a text occurs in what saveState wrote. The tests
 * cover creation, host credentials, redirects, export and import, foreign files, and an HTTP read
 * with credentials from a local server.
 */
package de.evbenia.persistence.process;

import static org.junit.jupiter.api.Assertions.*;

import de.evbenia.persistence.entities.Repository;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.entities.http.BufferingInputStream;
import de.evbenia.persistence.policies.InstallDirStructurePolicy;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The list of known repositories: locations file, host credentials, redirections, export and import.
 */
class RepositoriesManagerTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws IOException {
		// Set before any manager or policy is created, since the ini file below is looked up in
		// this home.
		System.setProperty("evbenia.home", dir.toString());
		// "main" is permanent and carries a host with a port and an auth value; "temp" has
		// neither, so the tests can tell a permanent redirect from another one.
		Files.writeString(dir.resolve("redirections.xml"), "<redirections version='1'>"
				+ "<redirection name='main' url='http://files:8443/repos/main.jcmr' auth='c2VjcmV0' permanent='true'/>"
				+ "<redirection name='temp' url='http://temp/t/temp.jcmr'/></redirections>");
		// The evbenia.redirections key names the redirections file by its absolute path.
		Files.writeString(dir.resolve("evbenia.ini"), "evbenia.redirections=" + dir.resolve("redirections.xml") + "\n");
	}

	static RepositoriesManager load(String name, String xml) throws IOException {
		if (xml != null) {
			// Fragments without "</" are wrapped in a version 1 repositories root; text that
			// already has a closing tag is written as given, so foreignFilesGiveNoRepositories can
			// choose its own root. With xml null nothing is written, so an earlier file of that
			// name is reloaded, or none exists.
			Files.writeString(dir.resolve(name), xml.contains("</") ? xml : "<repositories version='1'>" + xml + "</repositories>");
		}
		RepositoriesManager mgr = new RepositoriesManager(ResourceManager.createResource(dir.resolve(name).toString()));
		// init(null) reads the locations file; without this call getRepositories holds nothing
		// loaded.
		mgr.init(null);
		return mgr;
	}

	static Repository get(RepositoriesManager mgr, String name) {
		// orElseThrow makes a missing name fail the test with NoSuchElementException.
		return mgr.getRepositories().stream().filter(r -> r.displayName.equals(name)).findFirst().orElseThrow();
	}

	static int count(String file, String part) throws IOException {
		// The limit -1 keeps trailing empty pieces, so a match at the very end is still counted;
		// for example "a x b x" split on "x" gives 3 pieces, hence 2. The part is used as a regex.
		return Files.readString(dir.resolve(file)).split(part, -1).length - 1;
	}

	/** A created repository is saved in the locations file and found again by the next manager. */
	@Test
	void createdRepositoryIsFoundAgain() throws IOException {
		Resource file = InstallDirStructurePolicy.getDefault().getLocationsFile();
		String path = dir.resolve("repos/demo.jcmr").toString();
		// The first manager is never initialized; passing true makes it save at once, so the
		// second manager can read the entry back.
		new RepositoriesManager(file).createRepository(path, true);
		RepositoriesManager second = new RepositoriesManager(file);
		second.init(null);
		Repository found = get(second, "demo");
		// The stored URL is the path without ".jcmr", while the display name and file name are
		// both "demo".
		assertEquals(dir.resolve("repos/demo").toString(), found.urlStr);
		assertEquals("demo", found.getFileName());
		// Creating a known path again returns the loaded object and adds no second entry.
		assertSame(found, second.createRepository(path, false));
		assertEquals(1, second.getRepositories().size());
	}

	/** http repositories get the auth of their authority, else of their host name, and the proxy if it asks; auths are saved once. */
	@Test
	void authsMatchAuthorityThenHostName() throws IOException {
		// The hosts srv:9090, other:9000 and srv:8080 plus a proxy. "exact" matches srv:8080 even
		// though srv:9090 comes first. "port" (other:7000) has no exact host, so it falls back to
		// the host name and gets other:9000 with the proxy. "none" has no host of that name.
		RepositoriesManager mgr = load("auths.xml", "<repository name='exact' url='http://srv:8080/r/a'/>"
				+ "<repository name='same' url='http://srv:8080/r/b'/><repository name='port' url='http://other:7000/r/c'/>"
				+ "<repository name='none' url='http://none/r/d'/><host url='srv:9090' auth='Tg==' proxy='true'/>"
				+ "<host url='other:9000' auth='Tw==' proxy='true'/><host url='srv:8080' auth='Uw=='/><proxy url='proxy:3128'/>");
		Repository exact = get(mgr, "exact");
		assertEquals("srv:8080", exact.host.auth.getAuthority());
		// The srv:8080 host has no proxy attribute, so the proxy is not attached to it.
		assertNull(exact.host.proxy);
		Repository port = get(mgr, "port");
		assertEquals("other:9000", port.host.auth.getAuthority());
		assertEquals("proxy:3128", port.host.proxy.getAuthority());
		Repository none = get(mgr, "none");
		assertNull(none.host.auth);

		get(mgr, "same").host.addAuth(new Auth("srv:8080"));
		none.host.addAuth(new Auth("none"));
		mgr.saveState();
		assertEquals(1, count("auths.xml", "url=\"srv:8080\""));
		assertEquals(1, count("auths.xml", "url=\"other:9000\""));
		assertEquals(1, count("auths.xml", "url=\"none\""));
	}

	/** A permanent redirect gives "redirect:NAME" repositories, loaded or new, its host and credentials; others keep the redirect. */
	@Test
	void redirectsAreApplied() throws IOException {
		// a and b share "main", t uses the non-permanent "temp", and u names a redirection that
		// does not exist.
		RepositoriesManager mgr = load("redirected.xml", "<repository name='a' url='redirect:main'/><repository name='b' url='redirect:main'/>"
				+ "<repository name='t' url='redirect:temp'/><repository name='u' url='redirect:unknown'/>");
		Repository a = get(mgr, "a");
		// The host URL is the redirect URL up to its last slash, so "main.jcmr" is cut off.
		assertEquals("http://files:8443/repos/", a.host.url.toString());
		assertEquals("files:8443", a.host.auth.getAuthority());
		assertEquals("c2VjcmV0", a.host.auth.getEncrypted());
		// Both repositories share one host object, so the credentials are held only once.
		assertSame(a.host, get(mgr, "b").host);
		assertEquals("temp.jcmr", get(mgr, "t").getFileName());
		assertEquals("http://temp/t/", get(mgr, "t").getRootDir().toString());
		assertFalse(get(mgr, "u").hasUrl());
		// The saved file keeps "redirect:main" for both entries instead of the resolved address,
		// and writes the auth value once.
		assertEquals(2, count("redirected.xml", "url=\"redirect:main\""));
		assertEquals(1, count("redirected.xml", "auth=\"c2VjcmV0\""));

		// a new one is resolved at once, also when there is no locations file yet
		assertEquals("http://files:8443/repos/", load("first.xml", null).createRepository("redirect:main.jcmr", true).host.url.toString());
	}

	/** Exported repositories and their auths are imported; a known display name only gets the new URL. */
	@Test
	void exportedRepositoriesAreImported() throws IOException {
		// One http repository with a host auth, one local path, one redirect, and a host that no
		// repository uses.
		RepositoriesManager source = load("source.xml", "<repository name='shared' url='http://srv:8080/new/shared'/>"
				+ "<repository name='extra' url='/data/extra'/><repository name='t' url='redirect:temp'/>"
				+ "<host url='srv:8080' auth='TmV3'/><host url='unused' auth='VQ=='/>");
		// The export takes only the hosts of exported repositories, so "unused" is left out.
		source.exportLocationsFile(source.getRepositories(), dir.resolve("export.xml").toString());
		assertEquals(0, count("export.xml", "unused"));
		assertEquals(1, count("export.xml", "redirect:temp"));

		// The same display name with an older URL, and a different auth for the same authority.
		RepositoriesManager target = load("target.xml", "<repository name='shared' url='http://srv:8080/old/shared'/>"
				+ "<host url='srv:8080' auth='T2xk'/>");
		// The Auth object is kept so the test can check that import updates it in place instead of
		// replacing it.
		Auth known = target.getAuthority("srv:8080");
		target.importLocationsFile(dir.resolve("export.xml").toString());
		assertEquals("http://srv:8080/new/shared", get(target, "shared").urlStr);
		assertSame(known, target.getAuthority("srv:8080"));
		assertEquals("TmV3", known.getEncrypted());
		RepositoriesManager reloaded = load("target.xml", null);
		assertEquals("http://srv:8080/new/shared", get(reloaded, "shared").urlStr);
		// Reloading from disk shows the import was saved: "shared" updated rather than doubled,
		// plus "extra" and "t", gives 3.
		assertEquals(3, reloaded.getRepositories().size());
	}

	/** Files of another root element or another version give no repositories. */
	@Test
	void foreignFilesGiveNoRepositories() throws IOException {
		// A root other than repositories yields nothing, and so does version 0 in the next line.
		assertTrue(load("foreign.xml", "<redirections><repository name='x' url='/x/x'/></redirections>").getRepositories().isEmpty());
		assertTrue(load("old.xml", "<repositories version='0'><repository name='x' url='/x/x'/></repositories>").getRepositories().isEmpty());
	}

	/** A protected resource is read over HTTP with the Basic credentials known for its authority. */
	@Test
	void protectedResourceIsReadWithCredentials() throws Exception {
		// The handler runs on the server's threads, so the list has to be thread-safe.
		List<String> seen = new CopyOnWriteArrayList<>();
		// Port 0 lets the system choose a free port; backlog 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// String.valueOf records "null" when the header is missing, so that case still shows
			// up in the comparison.
			seen.add(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
			// The length 7 matches the "payload" bytes written next.
			ex.sendResponseHeaders(200, 7);
			ex.getResponseBody().write("payload".getBytes());
			ex.close();
		});
		server.start();
		try {
			String authority = "127.0.0.1:" + server.getAddress().getPort();
			// Registering this manager as the policy's hosts manager is what lets
			// getProtectedResource find the credentials for the server's authority.
			InstallDirStructurePolicy.getDefault().setHostsManager(load("http.xml", "<host url='" + authority + "' auth='dTpw'/>"));
			InputStream in = InstallDirStructurePolicy.getDefault().getProtectedResource("http://" + authority + "/f/data.txt").getInputStream();
			assertEquals("payload", new String(assertInstanceOf(BufferingInputStream.class, in).getBuffer()));
			// Exactly one request was made, and it carried the stored auth value unchanged after
			// "Basic ".
			assertEquals(List.of("Basic dTpw"), seen);
		} finally {
			server.stop(0);
		}
	}
}
