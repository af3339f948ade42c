/*
 * Keeps application UI state as named chapters of string key/value pairs, loaded once from the
 * install directory's state file when the lazily created singleton is first requested and written
 * back only when saveState is called. Both directions go through StateMemento, which is handed
 * this manager so that reading fills the existing instance instead of creating another. Typed
 * getters parse the stored strings and fall back to a default when a value is missing or not
 * numeric. The window bounds and the explorer width are stored in the "mainWindow" chapter.
 */
package de.evbenia.persistence.state;

import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.ListSortedMap;
import de.evbenia.persistence.policies.InstallDirStructurePolicy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

public class StateManager {

  private static final String MAIN_WINDOW = "mainWindow";

  /**
   * Assigned only after the constructor returns, so restoreState runs before any caller can see
   * the instance.
   */
  private static StateManager singleton;

  private final ListSortedMap<String,ListSortedMap<String,String>> chapters = new ListSortedMap<String,ListSortedMap<String,String>>();

  /**
   * A missing state file is ignored, which leaves all chapters empty on a first run.
   */
  private StateManager() {
    restoreState();
  }

  public static synchronized StateManager getDefault() {
    if (singleton == null) {
      singleton = new StateManager();
    }
    return singleton;
  }


  /**
   * The get(chapter) call creates an empty chapter if needed; a missing key makes parseInt fail on
   * null, so the result becomes an empty Rectangle instead of an exception.
   */
  public Rectangle getMainWindowSize() {
    ListSortedMap<String, String> map = get(MAIN_WINDOW);
    try {
      int x = Integer.parseInt(map.get("x"));
      int y = Integer.parseInt(map.get("y"));
      int w = Integer.parseInt(map.get("w"));
      int h = Integer.parseInt(map.get("h"));
      return new Rectangle(x, y, w, h);
    } catch (Exception e) {
      return new Rectangle();
    }
  }

  public void setMainWindowSize(Rectangle bounds) {
    ListSortedMap<String, String> map = get(MAIN_WINDOW);
    map.put("x", ""+bounds.x);
    map.put("y", ""+bounds.y);
    map.put("w", ""+bounds.width);
    map.put("h", ""+bounds.height);
  }

  public int getExplorerWidth() {
    ListSortedMap<String, String> map = get(MAIN_WINDOW);
    try {
      return Integer.parseInt(map.get("explorerWidth"));
    } catch (Exception e) {
      return -1;
    }
  }

  public void setExplorerWidth(int width) {
    ListSortedMap<String, String> map = get(MAIN_WINDOW);
    map.put("explorerWidth", ""+width);
  }

  public String get(String chapter, String key) {
    return get(chapter).get(key);

  }

  /**
   * Returns -1 for a missing or non-numeric value, so a stored "-1" cannot be told apart from an
   * absent one.
   */
  public int getInt(String chapter, String key) {
    try {
      return Integer.parseInt(get(chapter).get(key));
    } catch (Exception e) {
      return -1;
    }
  }

  public boolean hasChapter(String chapter) {
    return chapters.containsKey(chapter);
  }

  /**
   * Never returns null: an unknown chapter is created and stored, which is also why the single-key
   * getters cannot fail on a missing chapter.
   */
  public ListSortedMap<String, String> get(String chapter) {
    ListSortedMap<String, String> keyMap = chapters.get(chapter);
    if (keyMap == null) {
      chapters.put(chapter, keyMap = new ListSortedMap<String, String>());
    }
    return keyMap;
  }

  public void add(String chapter, String key, String value) {
    ListSortedMap<String, String> keyMap = chapters.get(chapter);
    if (keyMap == null) {
      chapters.put(chapter, keyMap = new ListSortedMap<String, String>());
    }
    keyMap.put(key, value);
  }

  /**
   * Unlike get and add, this does not create a chapter that is missing.
   */
  public void clear(String chapter, String key) {
    ListSortedMap<String, String> keyMap = chapters.get(chapter);
    if (keyMap != null) {
      keyMap.remove(key);
    }
  }

  /**
   * Any failure, including opening the output stream, is logged and swallowed, so the caller
   * learns nothing about it.
   */
  public void saveState() {
    try {
      (new StateMemento(this)).saveState(this, InstallDirStructurePolicy.getDefault().getStateFile().getOutputStream());
    } catch (Exception e) {
      Logger.logInternalError(this, "Cannot save application state.", e);
    }
  }

  String marshal() {
    return (new StateMemento(this)).marshal(this);
  }

  /**
   * Only FileNotFoundException is silent; every other read or parse error is logged, and whatever
   * was loaded before it stays in place.
   */
  private void restoreState() {
    try {
      (new StateMemento(this)).loadAndInstantiate(InstallDirStructurePolicy.getDefault().getStateFile().getInputStream());
    } catch (FileNotFoundException e) {
      // do nothing
    } catch (Exception e) {
      Logger.logInternalError(this, "Cannot load application state.", e);
    }
  }

  void loadAndInstantiate(Reader reader) throws IOException {
    (new StateMemento(this)).loadAndInstantiate(reader);
  }
}
