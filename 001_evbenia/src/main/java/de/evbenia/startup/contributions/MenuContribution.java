package de.evbenia.startup.contributions;

import de.evbenia.core.activities.IActivityProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A top level menu for example "File" or "Edit"
 * 
 */
public class MenuContribution  {

	/**
	 * The merge key: menus with the same id are combined. The id "top" is reserved and always
	 * counts as present.
	 */
	public String id;
	/**
	 * where the entry is placed behind or within
	 */
	public String refId;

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
