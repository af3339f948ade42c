package de.evbenia.startup.contributions;

import de.evbenia.core.activities.IActivityProvider;
import de.evbenia.core.commands.CommandType;

/**
 * icon description
 * 
 */
public class IconDescription {
	/**
	 * identifier of the entry
	 */
	public String id;

	/**
	 * where the entry is placed behind or within
	 */
	public String refId;

	/**
	 * additional parameter
	 */
	public String params;

	/**
	 * the icon is linked with a command that handles the action. Use
	 * CommandId to get the command
	 */
	public String commandId;

	/**
	 * the icon bitmap enabled
	 */
	public String image;

	/**
	 * the icon bitmap for disabled icon
	 */
	public String disabledImage;

	/**
	 * hover description
	 */
	public String hover;

	/**
	 * tool tip description
	 */
	public String thover;

	/**
	 * ordinary styles
	 */
	public String iconClass;
	/**
	 * Icons are matched by id within their bar. For a repeated id the first icon's fields,
	 * including style and commandId, are kept, and only a later clazz is applied.
	 */
	public String style;

	/**
	 * the command resolved from commandId
	 */
	public transient CommandType command;

	/**
	 * qualified class name of an IActivityProvider
	 */
	public String clazz;

	/**
	 * the provider instance loaded from clazz
	 */
	public transient IActivityProvider entryProvider;

}
