package de.evbenia.environment;

import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.notification.EventType;
import de.evbenia.persistence.entities.Repository;
import de.evbenia.persistence.policies.RepositoryStructurePolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * Encapsulates the current environment, which is represented by currently available {@link IApplicationComponent}.
 */
public class Environment {

  /**
   * IEventType for signaling info about a new repository.
   */
  public final EventType NEW_REPOSITORY = new EventType();

  /**
   * The structure policy of the repository, or {@code null} if there is no repository.
   */
  public final RepositoryStructurePolicy policy;

  /**
   * License information related to this Environment.
   */
  public ILicenseInfo licenseInfo;

  /**
   * Components are keyed by their id, so adding a second component with the same id replaces the
   * first one.
   */
  private final Map<String, IApplicationComponent> components;

  /**
   * Creates a new Environment for a certain {@link Repository}.
   *
   * @param repository The repository related with this Environment.
   */
  public Environment(Repository repository) {
    this.components = new HashMap<>();

    // A null repository is allowed and leaves the policy null.
    this.policy = repository != null ?  new RepositoryStructurePolicy(repository) : null;
  }

  /**
   * Returns all currently available {@link IApplicationComponent} for this Environment.
   */
  public IApplicationComponent[] getAllComponents() {
    // Returns a new array each call. Its order comes from the hash map, not from
    // getPriorityLevel(), so callers that need start order must sort it.
    return components.values().toArray(new IApplicationComponent[components.size()]);
  }

  /**
   * Returns a certain {@link IApplicationComponent} registered for this Environment. If this component is not available,
   * this method returns {@code null}.
   */
  public IApplicationComponent getComponent(String id) {
    return components.  get(id);
  }

  /**
   * Adds the given {@link IApplicationComponent} to this environment.
   *
   * @param component The {@link IApplicationComponent} to be added to this Environment.
   */
  public void addComponent(IApplicationComponent component) {
    components.put(component.getId(), component);
  }

  /**
   * Disposes all {@link IApplicationComponent} attached to this Environment.
   */
  public void dispose() {
    // The map is not cleared, so components stay retrievable after dispose, and a second call
    // disposes each of them again.
    for(IApplicationComponent comp : components.values()){
      comp.dispose();
    }
  }
}
