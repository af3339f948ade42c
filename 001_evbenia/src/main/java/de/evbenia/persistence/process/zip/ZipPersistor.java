/*
 * Holds a zip archive in memory as a map from entry name to an immutable pair of bytes and time:
 * populate fills the map from a zip stream, setEntry, deleteEntry and setModificationDate edit it,
 * and getBytes writes it back as a zip in the map's insertion order. Because an entry is never
 * changed in place, copy can share the entry objects with the original while each map is edited on
 * its own. Access to the map is synchronized on the instance, directly or through get.
 */
package de.evbenia.persistence.process.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The repository file, a zip, held in memory as its entries.
 */
public class ZipPersistor {

	/** An entry's data and modification time. */
	private static class Entry {

		final byte[] data;

		final long time;

		Entry(byte[] data, long time) {
			this.data = data;
			this.time = time;
		}
	}

	private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

	/**
	 * Reads all entries of the stream, which is closed then.
	 */
	public synchronized void populate(ZipInputStream in) throws IOException {
		try (in) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				// readAllBytes reads only up to the end of the current entry, and getNextEntry
				// then moves on. For a repeated name the later data wins, but the name keeps the
				// position where it was first put.
				entries.put(entry.getName(), new Entry(in.readAllBytes(), entry.getTime()));
			}
		}
	}

	public synchronized boolean isEmpty() {
		return entries.isEmpty();
	}

	public synchronized void clear() {
		entries.clear();
	}

	public synchronized ZipPersistor copy() {
		ZipPersistor copy = new ZipPersistor();
		// A shallow copy: both maps point at the same entry objects, but a later put or remove on
		// either map leaves the other as it was.
		copy.entries.putAll(entries);
		return copy;
	}

	/**
	 * @return the zip file's content
	 */
	public synchronized byte[] getBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the zip stream writes the archive's central directory, so the bytes are taken
		// only after the try block has ended.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, Entry> e : entries.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				entry.setTime(e.getValue().time);
				out.putNextEntry(entry);
				out.write(e.getValue().data);
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Adds or replaces the entry, modified now.
	 */
	public synchronized void setEntry(String name, byte[] data) {
		entries.put(name, new Entry(data, System.currentTimeMillis()));
	}

	public synchronized void deleteEntry(String name) {
		entries.remove(name);
	}

	public synchronized void setModificationDate(String name, long time) {
		Entry entry = entries.get(name);
		if (entry != null) {
			// replaced, not changed, as copies share the entries
			entries.put(name, new Entry(entry.data, time));
		}
	}

	/**
	 * Both readers go through here, so reading an absent name throws FileNotFoundException rather
	 * than returning null.
	 */
	private synchronized Entry get(String name) throws FileNotFoundException {
		Entry entry = entries.get(name);
		if (entry == null) {
			throw new FileNotFoundException(name);
		}
		return entry;
	}

	public InputStream getAsInputStream(String name) throws FileNotFoundException {
		return new ByteArrayInputStream(get(name).data);
	}

	public String getAsString(String name) throws FileNotFoundException {
		return new String(get(name).data, StandardCharsets.UTF_8);
	}

	public synchronized List<String> getEntryNames() {
		return new ArrayList<String>(entries.keySet());
	}
}
