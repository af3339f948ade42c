package de.evbenia.startup.contributions;

import de.evbenia.core.activities.IActivityProvider;
import de.evbenia.core.commands.CommandType;

import java.util.ArrayList;
import java.util.List;

/**
 * an entry in a menu. An entry may contain sub entries.
 * 
 */

public class EntryDescription {

	/**
	 * The type value for a separator entry. Entries are matched by id within their list. For a
	 * repeated id, the first entry's commandId and fields are kept; only clazz and sub entries of
	 * later ones apply.
	 */
	public static final String SEPARATOR = "separator";
	/**
	 * identifier of the entry
	 */
	public String id;
	/**
	 * type of the entry, e.g. SEPARATOR
	 */
	public String type;
	/**
	 * where the entry is placed behind or within
	 */
	public String refId;
	/**
	 * additional parameter
	 */
	public String params;
	/**
	 * the menu entry is linked with a command that handles the action. Use
	 * CommandId to get the command.
	 */
	public String commandId;

	/**
	 * style of the entry
	 */
	public String style;

	/**
	 * the command resolved from commandId
	 */
	public transient CommandType command;

	/**
	 * every menu entry may contain subentries.
	 */
	public List<EntryDescription> entries = new ArrayList<EntryDescription>();

	/**
	 * qualified class name of an IActivityProvider
	 */
	public String clazz;

	/**
	 * the provider instance loaded from clazz
	 */
	public transient IActivityProvider entryProvider;

}
