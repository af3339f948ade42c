package de.evbenia.runtime.bundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A bundle is one root of the class path (a jar or a classes folder) whose META-INF/MANIFEST.MF names it with
 * Bundle-SymbolicName.
 */
public class Bundle {

	private static final String MANIFEST = "META-INF/MANIFEST.MF";

	private final URL root;

	private final String symbolicName;

	private Bundle(URL root, String symbolicName) {
		this.root = root;
		this.symbolicName = symbolicName;
	}

	/**
	 * @return all bundles found on the class path
	 */
	public static Bundle[] getBundles() {
		List<Bundle> bundles = new ArrayList<Bundle>();
		try {
			Enumeration<URL> manifests = Bundle.class.getClassLoader().getResources(MANIFEST);
			while (manifests.hasMoreElements()) {
				URL url = manifests.nextElement();
				try (InputStream in = url.openStream()) {
					String name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
					if (name != null) {
						String path = url.toString();
						bundles.add(new Bundle(new URL(path.substring(0, path.length() - MANIFEST.length())), name.split(";")[0].trim()));
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bundles.toArray(new Bundle[bundles.size()]);
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	/**
	 * @param name the path of the entry; a leading "/" is allowed
	 * @param inOtherBundles whether other bundles are searched too; every caller asks for this bundle only
	 * @return the entry of this bundle, or null when absent
	 */
	public InputStream getInputStream(String name, boolean inOtherBundles) {
		try {
			return new URL(root, name.startsWith("/") ? name.substring(1) : name).openStream();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @param dir the folder, e.g. "/messages/"
	 * @param pattern a file name pattern, where "*" stands for any text
	 * @return the paths of the entries directly in the folder whose names match, e.g. "/messages/messages.properties"
	 */
	public List<String> findEntries(String dir, String pattern) {
		String folder = (dir.startsWith("/") ? dir.substring(1) : dir) + (dir.endsWith("/") ? "" : "/");
		String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
		List<String> result = new ArrayList<String>();
		try {
			List<String> names = new ArrayList<String>();
			if ("jar".equals(root.getProtocol())) {
				JarURLConnection connection = (JarURLConnection) root.openConnection();
				connection.setUseCaches(false);
				try (JarFile jar = connection.getJarFile()) {
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
						String entry = entries.nextElement().getName();
						if (entry.startsWith(folder) && entry.indexOf('/', folder.length()) < 0) {
							names.add(entry.substring(folder.length()));
						}
					}
				}
			} else {
				String[] files = new File(new File(root.toURI()), folder).list();
				if (files != null) {
					names.addAll(List.of(files));
				}
			}
			for (String name : names) {
				if (name.matches(regex)) {
					result.add("/" + folder + name);
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new UncheckedIOException(new IOException("Cannot list " + folder + " of " + this, e));
		}
		return result;
	}

	@Override
	public String toString() {
		return symbolicName + " (" + root + ")";
	}
}
