package de.evbenia.persistence.process;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.process.zip.ZipPersistor;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes backups of the repository, including log files and change records.
 */
public class BackupManager implements IApplicationComponent {

	/**
	 * Sent before a non-regular backup. A listener that clears doit either supplies a target path
	 * string as data, or leaves data null to cancel the backup.
	 */
	public static final EventType REQUIRE_BACKUP_FILE = new EventType();

	/** Initialised Environment object. */
	private Environment env;

	/** The currently running backup task, if any. */
	private Task task;

	// counts the finished loads of views and data; a regular backup is written once both are loaded
	private int loadCount = 0;

	//
	// Initialization
	//

	@Override
	public String getId() {
		return "BackupManager";
	}

	@Override
	public double getPriorityLevel() {
		return 99.0;
	}

	@Override
	public void initialize(Environment env) {
		this.env = env;

		// write a regular backup as soon as both views and data have been loaded
		Notifier.addListener(new Listener(this, IDataLoader.ALL_VIEWS_LOADED, 6) {
			public void handleEvent(Notifier.Notification event) {
				// The backup starts on the second of the two load events, whichever comes last;
				// later events push the count past 2 and do not trigger again.
				if (++loadCount == 2) {
					saveBackup(true);
				}
			}
		});
		Notifier.addListener(new Listener(this, IDataLoader.ALL_DATA_LOADED, 6) {
			public void handleEvent(Notifier.Notification event) {
				if (++loadCount == 2) {
					saveBackup(true);
				}
			}
		});
	}

	@Override
	public void start() {
		// not required
	}

	@Override
	public void dispose() {
		// nothing has to be saved before exiting
	}

	//
	// Functions
	//

	public void saveBackup(final boolean regular) {
		// Only one backup task runs at a time; calls made while one is running are dropped, not
		// queued.
		if (task == null) {
			ExecutionEngine.execute(task = new Task(I18NKeys.saveBackup, true) {
				@Override
				public void execute() {
					try {

						RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
						Resource backupFile = env.policy.getBackupResource(regular);
						Resource runningFile = env.policy.getBackupRunningTagResource();

						// check if this resource exists
						// if yes, do not write twice within one hour
						try {
							boolean runningTagExists = runningFile.exists();

							if (regular) {
								// skip if today's backup exists or another backup is running,
								// unless the running tag is older than one hour
								if (backupFile.exists() || runningTagExists) {
									if (runningTagExists) {
										// A running tag younger than one hour blocks a regular
										// backup; an older one counts as stale and is overwritten.
										if (runningFile.lastModified > new Date().getTime() - (1000 * 60 * 60)) {
											return;
										}
									} else {
										return;
									}
								}
							}

							// Writing this session's userId into the tag lets the later re-read
							// decide which session owns the backup.
							runningFile.write(env.policy.userId);
						} catch (IOException ignored) {
							return; // do not proceed on any error here
						}

						if (pers.isHandlingMultipleUsers()) {
							// properly load change records, if needed
							boolean loaded = false;
							try {
								// for multi user, wait until change records have been loaded
								while (!pers.cPers.isRunning() && !pers.cPers.disposed) {
									try {
										Thread.sleep(500);
									} catch (InterruptedException ignored) {
									}
								}

								setMsg(I18NKeys.loadingCRs);
								pers.cPers.waitForUpdateChangeRecords();
								setMsg(I18NKeys.saveBackup);
								loaded = true;
							} catch (CompositeProblemException e) {
								Logger.logInternalError(this, "Problems loading change records while trying to write a backup.", e);

								// The application exits unless the configuration allows change
								// record problems to be ignored.
								if (!SystemConfigManager.getDefault().shallIgnoreCRProblems()) {
									// unrecoverable here
									StartUpManager.getDefault().emergencyExit(e);
								}
								return;
							} catch (IOException ignored) {
								return;
							} catch (Exception e) {
								e.printStackTrace();
								return;
							} finally {
								if (!loaded) {
									// without the backup, the running tag would block the next regular one for an hour
									try {
										runningFile.delete();
									} catch (IOException ignored) {
									}
								}
							}
						}

						// make sure this tag is still here
						String tagOwner = null;
						try {
							tagOwner = runningFile.read();
						} catch (IOException ignored) {
						}

						// Continues only if the tag still holds this session's userId. If another
						// session has overwritten it, this task stops and leaves that session's
						// tag in place.
						if (tagOwner != null && !tagOwner.isEmpty()) {
							if (env.policy.userId.equals(tagOwner)) {
								// - - -
								// only the user that wrote the running tag continues
								// - - -

								try {
									pers.saveContributedData();

									Event outputEvent;

									if (regular) {
										// let the session manager prepare for a regular backup
										IBackupSupporter sessionMgr = (IBackupSupporter) env.getComponent("SessionManager");
										sessionMgr.prepareForBackup();
									}

									if (!regular) {
										// notification
										outputEvent = Notifier.notify(REQUIRE_BACKUP_FILE, env.policy.getFileName() + "_" + backupFile.getName());
										// A cancelled notification without data ends here; the
										// finally block below still deletes the running tag.
										if (!outputEvent.doit) {
											if (outputEvent.data == null) {
												return;
											}
											// output file name as String (path adapted)
											backupFile = ResourceManager.createResource((String) outputEvent.data);
										}
									}

									ZipPersistor backup = pers.zip.copy();
									List<Resource> added = new ArrayList<>();

									try {
										// For regular backups the log files and change records
										// added to the zip are removed once the zip is written.
										addLogsToZip(backup, added, env.policy.getLogsLocation().members());
									} catch (Exception e) {
										// do nothing when the logs are not available
									}

									try {
										addCRsToZip(backup, added, pers.xPers.getChangeFiles());
									} catch (Exception ignored) {
									}

									// enter file and create zip
									byte[] bytes = backup.getBytes();

									try (OutputStream out = backupFile.getOutputStream()) {
										out.write(bytes);
									}

									if (regular) {
										for (Resource src : added) {
											try {
												src.delete();
											} catch (IOException ioex) {
												Logger.logInternalError(this, "Cannot delete file: " + src.getName(), ioex);
											}
										}
									}

									// reconcile if needed
									pers.checkAndReconcile(task);

								} catch (Exception e) {
									Logger.logInternalError(this, "Problems saving backup.", e);
								} finally {
									try {
										// The tag is removed on success and on failure, so the
										// next regular backup is not blocked for an hour.
										runningFile.delete();
									} catch (IOException ignored) {
									}
								}

							}
						}
					} finally {
						// Clearing the task allows the next saveBackup call to start a new backup.
						task = null;
					}
				}
			});
		}
	}

	private void addLogsToZip(ZipPersistor backup, List<Resource> added, List<Resource> members) {
		if (members != null) {
			// add also log files
			for (Resource src : members) {
				// If reading fails, this text is stored as the entry's content, so the entry still
				// appears in the zip, and the file is kept.
				String content = "Problems reading file: " + src.getName();
				try {
					content = src.read();
					added.add(src);
				} catch (IOException ignored) {
				}

				backup.setEntry(src.getName(), StringUtil.toByteArray(content));
				try {
					backup.setModificationDate(src.getName(), src.getLastModified().getTime());
				} catch (Exception ignored) {
				}
			}
		}
	}

	private void addCRsToZip(ZipPersistor backup, List<Resource> added, List<Resource> members) {
		if (members != null) {
			// add also change resources
			for (Resource src : members) {
				// Any failure skips the whole file: no entry is written, and the file is not
				// deleted.
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try (InputStream is = src.getInputStream()) {
						FileUtil.copyData(bos, is);
					}

					backup.setEntry(src.getName(), bos.toByteArray());
					backup.setModificationDate(src.getName(), src.getLastModified().getTime());
					added.add(src);

				} catch (Exception ignored) {
				}
			}
		}
	}
}
