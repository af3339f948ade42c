package de.evbenia.persistence.entities;

import de.evbenia.persistence.process.http.AuthorizingHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A file or folder below a host folder: a local file for file: URLs, one on a WebDAV server for http(s) URLs.
 */
public class Resource implements Comparable<Resource> {

	public Host host;
	/** relative to the host URL, not URL-encoded; "" is the host folder, a trailing "/" marks a folder */
	public String path;
	public long lastModified;

	public Resource(Host host, String path) {
		this.host = host;
		this.path = path;
	}

	private URI uri() {
		try {
			URI base = host.url.toURI();
			return path.isEmpty() ? base : base.resolve(new URI(null, null, path, null));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private boolean isFile() {
		return "file".equals(host.url.getProtocol());
	}

	private File file() throws IOException {
		if (!isFile()) {
			throw new IOException("Not a local file: " + this);
		}
		return new File(uri());
	}

	/**
	 * Also refreshes {@link #lastModified}.
	 */
	public boolean exists() throws IOException {
		if (isFile()) {
			File f = file();
			lastModified = f.lastModified();
			return f.exists();
		}
		try {
			lastModified = AuthorizingHttpClient.head(uri().toURL(), host);
			return true;
		} catch (FileNotFoundException e) {
			return false;
		}
	}

	/**
	 * @return a FileInputStream for files, a BufferingInputStream of the whole response otherwise
	 * @throws FileNotFoundException when absent
	 */
	public InputStream getInputStream() throws IOException {
		return isFile() ? new FileInputStream(file()) : AuthorizingHttpClient.get(uri().toURL(), host);
	}

	/**
	 * Creates missing parent folders.
	 */
	public OutputStream getOutputStream() throws IOException {
		return open(false);
	}

	private OutputStream open(boolean append) throws IOException {
		mkdirs();
		if (isFile()) {
			return new FileOutputStream(file(), append);
		}
		// the whole content is sent with PUT when the stream is closed
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				AuthorizingHttpClient.send(uri().toURL(), host, "PUT", toByteArray());
			}
		};
		if (append) {
			try (InputStream in = getInputStream()) {
				out.write(in.readAllBytes());
			} catch (FileNotFoundException e) {
				// appended to nothing
			}
		}
		return out;
	}

	public void write(String text) throws IOException {
		try (OutputStream out = open(false)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	public void append(String text) throws IOException {
		try (OutputStream out = open(true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * @return the whole content as UTF-8 text
	 */
	public String read() throws IOException {
		try (InputStream in = getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Deletes the file or empty folder; nothing happens when it is absent.
	 */
	public void delete() throws IOException {
		if (!isFile()) {
			try {
				AuthorizingHttpClient.send(uri().toURL(), host, "DELETE", null);
			} catch (FileNotFoundException e) {
				// absent
			}
			return;
		}
		File f = file();
		if (f.exists() && !f.delete()) {
			throw new IOException("Cannot delete " + f);
		}
	}

	/**
	 * Renames the file to the given name in the same folder, replacing an existing one; this object keeps its path.
	 */
	public void rename(String newName) throws IOException {
		if (!isFile()) {
			AuthorizingHttpClient.send(uri().toURL(), host, "MOVE", null, "Destination", getDirectory().createResource(newName).toString(), "Overwrite", "T");
			return;
		}
		File f = file();
		Files.move(f.toPath(), new File(f.getParentFile(), newName).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Makes the folder, or for a file its parent folder.
	 */
	public void mkdirs() throws IOException {
		Resource folder = path.isEmpty() || path.endsWith("/") ? this : getDirectory();
		if (!isFile()) {
			makeFolder(folder.uri());
			return;
		}
		File dir = folder.file();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
	}

	/**
	 * Makes a folder on a WebDAV server: when PROPFIND does not find it, its missing parents first, then itself with MKCOL.
	 */
	private void makeFolder(URI folder) throws IOException {
		try {
			AuthorizingHttpClient.send(folder.toURL(), host, "PROPFIND", null, "Depth", "0");
		} catch (FileNotFoundException e) {
			if (folder.getPath().length() > 1) {
				makeFolder(folder.resolve(".."));
			}
			try {
				AuthorizingHttpClient.send(folder.toURL(), host, "MKCOL", null);
			} catch (IOException notMade) {
				// made meanwhile by another thread or session, else it stays a problem
				AuthorizingHttpClient.send(folder.toURL(), host, "PROPFIND", null, "Depth", "0");
			}
		}
	}

	/**
	 * @return the entries of this folder with lastModified set, folders ending in "/"; empty when absent
	 */
	public List<Resource> members() throws IOException {
		List<Resource> result = new ArrayList<>();
		if (!isFile()) {
			URI dir = createResource("").uri();
			Document multistatus;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				byte[] xml = AuthorizingHttpClient.send(dir.toURL(), host, "PROPFIND", null, "Depth", "1").body();
				multistatus = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			} catch (FileNotFoundException e) {
				return result;
			} catch (ParserConfigurationException | SAXException e) {
				throw new IOException("unreadable PROPFIND reply for " + dir, e);
			}
			NodeList responses = multistatus.getElementsByTagNameNS("DAV:", "response");
			for (int i = 0; i < responses.getLength(); i++) {
				Element response = (Element) responses.item(i);
				String href = response.getElementsByTagNameNS("DAV:", "href").item(0).getTextContent().trim();
				String name = dir.relativize(dir.resolve(href)).getPath();
				if (!name.isEmpty()) { // not the folder itself
					boolean folder = response.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
					Resource r = createResource(folder && !name.endsWith("/") ? name + "/" : name);
					NodeList modified = response.getElementsByTagNameNS("DAV:", "getlastmodified");
					r.lastModified = modified.getLength() > 0 ? AuthorizingHttpClient.parseDate(modified.item(0).getTextContent()) : 0;
					result.add(r);
				}
			}
			return result;
		}
		File[] files = file().listFiles();
		if (files != null) {
			for (File f : files) {
				Resource r = createResource(f.getName() + (f.isDirectory() ? "/" : ""));
				r.lastModified = f.lastModified();
				result.add(r);
			}
		}
		return result;
	}

	/**
	 * @return the resource with the given name (or relative path) inside this folder
	 */
	public Resource createResource(String name) {
		return new Resource(host, path.isEmpty() || path.endsWith("/") ? path + name : path + "/" + name);
	}

	/**
	 * @return the last path segment without a trailing "/"
	 */
	public String getName() {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/**
	 * @return the absolute file path for files, the URL otherwise
	 */
	public String getFullPath() {
		return isFile() ? new File(uri()).getAbsolutePath() : toString();
	}

	public String getRelativePath() {
		return path;
	}

	/**
	 * @return the containing folder (the root folder for the root itself)
	 */
	public Resource getDirectory() {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return new Resource(host, p.substring(0, p.lastIndexOf('/') + 1));
	}

	public Resource getRoot() {
		return new Resource(host, "");
	}

	public Date getLastModified() {
		return new Date(lastModified);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Resource && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * @return the URL, e.g. "file:/tmp/r/a.jcmr"; for files not %-encoded, so that it stays a path without "file:"
	 */
	@Override
	public String toString() {
		return isFile() ? "file:" + uri().getPath() : uri().toString();
	}

	/**
	 * Orders by lastModified, then by path.
	 */
	@Override
	public int compareTo(Resource o) {
		return lastModified != o.lastModified ? Long.compare(lastModified, o.lastModified) : path.compareTo(o.path);
	}
}
