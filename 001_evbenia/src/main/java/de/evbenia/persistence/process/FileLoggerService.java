/*
 * Writes log messages at or above logLevel into the install's error log resource and, when the
 * service stops, copies that log into an upload or logs directory under a user- and time-stamped
 * name. The constructor subscribes to ENVIRONMENT_CREATED to capture the Environment, start
 * resolves the error log and subscribes to LOG_MESSAGE, and stop unsubscribes and then hands the
 * log off through writeLogFile. The fields env, logFile and lastTime are shared between the
 * listeners and stop. Each log write and the stop-time copy synchronize on the logFile object, so
 * they do not interleave.
 */
package de.evbenia.persistence.process;

import de.evbenia.core.accessControl.UserNameHelper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.environment.Environment;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Writes the internal log messages into a file.
 */
public class FileLoggerService implements IApplicationService {

	/**
	 * Shared by the separator lines in the log and the header of each copied file, giving full
	 * date and time in the default locale.
	 */
	private static final DateFormat formatter = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.FULL, //
			SimpleDateFormat.FULL);
	
	/**
	 * Names have one-second resolution, so two copies made with the same prefix within one second
	 * get the same name; stop sleeps between copies for this reason.
	 */
	private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Request the current serial number.
	 */
	public static EventType GET_SERIAL_NUMBER = new EventType();
	
	/**
	 * The loglevel for file logging.
	 */
	static public int logLevel = Message.WARNING;

	/**
	 * Stays null until ENVIRONMENT_CREATED is published; while null, stop skips the logs-location
	 * fallback and writeLogFile uses the system user name and "none" for the repository.
	 */
	private Environment env;
	
	/**
	 * Default constructor.
	 */
	public FileLoggerService() {
		hookListeners();
	}
	
	private void hookListeners() {
		// Registered with this as owner, the same owner stop passes to Notifier.removeListener.
		Notifier.addListener(new Listener(this, StartUpManager.ENVIRONMENT_CREATED, 2) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				env = (Environment) event.data;
			}
		});
	}

	@Override
	public boolean isMandatory() {
		return true;
	}

	@Override
	public void start() {
		Logger.setDebugLevel(SystemConfigManager.getDefault().getDebugLevel());
		// May be null, in which case the log listener writes nothing and stop does nothing after
		// unsubscribing.
		logFile = InstallDirStructurePolicy.getDefault().getErrorLog();

		Notifier.addListener(new Listener(this, Logger.LOG_MESSAGE, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				if (event.data instanceof Message) {
					Message msg = (Message) event.data;
					// Only messages with severity at or above logLevel, WARNING by default, are written.
					if (logFile != null
						&& msg.severity >= logLevel) {
						synchronized (logFile) {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							PrintStream streamOut = new PrintStream(bos);

							long time = new Date().getTime();
							// A separator is written only when more than 1000 ms have passed since
							// the last separator: lastTime starts at 0, so the first message gets
							// one; messages at t and t+500 share it, and one at t+1500 gets a new
							// one.
							if (time > lastTime + 1000) {
								streamOut.println("---" + Logger.BUILD_ID + "-------------------"
									+ "---------------------------------------------"
									+ " " + formatter.format(new Date()) + " --------\n");
								lastTime = time;
							}
							// The entry is built in memory first so the file is opened only after
							// the whole text is ready.
							Logger.printDetails(streamOut, msg);

							// The file is appended to by reading all of it and writing it back
							// followed by the new entry; if reading fails, previousLog stays empty and
							// the file is rewritten with only the new entry.
							ByteArrayOutputStream previousLog = new ByteArrayOutputStream();

							InputStream in = null;
							try {
								in = logFile.getInputStream();
								FileUtil.copyData(previousLog, in);
							} catch (IOException e) {
							} finally {
								try {
									if (in != null) {
										in.close();
									}
								} catch (IOException e) {
								}
							}

							try (OutputStream out = logFile.getOutputStream()) {
								out.write(previousLog.toByteArray());
								out.write(bos.toByteArray());
							} catch (IOException e) {
							}
						}
					}
				}
			}
		});
		Logger.debug(this, "service started");
	}

	private Resource logFile = null;
	private long lastTime = 0; // last time of line printed
	
	
	@Override
	public void stop() {
		// Unsubscribing first keeps new messages from being written while the log is being copied
		// and deleted.
		Notifier.removeListener(this);
		
		try {
			// Without an existing log file both the copy and the cleanup are skipped.
			boolean success = (logFile != null && logFile.exists());
			boolean saveToReposRuntimeDir = true;
			Resource dir = InstallDirStructurePolicy.getDefault().getErrorUploadDir();
			if (success) {
				synchronized (logFile) {
					if (dir != null) {
						// The upload directory is tried first, with the serial number;
						// saveToReposRuntimeDir stays true when that directory is null or the copy
						// fails, which selects the environment's logs location, without serial
						// number, as fallback.
						saveToReposRuntimeDir = !writeLogFile(dir, logFile, true);
					}
					if (saveToReposRuntimeDir) {
						if (env == null) {
							return;
						}
						dir = env.policy.getLogsLocation();
						if (dir != null) {
							// If the fallback copy fails, success turns false and the cleanup
							// below is skipped, so the original log is kept.
							success = writeLogFile(dir, logFile, false);
						}
					}
				}
			}
			if (success) {
				if (saveToReposRuntimeDir) {
					if (env == null) {
						return;
					}
					dir = env.policy.getLogsLocation();
				}
				
				if (dir != null) {
					// Siblings of the log are scanned: the current log is deleted since it was
					// already copied, while other files ending in "errors.log" are copied to the
					// same target and deleted only when the copy succeeded.
					List<Resource> others = logFile.getDirectory().members();
					for (Resource resource : others) {
						if (resource.equals(logFile)) {
							resource.delete();
						} else if (resource.getRelativePath().endsWith("errors.log")) {
							boolean copied = writeLogFile(dir, resource, !saveToReposRuntimeDir);
							if (copied) {
								resource.delete();
							}
							try { // make sure the timestamped file names differ
								// The prefix is the same for every copy, so waiting a second makes
								// the next timestamped name differ.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					}
				}
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Returns true only when the header and the full log content were written; any Throwable is
	 * printed and yields false.
	 */
	private boolean writeLogFile(Resource uploadDir, Resource logFile, boolean withSerialNumber) {
		try {
			String prefix = "";
			String sn = null;
			
			if (withSerialNumber) {
				try {
					sn = (String) Notifier.notify(GET_SERIAL_NUMBER).data;
				} catch (Exception e) {
				}
			}
			// A non-blank userId from the environment policy is preferred as prefix; otherwise the
			// operating system user name is used.
			if (env != null && env.policy.userId != null && !"".equals(env.policy.userId.trim())) {
				prefix = env.policy.userId;
			} else {
				prefix = UserNameHelper.getUserName();
			}
			
			// Gives, for example, user_ followed by fourteen timestamp digits and .log.
			String fileName = prefix + "_" + fileNameFormat.format(new Date()) + ".log";
			Resource file = uploadDir.createResource(fileName);
			
			try (OutputStream output = file.getOutputStream()) {
				PrintStream printer = new PrintStream(output);
				printer.println("EVBENIA Error log created: " + formatter.format(new Date()));
				// Header fields: optional serial number, prefix, version, build, OS name, Java
				// version and the repository file name.
				printer.println((sn != null ? sn + ", " : "") + prefix + ", " 
									+ "Version: " + Logger.VERSION
									+ "  Build: " + Logger.BUILD_ID + ", "
									+ System.getProperty("os.name")
									+ ", " + System.getProperty("java.version") + ", Repository: " +
									(env != null ? env.policy.repository.getFileName() : "none"));
				try (InputStream input = logFile.getInputStream()) {
					FileUtil.copyData(output, input);
				}
			}
			
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
}
