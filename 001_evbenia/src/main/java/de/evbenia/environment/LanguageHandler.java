package de.evbenia.environment;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.Logger;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.persistence.state.StateManager;
import de.evbenia.runtime.bundle.Bundle;
import de.evbenia.startup.contributions.ContributionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Provides an internationalization framework that allows to switch
 * between various language settings (e.g. English/German).
 */
public class LanguageHandler {

  /**
   * Chapter in the {@link StateManager}.
   */
  private static final String CHAPTER = "I18N";

  /**
   * Key in the chapter as identified from title {@link #CHAPTER}.
   */
  private static final String KEY = "language";

  /**
   * Base folder for all language files.
   */
  private static final String MESSAGES_DIR = "/messages/";

  /**
   * Singleton instance of {@link LanguageHandler}.
   */
  private static LanguageHandler singleton;


  /**
   * Private to only allow access via {@link #getDefault()}.
   */
  private LanguageHandler() {
  }

  /**
   * Retrieve instance of {@link LanguageHandler}.
   *
   * @return default application environment {@link LanguageHandler}
   */
  public static synchronized LanguageHandler getDefault() {
    // Created lazily under the class lock, so concurrent first calls share one instance.
    if (singleton == null) {
      singleton = new LanguageHandler();
    }
    return singleton;
  }

  /**
   * Starting from {@link ContributionManager#bundleContext} this
   * method collects language settings for translation. Every available
   * bundle with symbolic name "de.evbenia.*" is scanned. Then <strong>I18N</strong> is
   * retrieved from {@link StateManager}.
   */
  public void collectI18NMessages() {
    // Without a bundle, no messages are loaded and no language is set.
    if (ContributionManager.bundleContext == null) {
      Logger.logInternalError(this, "BundleContext not yet available.", null);
      return;
    }

    Bundle[] bundles = ContributionManager.bundleContext.getBundles();
    for (Bundle bundle : bundles) {
      if (bundle.getSymbolicName().startsWith("de.evbenia")) {
        // Only *.properties files below the messages folder are considered.
        List<String> result = bundle.findEntries(MESSAGES_DIR, "*.properties");
        for (String name : result) {
          try {
            InputStream is = bundle.getInputStream(name, false);
            if (is == null)
              continue;
            // Strips the folder and extension, e.g. "/messages/core_de.properties" becomes
            // "core_de".
            name = name.substring(name.lastIndexOf('/') + 1, name.lastIndexOf('.'));

            // The file name suffix picks the table. Names without any underscore count as English
            // defaults. Other suffixes such as "_it" are not loaded.
            if (name.endsWith("_de")) {
              Properties props = new Properties();
              props.load(is);
              I18NMessages.messages_de.putAll(props);
            } else if (name.endsWith("_fr")) {
              Properties props = new Properties();
              props.load(is);
              I18NMessages.messages_fr.putAll(props);
            } else if (name.endsWith("_en") || !name.contains("_")) {
              Properties props = new Properties();
              props.load(is);
              I18NMessages.messages_en.putAll(props);
            }
            is.close();
          } catch (IOException e) {
            // skip
          }
        }
      }
    }

    // load .properties from the instance area. Properties
    // from this location have the highest priority.
    try {
      // Loaded after the bundle files, so putAll lets these entries overwrite bundle entries with
      // the same key.
      Resource dir = InstallDirStructurePolicy.getDefault().getInstanceArea();
      List<Resource> files = dir.members();
      for (Resource file : files) {
        // Only these three exact file names are read. Other files in the instance area are
        // ignored.
        try {
          if (file.getName().equals("messages.properties")) {
            Properties props = new Properties();
            try (InputStream is = file.getInputStream()) {
              props.load(is);
            }
            I18NMessages.messages_en.putAll(props);
          } else if (file.getName().equals("messages_de.properties")) {
            Properties props = new Properties();
            try (InputStream is = file.getInputStream()) {
              props.load(is);
            }
            I18NMessages.messages_de.putAll(props);
          } else if (file.getName().equals("messages_fr.properties")) {
            Properties props = new Properties();
            try (InputStream is = file.getInputStream()) {
              props.load(is);
            }
            I18NMessages.messages_fr.putAll(props);
          }
        } catch (IOException e) {
          // skip an unreadable file, the others are still read
        }
      }
    } catch (IOException e) {
      // ignore missing
    }

    // use the stored language, or the default locale's language if none is stored.

    String language = StateManager.getDefault().get(CHAPTER, KEY);
    // A stored language wins. Otherwise the JVM default locale's language code is used, e.g. "de".
    if (language == null) {
      language = Locale.getDefault().getLanguage();
    }
    I18NMessages.setLanguage(language);

  }

  /**
   * If an {@link Environment} is aboutToClose this
   * method saved the actual language in {@link StateManager}.
   */
  public void aboutToClose() {
    // Stores the current language so the next collectI18NMessages() restores it.
    StateManager.getDefault().add(CHAPTER, KEY, I18NMessages.language);
  }

}
