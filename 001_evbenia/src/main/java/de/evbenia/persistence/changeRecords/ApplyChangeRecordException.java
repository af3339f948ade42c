/*
 * Checked exception for a change item that cannot be read or applied; getMessage prefixes the
 * stored text, and toString combines the simple class name with that message.
 */
package de.evbenia.persistence.changeRecords;

public class ApplyChangeRecordException extends Exception {

  private String text;

  public ApplyChangeRecordException(String text) {
    this.text = text;
  }

  public ApplyChangeRecordException(Exception e) {
    super(e);
  }

  @Override
  public String getMessage() {
    // The cause constructor leaves text null, so such an exception reports "Cannot read change
    // item: null".
    return "Cannot read change item: " + text;
  }

  @Override
  public String toString() {
    String s = getClass().getSimpleName();
    String message = getLocalizedMessage();
    return (message != null) ? s + ": " + message : s;
  }

}
