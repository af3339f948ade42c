package de.evbenia.environment;

/**
 * A component that is registered at an {@link Environment}.
 *
 * <p>
 * The life cycle of an {@link IApplicationComponent} starts with the call to {@link #initialize(Environment)}.
 *
 * <p>
 * To ensure that all components on an {@link Environment} are initialized for start
 * an extra call of {@link #start()} is neccessary.
 *
 * <p>
 * If the {@link Environment} is no longer in use, an {@link IApplicationComponent} needs to release all
 * references, which could prohibit Garbage collection. For this purpose the {@link #dispose()} method is provided.
 */
public interface IApplicationComponent {

  /**
   * Returns an id for this {@link IApplicationComponent} for internal purposes. To certain components,
   * there are constants in {@link ComponentIds} available, which should be used if possible.
   */
  public String getId();

  /**
   * Returns the priority level of this {@link IApplicationComponent} for start up.
   */
  public double getPriorityLevel();

  /**
   * Starting from the given {@link Environment}, this method must setup this {@link IApplicationComponent}
   * for use. At call time, it is possible that not every {@link IApplicationComponent} is already set. Hence an additional
   * call to {@link #start()} is necessary to complete initialization of the other {@link IApplicationComponent}.
   */
  public void initialize(Environment env);

  /**
   * Starts this {@link IApplicationComponent}.
   */
  public void start() throws Exception;

  /**
   * Disposes this {@link IApplicationComponent}. This may be neccessary if
   * the current {@link Environment} is no longer in use.
   */
  public void dispose();

}
