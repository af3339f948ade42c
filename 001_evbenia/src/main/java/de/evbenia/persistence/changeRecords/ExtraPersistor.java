package de.evbenia.persistence.changeRecords;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.policies.RepositoryStructurePolicy;
import de.evbenia.persistence.process.zip.ZipPersistor;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes a readable protocol of each save beside the change records: a zip holding the text file
 * changes_&lt;index&gt;.txt with user, date, state, one line per change item and the problem, if any. The regular
 * backup takes these files.
 */
public class ExtraPersistor {

	private final RepositoryPersistor pers;

	public ExtraPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}

	/**
	 * Writes the protocol of the record; nothing for a null record.
	 */
	public void saveChangeRecord(ChangeRecord record, Exception problem) {
		if (record == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("User: ").append(record.userId).append(StringUtil.CRLF);
		sb.append("Date: ").append(new Date(record.date)).append(StringUtil.CRLF);
		sb.append("State: ").append(record.state).append(StringUtil.CRLF);
		for (IChangeItem item : record.getEntries()) {
			sb.append(item).append(StringUtil.CRLF);
		}
		if (problem != null) {
			sb.append("Problem: ").append(problem).append(StringUtil.CRLF);
		}
		ZipPersistor zip = new ZipPersistor();
		zip.setEntry(RepositoryStructurePolicy.CHANGE_RECORD_PREFIX + record.index + "."
				+ RepositoryStructurePolicy.CHANGE_RECORD_EXTRA_TXT, StringUtil.toByteArray(sb.toString()));
		try (OutputStream out = pers.policy.getExtraChangeRecordResource(record.index).getOutputStream()) {
			out.write(zip.getBytes());
		} catch (IOException e) {
			Logger.logInternalError(this, "Cannot write the protocol of change record " + record.index, e);
		}
	}

	/**
	 * @return the protocol files in the changes folder
	 */
	public List<Resource> getChangeFiles() throws IOException {
		List<Resource> files = new ArrayList<Resource>();
		for (Resource file : pers.policy.getChangesLocation().members()) {
			String name = file.getName();
			if (name.startsWith(RepositoryStructurePolicy.CHANGE_RECORD_PREFIX)
					&& name.endsWith("." + RepositoryStructurePolicy.CHANGE_RECORD_EXTRA_ZIP)) {
				files.add(file);
			}
		}
		return files;
	}
}
