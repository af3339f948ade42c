package de.evbenia.persistence.process;

import de.evbenia.persistence.entities.Host;
import de.evbenia.persistence.entities.Resource;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Creates resources and hosts from paths and URLs.
 */
public class ResourceManager {

	/**
	 * @param pathOrUrl an http:, https: or file: URL or a path (relative ones against the working folder)
	 * @return the resource, its host being the containing folder
	 * @throws IllegalArgumentException for a URL of another protocol
	 */
	public static Resource createResource(String pathOrUrl) {
		int pos = Math.max(pathOrUrl.lastIndexOf('/'), pathOrUrl.lastIndexOf(File.separatorChar));
		String name = pathOrUrl.substring(pos + 1);
		try {
			if (isUrl(pathOrUrl)) {
				name = decode(name);
			}
			return createResource(createHost(pathOrUrl.substring(0, pos + 1)), name);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Resource createResource(Host host, String name) {
		return new Resource(host, name);
	}

	/**
	 * @return a host for the folder, see {@link #createDirURL(String)}
	 */
	public static Host createHost(String dir) throws MalformedURLException {
		Host host = new Host();
		host.url = createDirURL(dir);
		return host;
	}

	/**
	 * @param dir an http:, https: or file: URL or a path (relative ones, "" included, against the working folder)
	 * @return the folder URL, ending in "/"; file: URLs are %-encoded
	 * @throws MalformedURLException for a URL of another protocol
	 */
	public static URL createDirURL(String dir) throws MalformedURLException {
		String url;
		if (!isUrl(dir) || dir.regionMatches(true, 0, "file:", 0, 5)) {
			String path = isUrl(dir) ? decode(new URL(dir).getPath()) : dir;
			url = new File(path).getAbsoluteFile().toURI().normalize().toString();
		} else if (dir.matches("(?i)https?:.*")) {
			url = new URL(dir).toString();
		} else {
			throw new MalformedURLException("Unsupported protocol: " + dir);
		}
		return new URL(url.endsWith("/") ? url : url + "/");
	}

	/** decodes %-escapes, keeping "+" */
	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** a scheme of at least two letters, so that "C:" stays a path */
	private static boolean isUrl(String s) {
		return s.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*");
	}
}
