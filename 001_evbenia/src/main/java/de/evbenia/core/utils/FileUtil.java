package de.evbenia.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for file names, paths and streams. Paths use "/" as separator.
 */
public class FileUtil {

	/**
	 * @return the name usable in a URL: white space and characters other than letters, digits, ".", "_" and "-"
	 *         become "_"
	 */
	public static String adaptName(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * @return the part up to and with the last "/", or ""
	 */
	public static String getDirectory(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * @return the last segment of the path
	 */
	public static String getFileNameWithExtension(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * @return the last segment of the path
	 */
	public static String lastPathSegment(String path) {
		return getFileNameWithExtension(path);
	}

	/**
	 * @return the last segment of the path without its extension
	 */
	public static String getFileName(String path) {
		String name = getFileNameWithExtension(path);
		int pos = name.lastIndexOf('.');
		return pos > 0 ? name.substring(0, pos) : name;
	}

	/**
	 * @return the name with ".ext" appended, unless it ends with it already
	 */
	public static String appendExtension(String name, String ext) {
		return name.endsWith("." + ext) ? name : name + "." + ext;
	}

	/**
	 * @return the path with "/" as separator and a leading "/"
	 */
	public static String normalizePath(String path) {
		path = path.replace('\\', '/');
		return path.startsWith("/") ? path : "/" + path;
	}

	/**
	 * Copies all data of the input to the output; neither is closed.
	 */
	public static void copyData(OutputStream out, InputStream in) throws IOException {
		in.transferTo(out);
	}

	/**
	 * @return the whole content as UTF-8 text; the stream is closed
	 */
	public static String read(InputStream in) throws IOException {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Writes the text; the writer is closed.
	 */
	public static void write(Writer writer, String text) throws IOException {
		try (writer) {
			writer.write(text);
		}
	}

	/**
	 * Deletes the folder with all its content.
	 */
	public static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		dir.delete();
	}
}
