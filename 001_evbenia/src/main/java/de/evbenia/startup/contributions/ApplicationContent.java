package de.evbenia.startup.contributions;

import de.evbenia.runtime.bundle.Bundle;
import de.evbenia.startup.contributions.internal.CommandContribution;
import de.evbenia.startup.contributions.internal.KeyContribution;
import de.evbenia.startup.contributions.internal.ServiceContribution;

import java.util.ArrayList;
import java.util.List;

/** <p>This class contains the bundle content.
 * A contribution also provides the start level and oftentimes the bundle:</p> 
 * <pre>
 *   &lt;contribution startLevel="2"&gt;
 *      &lt;menu id="..."&gt;...&lt;/menu&gt;
 *      &lt;command id="..." type="..."/&gt;
 *      &lt;view id="..." class="..."/&gt;
 *      [...]
 *   &lt;/contribution&gt;
 * </pre>
 */
public class ApplicationContent implements Comparable<ApplicationContent> {	
	
	/** Bundle contributors are loaded on this level (default is highest level = last load). */
	public double startLevel = Double.MAX_VALUE;
	
	/** The (optional) bundle from which we load this contribution. */
	public transient Bundle bundle;
	
	/** This is a list of menu entries - if existent. Each contribution may specify various menus to contribute. */
	public List<MenuContribution> menus = new ArrayList<>();
	
	/** This is a list of icon bar entries - if existent. Each contribution may specify various icon bars to contribute.*/
	public List<IconBarContribution> iconbars = new ArrayList<>();
	
	/** All commands the bundle contributes to the application. */
	public List<CommandContribution> commands = new ArrayList<>();

	/** The views to contribute. */
	public List<ViewContribution> views = new ArrayList<>();

	/** The dialogs to contribute. */
 	public List<DialogContribution> dialogs = new ArrayList<>();

 	/** The services to contribute. */
	public List<ServiceContribution> services = new ArrayList<>();
	
	/** Additional components. */
	public List<ComponentContribution> components = new ArrayList<>();

	/** The keys to contribute to the application. */
	public List<KeyContribution> keys = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public int compareTo(ApplicationContent o) {
		// Orders by ascending start level, so lower levels come first. A contribution that leaves
		// startLevel at its Double.MAX_VALUE default sorts after every one that sets a finite
		// level. Equal levels compare as 0, and Double.compare also places NaN above MAX_VALUE and
		// -0.0 below 0.0.
		return Double.compare(startLevel, o.startLevel);
	}
}
