package de.evbenia.environment;

/**
 * Internal interface used for retrieval of registered {@link IApplicationComponent}.
 */
public interface ComponentIds {

  /**
   * Component Id of the RepositoryPersistor.
   */
  public static final String PERSISTOR = "RepositoryPersistor";

  /**
   * Component Id of the KernelManager.
   */
  public static final String KERNEL_MGR = "KernelManager";

  /**
   * Component Id of the MetaModelManager.
   */
  public static final String METAMODEL_MGR = "MetaModelManager";

  /**
   * Component Id of the ControlledPathTypeManager.
   */
  public static final String CPATH_MGR = "ControlledPathTypeManager";

  /**
   * Component Id of the HistoryManager.
   */
  public static final String HISTORY_MGR = "HistoryManager";

  /**
   * Component Id of the ElementEditor.
   */
  public static final String EDITOR_MGR = "ElementEditor";

  /**
   * Component Id of the ViewsManager.
   */
  public static final String VIEWS_MGR = "ViewsManager";

  /**
   * Component Id of the FormsManager.
   */
  public static final String FORMS_MGR = "FormsManager";

  /**
   * Component Id of the CurrentUserManager.
   */
  public static final String CU_MGR = "CurrentUserManager";

  /**
   * Component Id of the AccessControlManager.
   */
  public static final String ACC_MGR = "AccessControlManager";

  /**
   * Component Id of the SessionManager.
   */
  public static final String SESSION_MGR = "SessionManager";

  /**
   * Component Id of the ParametricFiltersManager.
   */
  public static final String PARAM_FILTERS_MGR = "ParametricFiltersManager";

  /**
   * Component Id of the TableFiltersManager.
   */
  public static final String TABLE_FILTERS_MGR = "TableFiltersManager";

  /**
   * Component Id of the VariablesManager.
   */
  public static final String VARIABLES_MGR = "VariablesManager";

  /**
   * Component Id of the AdminViewController.
   */
  public static final String ADMIN_VIEW_CTRL = "AdminViewController";

  /**
   * Component Id of the BackupManager.
   */
  public static final String BACKUP_MGR = "BackupManager";

  /**
   * Component Id of the ImportManager.
   */
  public static final String IMPORT_MGR = "ImportManager";

  /**
   * Component Id of the ImageManager.
   */
  public static final String IMAGE_MGR = "ImageManager";

  /**
   * Component Id of the ModelApplicationComponent.
   */
  public static final String MODEL_UI = "ModelApplicationComponent";

}
