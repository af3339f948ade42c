/*
 * Describes the XML layout of StateManager: a "state" root with "chapter" child nodes that carry a
 * "name" attribute. The root instance comes from the manager passed in, so loading fills that
 * object.
 */
package de.evbenia.persistence.state;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;

public class StateMemento extends XMLMemento {

  private StateManager mgr;

  public StateMemento(StateManager mgr) {
    this.mgr = mgr;
  }

  protected NodeDefinition init() {
    // Only when no manager was passed in is the root created through the default mechanism, and it
    // is then kept for later calls.
    NodeDefinition root = new NodeDefinition("state", StateManager.class) {
      protected Object createRootInstance(Class<?> clazz) throws InstantiationException, IllegalAccessException {
        if (mgr != null) {
          return mgr;
        } else {
          StateManager manager = (StateManager)super.createRootInstance(clazz);
          mgr = manager;
          return manager;
        }
      }
    };
    NodeDefinition list = root.addNode("chapter", "chapters");
    list.addAttribute("name");
    return root;
  }

  protected void afterLoad(Tag rootTag, Object root) {
  }
}
