/*
 * Keeps this client in step with change records stored as files named changes_<index>.dat, and
 * writes its own. A background task started by startUpdateProcess repeatedly scans the changes
 * directory, reads each file not yet seen, applies its items through RepositoryPersistor, and
 * passes each added record to the registered listeners. saveChangeRecord writes a record in the
 * same binary format that loadChanges reads, then checks the written size; own records stay in
 * notCommittedChanges until confirmed, so a file found later is recognised as own.
 * waitForUpdateChangeRecords forces an immediate pass and blocks until the loop signals through
 * releaseLock on updateThread's monitor.
 */
package de.evbenia.persistence.changeRecords;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.undo.UndoService;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.repository.InconsistentDataStructureException;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.SystemConfigManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeRecordPersistor {

  /**
   * Default update delay in milliseconds
   */
  public static int UPDATE_DFLT_DELAY = 20000;

  /**
   * Minimal delay in milliseconds
   */
  public static int UPDATE_MIN_DELAY = 3000;

  /**
   * Notified by addChangeRecord with each record newly added to changeRecords, whether it was
   * applied from disk or added directly.
   */
  public interface ICRListener {

    public void addChanges(ChangeRecord cr);

  };

  /**
   * The group captures everything between "changes_" and the final ".dat", e.g. "changes_0042.dat"
   * gives index "0042" and "changes_a.dat.dat" gives "a.dat".
   */
  private static Pattern CR_NAME_PATTERN = Pattern.compile("^changes_(.+?)\\.dat$");

  /**
   * Records already applied or added; their indexes are skipped by getNewChangeFiles and rejected
   * as duplicates by addChangeRecord.
   */
  public List<ChangeRecord> changeRecords = new ArrayList<ChangeRecord>();

  /**
   * Records that failed to load, had a mismatching state, or threw ApplyChangeRecordException;
   * their files are skipped by later scans.
   */
  public Set<ChangeRecord> suspectRecords = new HashSet<ChangeRecord>();

  /** own change records whose save has not been confirmed yet */
  protected final List<ChangeRecord> notCommittedChanges = new ArrayList<ChangeRecord>();

  /**
   * stop is set by dispose to end the loop; started keeps startUpdateProcess from launching a
   * second task.
   */
  private boolean stop, started;

  /**
   * disposed is set after a failed check or a fatal loop error and makes checkForChangeRecords
   * return at once; checkForChangeRecords also returns when canUpdate is false, and
   * saveChangeRecord resets it to true.
   */
  public boolean disposed, canUpdate = true;

  /**
   * Null until the task runs and again after it ends, so isRunning is false outside that span; it
   * also serves as the monitor for waitForUpdateChangeRecords and releaseLock.
   */
  Thread updateThread;

  /**
   * Set by waitForUpdateChangeRecords so the loop skips its sleep; cleared by releaseLock.
   */
  boolean runTheCheck;

  /**
   * Failure of the latest pass, null after a successful one; rethrown to threads waiting in
   * waitForUpdateChangeRecords.
   */
  private Exception error;

  private boolean savingFailed;

  private final RepositoryPersistor pers;

  private Set<ICRListener> crListeners = new HashSet<ICRListener>();


  public ChangeRecordPersistor(RepositoryPersistor pers) {
    this.pers = pers;
  }

  public void registerCRListener(ICRListener crListener) {
    crListeners.add(crListener);
  }

  /**
   * Counts consecutive IOException passes and is reset to 0 by a successful pass.
   */
  private int trials = 0;

  public synchronized void startUpdateProcess() {
    if (started)
      return;
    started = true;
    ExecutionEngine.execute(new Task() {
      @Override
      public void execute() {
        updateThread = Thread.currentThread();

        // read the configuration
        int delay = UPDATE_DFLT_DELAY;
        try {
          // The configured interval is in seconds: 10 gives 10000 ms, while 2 gives 2000 ms, which
          // the next check raises to 3000.
          delay = SystemConfigManager.getDefault().changesUpdateInterval() * 1000;
        } catch (Exception e) {
          // keep the default delay
        }
        if (delay < UPDATE_MIN_DELAY)
          delay = UPDATE_MIN_DELAY;

        try {
          // create the changes directory if it does not exist.
          pers.policy.getChangesLocation().mkdirs();
        } catch (IOException e) {
          // ignored
        }

        while (isRunning()) {
          try {
            try {
              checkForChangeRecords(false);
              error = null;
              trials = 0;
            } catch (CompositeProblemException e) {
              error = e;
              // Rethrown to the outer catch, which ends the loop for good.
              throw e;
            } catch (IOException e) {
              error = e;
              trials++;
            }

            // Wakes any caller of waitForUpdateChangeRecords after every pass that ended normally
            // or with an IOException.
            releaseLock();

            // Trace: trials 1, 2 and 3 loop again at once, trials 4 and above sleep; an interrupt
            // from waitForUpdateChangeRecords or dispose cuts the sleep short.
            try {
              // after an I/O failure retry immediately up to three times,
              // otherwise wait until the next check is due.
              if (!runTheCheck && (trials == 0 || trials > 3))
                Thread.sleep(delay);
            } catch (InterruptedException e) {
              // ignored
            }
          } catch (Throwable e) {
            showError(e);
            // Also releases waiters here, since they would otherwise block after the loop has
            // ended.
            releaseLock();

            // disable auto-updates from here on.
            disposed = true;
            break;
          }
        }
        // the update thread has stopped, so the undo service must not save anymore.
        UndoService.getDefault().dontSave = true;
        updateThread = null;
      }

      private void showError(Throwable e) {
        Logger.showError(ChangeRecordPersistor.this, I18NKeys.crSevereProblem, e);
      }
    });
  }

  public boolean isRunning() {
    if (updateThread == null || stop)
      return false;
    return true;
  }

  /**
   * Sets stop before interrupting, so the interrupted loop sees isRunning false and exits instead
   * of sleeping again.
   */
  public void dispose() {
    if (!isRunning())
      return;

    stop = true;

    releaseLock();
    updateThread.interrupt();
  }


  /**
   * notifyAll needs the updateThread monitor, the same object waitForUpdateChangeRecords waits on.
   */
  public void releaseLock() {
    runTheCheck = false;
    if (updateThread != null) {
      synchronized (updateThread) {
        updateThread.notifyAll();
      }
    }
  }


  /**
   * Loads new change files in sorted order and applies each record's items; the first failure
   * stops the scan, sets disposed and throws the collected problems. With ignoreState true,
   * records whose state does not match are applied anyway.
   */
  public void checkForChangeRecords(boolean ignoreState) throws IOException, CompositeProblemException {
    if (disposed || !canUpdate)
      return;

    // load and apply new Change Records
    List<Resource> changeFiles = getNewChangeFiles();

    // With no new files, finalizeChangeRecordReading is not called.
    if (changeFiles.isEmpty())
      return;

    Message problems = Message.createCoverMessage(this, new I18NWrapper("Problems occurred during loading of change records."));

    outer:
    for (Resource file : changeFiles) {
      long lastModified = file.lastModified;
      ChangeRecord changes = new ChangeRecord();
      try {
        loadChanges(changes, file);
      } catch (Exception e) {
        // Plain I/O errors are propagated so the update loop counts them as retryable failures; a
        // bad record (an InconsistentDataStructureException, also an IOException) is suspect.
        if (e instanceof IOException && !(e instanceof InconsistentDataStructureException))
          throw (IOException) e; // handle like network problem
        problems.addError(null, e);
        suspectRecords.add(changes);
        break outer;
      }

      boolean ignoreCR = changes.isEmpty();

      // Example: a record with state 5 while stateId is 7 makes the ID file be re-read; if it
      // gives 5 the record is applied, if it gives 7 the record is ignored and marked suspect. A
      // result of -1 skips this check, as does a state at or above MAX_STATE_ID.
      if (changes.state < ChangeRecord.MAX_STATE_ID && changes.state != pers.stateId) {
        // update the state ID
        long stateId = pers.getIDFileStateID();
        if (stateId != -1) {
          pers.stateId = stateId;
          ignoreCR |= changes.state != pers.stateId;
          if (ignoreCR)
            suspectRecords.add(changes);
        }
      }

      if (ignoreState || !ignoreCR) {
        // check if this change is own
        if (!checkExistence(changes)) {
          boolean suspect = false;
          for (int i = 0; i < changes.size(); i++) {
            IChangeItem entry = changes.get(i);
            try {
              this.pers.applyChangeItem(entry, lastModified);
            } catch (Exception e) {
              // Items before the failing one stay applied; only an ApplyChangeRecordException
              // marks the record suspect.
              problems.addError(new I18NWrapper("Problem processing change record " + changes.index + " line: " + i + ": " + entry), e);
              if (e instanceof ApplyChangeRecordException)
                suspectRecords.add(changes);
              suspect = true;
              break;
            }
          } // for entry
          // Ignored records are neither applied nor added, so unless marked suspect their files
          // are read again on the next pass.
          if (!suspect)
            addChangeRecord(changes);
          else
            break outer;
        }
      }
    } // for changeFiles

    if (problems.isEmpty()) {
      pers.finalizeChangeRecordReading();
    } else {
      // Blocks every later check until the persistor is recreated.
      disposed = true;
      problems.severity = Message.ERROR;
      throw new CompositeProblemException(problems);
    }
  }


  /**
   * Drops files whose index is already in changeRecords or suspectRecords, then sorts the rest by
   * Resource's natural ordering.
   */
  private List<Resource> getNewChangeFiles() throws IOException {
    List<Resource> changeFiles = getChangesIndexes();

    outer:
    for (Iterator<Resource> it = changeFiles.iterator(); it.hasNext();) {
      Resource res = it.next();
      String index = getIndex(res);
      for (ChangeRecord cr : changeRecords) {
        if (cr.index.equals(index)) {
          it.remove();
          continue outer;
        }
      }

      for (ChangeRecord cr : suspectRecords) {
        if (cr.index.equals(index)) {
          it.remove();
          continue outer;
        }
      }
    }

    Collections.sort(changeFiles);
    return changeFiles;
  }


  /**
   * Format: version byte, user id (UTF), state long, checksum int, then type byte plus item until
   * end of file. Reaching the end is the normal exit, after which the checksum of the read items
   * must match the stored one.
   */
  private void loadChanges(ChangeRecord record, Resource file) throws IOException, InconsistentDataStructureException {
    DataInputStream in = new DataInputStream(file.getInputStream());
    record.index = getIndex(file);
    record.date = file.lastModified;
    int checksum = 0;
    try {
      byte version = in.readByte();
      record.userId = in.readUTF();
      // The version is checked only after the user id is read, matching the order saveChangeRecord
      // writes them in.
      if (version > 1)
        throw new InconsistentDataStructureException("Cannot read data, because they were saved with a higher format version: " +
          version + ",\nwhich is not supported. Please use a newer software update.");
      record.state = in.readLong();
      checksum = in.readInt();
      for (;;) {
        byte type = in.readByte();

        IChangeItem item = pers.readChangeRecordEntry(type, in);
        record.add(item);
      } // for entry
    } catch (EOFException e) {
      if (record.getChecksum() != checksum)
        throw new InconsistentDataStructureException("bad checksum of change record " + record.index);
    } catch (Exception e) {
      // I/O errors propagate unchanged, and other exceptions are wrapped as an inconsistency,
      // which checkForChangeRecords then treats as a bad record.
      if (e instanceof IOException)
        throw (IOException) e;
      throw new InconsistentDataStructureException("Error reading change record " + record.index, e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * Ignores empty records and duplicate indexes, so listeners hear about each index at most once.
   */
  public void addChangeRecord(ChangeRecord record) {
    if (record.isEmpty())
      return; // shouldn't happen, but be safe.
    for (ChangeRecord cr : changeRecords) {
      if (cr.index.equals(record.index)) {
        return;
      }
    }
    changeRecords.add(record);

    // Dann die Listener informieren.
    for (ICRListener listener : crListeners) {
      listener.addChanges(record);
    }
  }


  /**
   * Matches by both index and checksum, so a different record reusing the same index is not taken
   * as own.
   */
  private boolean checkExistence(ChangeRecord record) {
    for (Iterator<ChangeRecord> it = notCommittedChanges.iterator(); it.hasNext();) {
      ChangeRecord cr = it.next();
      if (cr.index.equals(record.index) && cr.getChecksum() == record.getChecksum()) {
        Logger.logError(this, new I18NWrapper("INFORMATION: Own change record [" + cr.index +
            "] was committed now, after it was already given up due to failed save."));
        pers.commitChanges(cr);
        it.remove();
        return true;
      }
    } // for ChangeRecord cr
    return false;
  } // checkExistence

  /**
   * The record is added to notCommittedChanges before writing, so if the write fails but the file
   * later appears, checkExistence still recognises it. The whole record is serialised in memory
   * first so its byte size is known before the file is written.
   */
  public void saveChangeRecord(ChangeRecord record) throws CompositeProblemException {
    try {
      if (record.isEmpty())
        return;
      savingFailed = false;

      notCommittedChanges.add(record);

      ByteArrayOutputStream bos = null;
      DataOutputStream out;
      try {
        bos = new ByteArrayOutputStream();
        out = new DataOutputStream(bos);

        // Must stay at most 1, since loadChanges rejects any higher version.
        final byte recordVersion = 1;
        out.writeByte(recordVersion);
        out.writeUTF(record.userId);
        out.writeLong(record.state);

        // Write the checksum and the Change Items.
        out.writeInt(record.getChecksum());
        for (IChangeItem item : record.getEntries()) {
          out.writeByte(item.getType());
          this.pers.writeChangeItem(item, out);
        }
      } catch (Exception e) {
        throw new CompositeProblemException(this, new I18NWrapper("Problem with the format of change record " + record.index), e);
      }

      Resource resource = this.pers.policy.getChangeRecordResource(record.index);
      try {
        record.byteSize = bos.size();
        try (OutputStream fileOut = resource.getOutputStream()) {
          fileOut.write(bos.toByteArray());
        }
      } catch (Exception e) {
        try {
          // Deletes the partly written file so other clients do not read a truncated record.
          resource.delete();
        } catch (IOException e2) {
          // ignore here.
        }
        throw new CompositeProblemException(this, new I18NWrapper("Problem saving of change record " + record.index), e);
      }

      try {
        checkSaveSuccess(record);
      } catch (Exception e) {
        throw new CompositeProblemException(this, null, e);
      }

    } catch (CompositeProblemException e) {
      savingFailed = true;
      throw e;
    } finally {
      canUpdate = true;
    }
  }


  /**
   * Tries up to three times, 5 seconds apart, to open the file and take in.available() as its
   * size; if every attempt fails, available stays -1, the sizes differ, and the file is deleted.
   * On success the record leaves notCommittedChanges.
   */
  private void checkSaveSuccess(ChangeRecord record) throws InconsistentDataStructureException {
    if (record.isEmpty())
      return;

    Resource resource = this.pers.policy.getChangeRecordResource(record.index);
    int count = 3;
    int available = -1;
    for (;;) {
      if (count-- > 0) {
        DataInputStream in = null;
        try {
          in = new DataInputStream(new BufferedInputStream(resource.getInputStream()));
          available = in.available();
        } catch (IOException e) {
          // ignored here
        } finally {
          try {
            if (in != null)
              in.close();
          } catch (IOException e) {
            // skip
          }
        }

        if (available == -1) {
          try {
            Thread.sleep(5000);
          } catch (InterruptedException e) {
            // ignore
          }
          continue;
        }
      }
      break;
    }

    if (available != record.byteSize) {
      try {
        resource.delete();
      } catch (IOException e) {
        // ignore
      }
      throw new InconsistentDataStructureException("Problem with changeRecord(" + record.index + "): " +
          "Written file size doesn't match. Required: " + record.byteSize + ", Available: " + available);
    }

    notCommittedChanges.remove(record);
  }


  public boolean isSavingFailed() {
    return savingFailed;
  }


  /**
   * Interrupting cuts the loop's sleep, and runTheCheck keeps it from sleeping again; the caller
   * then waits until releaseLock notifies and rethrows that pass's error.
   */
  public synchronized void waitForUpdateChangeRecords() throws Exception {
    if (!isRunning())
      return;

    synchronized (updateThread) {
      runTheCheck = true;
      updateThread.interrupt();
      try {
        updateThread.wait();
      } catch (InterruptedException e) {
        // ignore
      }
      if (error != null)
        throw error;
    }
  }


  /**
   * Lists files in the changes directory whose names match CR_NAME_PATTERN; a file whose name
   * cannot be matched is skipped.
   */
  public List<Resource> getChangesIndexes() throws IOException {
    List<Resource> result = new ArrayList<Resource>();
    List<Resource> files = pers.policy.getChangesLocation().members();
    for (Resource file : files) {
      try {
        Matcher m = getMatcher(file);
        if (m.matches())
          result.add(file);
      } catch (Exception e) {
        // ignore
      }
    }
    return result;
  }

  private Matcher getMatcher(Resource file) {
    return CR_NAME_PATTERN.matcher(file.getName());
  }


  /**
   * Returns "" for a name that does not match the pattern.
   */
  private String getIndex(Resource file) {
    Matcher m = getMatcher(file);
    return m.matches() ? m.group(1) : "";
  }

}
