package de.evbenia.startup.contributions;

import java.util.ArrayList;
import java.util.List;

/**
 * Icon bars with the same id are merged into the first one stored.
 */
public class IconBarContribution {

	/**
	 * an icon bar holding a list of icons
	 */

	public String id;
	/**
	 * Id of the bar to place after. "top" puts this bar first.
	 */
	public String refId;
	public List<IconDescription> icons = new ArrayList<IconDescription>();

}
