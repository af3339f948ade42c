/*
 * Describes, as a tree of NodeDefinition objects, the XML layout of a contribution file whose root
 * is read into an ApplicationContent. init builds that tree: a contribution root with a startLevel
 * attribute and child kinds for menus, which hold two nested levels of entries, icon bars holding
 * icons, commands, views, dialogs, services, components and control keys. getDefault hands out one
 * lazily created shared instance, and afterLoad leaves the loaded object as it is.
 */
package de.evbenia.startup.contributions.internal;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.startup.contributions.ApplicationContent;

/**
 * XMLMemento to load an ApplicationContent object from a contribution.xml file.
 */
public class ApplicationContentMemento extends XMLMemento {

	/**
	 * Created by getDefault on its first call and kept for the rest of the run.
	 */
	private static ApplicationContentMemento singleton;
	
	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public synchronized static ApplicationContentMemento getDefault() {
		// The synchronized method makes this check and the assignment one step, so concurrent
		// first calls cannot create two instances.
		if (singleton == null)
			singleton = new ApplicationContentMemento();
		return singleton;
	}

	
	/**
	 * Initializes the meta information.
	 */
	@Override
	protected  NodeDefinition init() {
		NodeDefinition rootNode = new NodeDefinition("contribution", ApplicationContent.class);
		rootNode.addAttribute("startLevel");
		NodeDefinition menuNode = rootNode.addNode("menu", "menus");
		menuNode.addAttribute("id");
		menuNode.addAttribute("refId");
		// The two-argument form pairs the XML attribute name with a second name, here
		// entryProvider with clazz; single-argument attributes use one name for both.
		menuNode.addAttribute("entryProvider", "clazz");
		NodeDefinition entryNode = menuNode.addNode("entry", "entries");
		entryNode.addAttribute("id");
		entryNode.addAttribute("type");
		entryNode.addAttribute("refId");
		entryNode.addAttribute("commandId");
		entryNode.addAttribute("params");
		entryNode.addAttribute("style");
		entryNode.addAttribute("entryProvider", "clazz");
		// Reassigning entryNode adds a second entry level under the first; its attributes repeat
		// the first level's, so a change to one level must be copied to the other, and no third
		// level is defined.
		entryNode = entryNode.addNode("entry", "entries");
		entryNode.addAttribute("id");
		entryNode.addAttribute("type");
		entryNode.addAttribute("refId");
		entryNode.addAttribute("commandId");
		entryNode.addAttribute("params");
		entryNode.addAttribute("style");
		entryNode.addAttribute("entryProvider", "clazz");
		NodeDefinition iconbarNode = rootNode.addNode("iconbar", "iconbars");
		iconbarNode.addAttribute("id");
		iconbarNode.addAttribute("refId");
		NodeDefinition iconNode = iconbarNode.addNode("icon", "icons");
		iconNode.addAttribute("id");
		iconNode.addAttribute("refId");
		iconNode.addAttribute("commandId");
		iconNode.addAttribute("params");
		iconNode.addAttribute("image");
		iconNode.addAttribute("disabledImage");
		iconNode.addAttribute("hover");
		iconNode.addAttribute("thover");
		iconNode.addAttribute("iconClass");
		iconNode.addAttribute("style");
		iconNode.addAttribute("entryProvider", "clazz");
		NodeDefinition commandNode = rootNode.addNode("command", "commands");
		commandNode.addAttribute("id");
		commandNode.addAttribute("type");
		NodeDefinition viewNode = rootNode.addNode("view", "views");
		viewNode.addAttribute("id");
		// class is a Java keyword, so the attribute is paired with clazz, the field name used by
		// ServiceContribution.
		viewNode.addAttribute("class", "clazz");
		NodeDefinition dialogNode = rootNode.addNode("dialog", "dialogs");
		dialogNode.addAttribute("id");
		dialogNode.addAttribute("class", "clazz");
		NodeDefinition serviceNode = rootNode.addNode("service", "services");
		serviceNode.addAttribute("class", "clazz");
		NodeDefinition componentNode = rootNode.addNode("component", "components");
		componentNode.addAttribute("class", "clazz");
		// The XML element is named controlKey while its collection is named keys; both names must
		// stay as written.
		NodeDefinition keyNode = rootNode.addNode("controlKey", "keys");
		keyNode.addAttribute("key");
		keyNode.addAttribute("commandId");
		return rootNode;
	}

	
	/**
	 * Does nothing.
	 */
	@Override
	protected void afterLoad(Tag rootTag, Object root) {
		// do nothing
	}



}
