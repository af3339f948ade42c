package de.evbenia.update;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.entities.http.BufferingInputStream;
import de.evbenia.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.persistence.process.http.NoConnectionException;
import de.evbenia.persistence.state.StateManager;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.SystemConfigManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads updates from the update server.
 */
public class UpdateManager {

	/**
	 * This key is used by the application state manager to access updated state data.
	 */
	private static final String STATE_CHAPTER_KEY = "proxy";
	
	/**
	 * This key is used by the application state manager to access updated state data.
	 */
	private static final String STATE_UPDATE_KEY = "url";

	/**
	 * This key is used by the application state manager to access updated state data.
	 */
	private static final String STATE_PROXY_KEY = "proxy";
	
	/**
	 * This key is used by the application state manager to access updated state data.
	 */
	private static final String STATE_AUTH_KEY = "auth";
	
	/**
	 * Temporary directory name.
	 */
	private static final String TEMP_DIR = "exchange/";
	
	/**
	 * Runtime executable name.
	 */
	private static final String EXE_FILE = "evbenia.exe";
	
	/**
	 * Temporary name of the downloaded executable.
	 */
	private static final String NEW_FILE = "evbenia.new";
	
	/**
	 * Updater script name.
	 */
	private static final String EXCHANGE_BAT = "exchange.bat";
	
	/**
	 * Value of {@link #restart} when no restart is required.
	 */
	public static final int CONTINUE = 0;
	
	/**
	 * Value of {@link #restart} when the application has to be restarted.
	 */
	public static final int RESTART = 1;
	
	/**
	 * Value of {@link #restart} when the application has to be closed.
	 */
	public static final int EXIT = 2;
	
	/**
	 * Formats the time when a new version has been deployed.
	 */
	private static final DateFormat formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
	
	/**
	 * Indicates whether a restart is required.
	 */
	public static int restart;
	
	/**
	 * Directory that is local at the client.
	 */
	private static File localDir;
	
	/**
	 * Update log as user object. It contains a list of all updates.
	 */
	private static Resource updateLog;

	/**
	 * Can be set during execution of the update task. After execution of a task, the system can check, if it failed.
	 */
	private static RestartException ex = null;
	
	/**
	 * We need direct access on the task.
	 */
	private static Task task;


	/**
	 * Performs the automatic update by checking the remote version and downloading available updates.
	 * Must be called at startup to check validity.
	 * @throws RestartException
	 * 		if the update failed or the application has to be restarted or closed after the update
	 */
	public static void checkUpdates() throws RestartException {
		task = new Task(null, true) {

			@Override
			public void execute() {				
				// read index file
				String url = SystemConfigManager.getDefault().getUpdateIndexUrl();
				if (url == null || "".equals(url)) return;
				url = url.trim();
				
				Resource res = InstallDirStructurePolicy.getDefault().getProtectedResource(url);
				
				// load authentication data
				StateManager stm = StateManager.getDefault();
				if (stm.hasChapter(STATE_CHAPTER_KEY)) {
					String savedHost = stm.get(STATE_CHAPTER_KEY, STATE_UPDATE_KEY);
					String resHost = res.host.getUrl().getHost().toLowerCase();
					if (savedHost != null && savedHost.equals(resHost)) {
						String authority = stm.get(STATE_CHAPTER_KEY, STATE_PROXY_KEY);
						if (authority != null) {
							res.host.proxy = new Auth(authority);
							res.host.proxy.setEncrypted(stm.get(STATE_CHAPTER_KEY, STATE_AUTH_KEY));
						}
					}
				}
				
				try {
					processIndexFile(res);
					// save authentication data
					if (res.host.proxy != null) {
						stm.add(STATE_CHAPTER_KEY, STATE_UPDATE_KEY, res.host.getUrl().getHost().toLowerCase());
						stm.add(STATE_CHAPTER_KEY, STATE_PROXY_KEY, res.host.proxy.getAuthority());
						stm.add(STATE_CHAPTER_KEY, STATE_AUTH_KEY, res.host.proxy.getEncrypted());
					}
				} catch (NoConnectionException e) {
					Logger.logInternalError(UpdateManager.class, "Could not check for software updates. Continue with current version.", e);
				} catch (Throwable e) {
					Logger.logInternalError(UpdateManager.class, "Error during automatic software update.", e);
				}
			}};
		
		ExecutionEngine.execute(task);
		ExecutionEngine.join(task);
		
		if (ex != null) throw ex;
		if (restart == UpdateManager.RESTART) {
			Logger.logInternalError(UpdateManager.class, "Software was updated and will be restarted.", null);
			throw new RestartException(null);
		} else if (restart == UpdateManager.EXIT) {
			throw new RestartException(I18NKeys.updateShutdown, null);
		}
	}

	
	/**
	 * Loads an index file from the Web server and performs a consistency check. The file contains a list
	 * of all valid files that must be available at the system.
	 * @param indexFile
	 * 		description of the index file
	 * @throws IOException
	 * 		if the index file cannot be read or an update cannot be performed
	 */
	private static void processIndexFile(Resource indexFile) throws IOException {
		String indexContent = "";
		try {
			indexContent = indexFile.read();
		} catch (Exception e) {
			throw new NoConnectionException(indexFile.toString(), e);
		}
		
		if (indexContent == null) throw new NoConnectionException(indexFile.toString());
		
		localDir = InstallDirStructurePolicy.getDefault().getInstallDir();
		if (!localDir.canWrite()) throw new IOException("Cannot save software updates into " + localDir + " \nMake sure it is not write protected.");
		updateLog = InstallDirStructurePolicy.getDefault().getUpdateLog();
		String [] lines = indexContent.split("\n");
		
		restart = CONTINUE;
		for (String line : lines) {
			if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
			String [] command = line.split(":", 2);
			if ("load".equals(command[0])) { // load a file from the update server
				restart = Math.max(restart, readFile(indexFile.getRoot(), command[1]));
			} else
			if ("exchange".equals(command[0])) { // change a line in a textual file (only key entries that ends with = are possible)
				restart = Math.max(restart, exchangeLine(command[1]));
			} else
			if ("exchangeText".equals(command[0])) { // change a line in a textual file (the line is found by a regular expression)
				restart = Math.max(restart, exchangeText(command[1]));
			} else
			if ("delete".equals(command[0])) { // delete the file
				deleteFile(command[1]);
			} else
			if ("deleteAllVersions".equals(command[0])) { // delete all files starting with the given name
				deleteAllVersions(command[1]);
			} else
			if ("deleteDir".equals(command[0])) { // delete a directory with all its content
				FileUtil.deleteDir(resolve(command[1]));
			} else
			if ("move".equals(command[0])) { // copy a file
				move(command[1]);
			} else
			if ("exchangeExe".equals(command[0])) { // replace the runtime executable. this requires a special handling
				restart = Math.max(restart, exchangeExe(indexFile.getRoot(), command[1]));
			}
		}

		if (restart != EXIT) { // delete the directory that contains the temporary files
			File temp = new File(localDir, TEMP_DIR);
			if (temp.exists())
				FileUtil.deleteDir(temp);
		}
	}


	/**
	 * Moves a file locally, i.e. it reads the input stream and creates a new output stream.
	 * @param name
	 * 		new and old id of the file
	 */
	private static void move(String name) {
		String [] args = name.split(" ");
		if (args.length < 2) return;
		try {
			File source = resolve(args[0]);
			File target = resolve(args[1]);
			try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
				FileUtil.copyData(out, in);
			}
		} catch (IOException e) {
		}
	}


	/**
	 * Executes an exchange of the runtime executable:
	 * copy the new exe, start the exchange.bat, stop the runtime in the exchange.bat, copy the new exe, start the new exe
	 * @param hostDir
	 * 		source location
	 * @param more
	 * 		date of the new file for comparison
	 * @return
	 * 		the restart flag
	 * @throws IOException
	 * 		if the exchanging process couldn't complete successfully
	 */
	private static int exchangeExe(Resource hostDir, String more) throws IOException {
		String os = System.getProperty("os.name");
		if (os == null || !os.toLowerCase().startsWith("windows")) return CONTINUE;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date parsed = dateFormat.parse(more.substring(6).trim());
			long time = parsed.getTime();
			String name = EXE_FILE;
			List<String> names = new ArrayList<String>();
			
			// check if all available name are known
			for (String exe : localDir.list())
				if (exe.toLowerCase().startsWith("evbenia") && exe.toLowerCase().endsWith(".exe")) {
					names.add(exe);
				}
			
			if (names.size() == 1) name = names.get(0);
			else if (names.size() > 1 && !names.contains(name)) {
				throw new IOException("Couldn''t load update; URL: " + EXE_FILE);
			}
			
			File local = new File(localDir, name);
			// don't update if the local file is the newer one
			if (local.exists() && time <= local.lastModified())
				return CONTINUE;
			
			File temp = new File(localDir, TEMP_DIR);
			temp.mkdir();
			Resource hostFile = hostDir.createResource(EXE_FILE);
			try (OutputStream out = new FileOutputStream(new File(temp, NEW_FILE)); InputStream in = hostFile.getInputStream()) {
				FileUtil.copyData(out, in);
			}
			File file = new File(temp, EXCHANGE_BAT);
			FileWriter wr = new FileWriter(file);
			String code = FileUtil.read(UpdateManager.class.getResourceAsStream(EXCHANGE_BAT));
			int pos = code.indexOf("INSTALL_DIR");
			code = code.substring(0, pos) + localDir + code.substring(pos + 11);
			pos = code.indexOf("TEMP_DIR");
			code = code.substring(0, pos) + temp + code.substring(pos + 8);
			pos = code.indexOf("EXE_FILE");
			code = code.substring(0, pos) + name + code.substring(pos + 8);
			FileUtil.write(wr, code);
			wr.close();
			try {
				String[] command = { "cmd", "/c", "start", "/b", "\"\"", "cmd", "/c", file.getCanonicalPath() };
				Runtime.getRuntime().exec(command);
				writeToUpdateLog(EXE_FILE, "exchanged");
				return EXIT;
			} catch (Exception e) {
				throw new IOException("Couldn't execute file; URL: " + EXCHANGE_BAT, e);
			}
		} catch (Exception e) {
			throw new IOException("Couldn''t load update; URL: " + EXE_FILE, e);
		}
		
	}


	/**
	 * Tries to delete a file. This action has to be logged. 
	 * @param path
	 * 		file name (relative)
	 */
	private static void deleteFile(String path) {
		File file;
		try {
			file = resolve(path);
		} catch (IOException e) {
			return;
		}
		if (file.exists()) {
			file.deleteOnExit();
			writeToUpdateLog(path, "deleted");
		}
	}


	/**
	 * Deletes all files that start with the same name and are located in the same directory.
	 * This action has to be logged. 
	 * @param path
	 * 		path of a file
	 */
	private static void deleteAllVersions(String path) {
		String directory = FileUtil.getDirectory(path);
		File dir;
		try {
			dir = resolve(directory);
		} catch (IOException e) {
			return;
		}
		String start = FileUtil.lastPathSegment(path);
		if (!dir.exists() || !dir.isDirectory()) return;
		for (String fileName : dir.list()) {
			if (fileName.startsWith(start)) {
				File file = new File(dir, fileName);
				file = file.getAbsoluteFile();
				file.deleteOnExit();
				writeToUpdateLog(directory + fileName, "all versions removed");
			}
		}
	}


	/**
	 * Reads a file from the update server and copies it into the local directory. If the file already exists locally,
	 * only a replacement will take place when the "force" keyword is appended.
	 * @param hostDir
	 * 		source location
	 * @param name
	 * 		file name (relative) including the overwrite argument
	 * @return
	 * 		the restart flag; indicates if a new or changed file was loaded
	 * @throws IOException
	 * 		if the exchange couldn't complete successfully
	 */
	private static int readFile(Resource hostDir, String name) throws IOException {
		boolean same = false;
		try {
			String [] args = name.split(" ");
			String relativePath = args[0];
			boolean force = args.length > 1 && "force".equals(args[1]);
			File localFile = resolve(relativePath);
			
			Resource hostFile = hostDir.createResource(relativePath);
			File dir = null;
			String directory = FileUtil.getDirectory(relativePath);
			if (!"".equals(directory)) {
				dir = resolve(directory);
				dir.mkdirs();
				InstallDirStructurePolicy.checkWritable(dir);
			}
			
			boolean fileExistsLocally = checkFileExistsLocally(relativePath);
			if (force || !fileExistsLocally) { // check existance, update log
				task.setMsg(I18NKeys.updateInProgress);
				
				// read file or take the input stream
				InputStream in = null;
				byte [] buffer = null;
				try {
					in = hostFile.getInputStream();
					if (in instanceof BufferingInputStream) {
						 buffer = ((BufferingInputStream) in).getBuffer();
					} else if (in instanceof FileInputStream) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						FileUtil.copyData(out, in);
						buffer = out.toByteArray();
					} else {
						return CONTINUE;
					}
				} finally {
					if (in != null) in.close();
				}
				
				if (buffer != null && fileExistsLocally) {
					InputStream lin = new BufferedInputStream(new FileInputStream(localFile));
					int len = lin.available();
					byte [] lBuffer = new byte [len];
					int offset = 0;

					while (true) {
						int result = lin.read(lBuffer, offset, lBuffer.length - offset);
						if (result < 0) {
							break;
						}
						offset += result;
						len = lin.available();
						if (lBuffer.length - offset < len) {
							byte [] newBuffer = new byte [lBuffer.length - offset + len];
							System.arraycopy(lBuffer, 0, newBuffer, 0, lBuffer.length);
							lBuffer = newBuffer;
						}
						if (len == 0) break;
					}

					lin.close();
					same = Arrays.equals(buffer, lBuffer);
				}
				
				if (!same) {
					OutputStream out = null;
					// write local
					out = new BufferedOutputStream(new FileOutputStream(localFile));
					out.write(buffer);
					out.close();

					if (dir != null) removeOldVersions(directory, FileUtil.lastPathSegment(relativePath));
					writeToUpdateLog(relativePath, force & fileExistsLocally? "refreshed" : "loaded");
				}
			} else {
				return CONTINUE;
			}
		} catch (Exception e) {
			throw new IOException("Couldn''t load update; URL: " + name, e);
		}
		return same? CONTINUE : RESTART;
	}


	/**
	 * Tries to find a text line in the update log that matches the given name.
	 * @param path
	 * 		path of the installed file
	 * @return
	 * 		true if there exists a matching entry in the update log
	 */
	private static boolean checkFileExistsLocally(String path) {
		String updates = "";
		try {
			updates = FileUtil.read(updateLog.getInputStream());
		} catch (IOException e) {
		}
		for (String line : updates.split("\n")) {
			if (line.contains(path) && line.contains("loaded")) return true;
		}
		return false;
	}


	/**
	 * Appends a text to the update log file and adds information about the update time and the action.
	 * @param name
	 * 		file name
	 * @param action
	 * 		description of the performed action; e.g. loaded
	 */
	private static void writeToUpdateLog(String name, String action) {
		try {
			updateLog.append(name + " " + action + " - " + formatter.format(new Date()) + "\r\n");
		} catch (IOException e) {
		}
	}


	/**
	 * Removes old files from a directory during an update process. All files that start with the prefix
	 * followed by an underscore will be deleted.
	 * @param directory
	 * 		path of the directory, i.e. where to search for old files
	 * @param name
	 * 		name of the new file, the prefix is obtained from this
	 */
	private static void removeOldVersions(String directory, String name) {
		if (!name.contains("_")) return;
		File dir = new File(localDir, directory);
		if (!dir.exists() || !dir.isDirectory()) return;
		if (!(new File(dir, name).exists())) return;
		String [] args = name.split("_");
		String start = args[0] + "_";
		String [] files = dir.list();
		Arrays.sort(files);
		for (String fileName : files) {
			if (fileName.startsWith(start) && !name.equals(fileName)) {
				File file = new File(dir, fileName);
				file = file.getAbsoluteFile();
				file.deleteOnExit();
				writeToUpdateLog(directory + fileName, "old version removed");
			}
		}
	}


	/**
	 * Replaces a text line in a text file. This only works with key=value entries because the entry will
	 * be compared by really leading characters, having a key= prefix.
	 * @param name
	 * 		file name and new line in the format [filename] [newLine]
	 * @return
	 * 		the restart flag
	 */
	private static int exchangeLine(String name) {
		int restartFlag = CONTINUE;
		try {
			int pos = name.indexOf(" ");
			String relativePath = name.substring(0, pos);
			String newEntry = name.substring(pos + 1);
			pos = newEntry.indexOf("=");
			String key  = newEntry.substring(0, pos + 1);
			
			if (newEntry.endsWith(" restart")) {
				restartFlag = RESTART;
				newEntry = newEntry.substring(0, newEntry.length() - 8);
			}
			File target = resolve(relativePath);
			
			// read old data
			String content = "";
			try {
				content = FileUtil.read(new FileInputStream(target));
			} catch (IOException e) {
			}
			String [] lines = content.split("\n");
			StringBuilder sb = new StringBuilder();
			boolean done = false;
			for (String line : lines) {
				if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
				if (!done && line.startsWith(key)) {
					if (line.equals(newEntry)) return CONTINUE;
					sb.append(newEntry);
					done = true;
				} else {
					sb.append(line);
				}
				sb.append(StringUtil.CRLF);
			}
			if (!done) {
				sb.append(StringUtil.CRLF);
				sb.append(newEntry);
				sb.append(StringUtil.CRLF);
			}

			// write data
			File dir = null;
			String directory = FileUtil.getDirectory(relativePath);
			if (!"".equals(directory)) {
				dir = resolve(directory);
				dir.mkdirs();
			}
			FileUtil.write(new FileWriter(target), sb.toString());
		} catch (Exception e) {
			Logger.logInternalError(UpdateManager.class, "Could not change a line as the update index says: " + name, e);
			return CONTINUE;
		}
		return restartFlag;
	}


	/**
	 * Changes a line in a file. The changed line is identified by a regular expression. It will find the first line that contains an
	 * occurrence of the regular expression and change the corresponding sub-string.
	 * @param name
	 * 		file name, regular expression and a replacement string in the format [filename] [regExpression] [replacement] 
	 * @return
	 * 		the restart flag 
	 */
	private static int exchangeText(String name) {
		int restartFlag = CONTINUE;
		try {
			int pos = name.indexOf(" ");
			String relativePath = name.substring(0, pos);
			int pos2 = name.indexOf(" ", pos + 1);
			String regex  = name.substring(pos + 1, pos2);
			String replacement = name.substring(pos2 + 1);
			
			if (replacement.endsWith(" restart")) {
				restartFlag = RESTART;
				replacement = replacement.substring(0, replacement.length() - 8);
			}
			File target = resolve(relativePath);
			
			// read old data
			String content = "";
			try {
				content = FileUtil.read(new FileInputStream(target));
			} catch (IOException e) {
			}
			String [] lines = content.split("\n");
			StringBuilder sb = new StringBuilder();
			boolean done = false;
			Pattern	pattern = Pattern.compile(regex);
			for (String line : lines) {
				if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
				Matcher m = pattern.matcher(line);
				if (!done && m.find()) {
					String newEntry = line.substring(0, m.start(1)) + replacement + line.substring(m.end(1));
					if (line.equals(newEntry)) return CONTINUE;
					sb.append(newEntry);
					done = true;
				} else {
					sb.append(line);
				}
				sb.append(StringUtil.CRLF);
			}
			// no line to change: nothing was updated
			if (!done) return CONTINUE;

			// write data
			File dir = null;
			String directory = FileUtil.getDirectory(relativePath);
			if (!"".equals(directory)) {
				dir = resolve(directory);
				dir.mkdirs();
			}
			FileUtil.write(new FileWriter(target), sb.toString());
		} catch (Exception e) {
			Logger.logInternalError(UpdateManager.class, "Could not change a line as the update index says: " + name, e);
			return CONTINUE;
		}
		return restartFlag;
	}


	/**
	 * Resolves a relative path against the local install directory.
	 * @param path
	 * 		path relative to the install directory
	 * @return
	 * 		the resolved file
	 * @throws IOException
	 * 		if the path points outside of the install directory
	 */
	private static File resolve(String path) throws IOException {
		File file = new File(localDir, path);
		String base = localDir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix))
			throw new IOException("Path is outside of the install directory: " + path);
		return file;
	}


}
