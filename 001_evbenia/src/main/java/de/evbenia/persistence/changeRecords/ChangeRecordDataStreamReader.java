/*
 * Class whose only member is a private int field named version.
 */
package de.evbenia.persistence.changeRecords;

public class ChangeRecordDataStreamReader {

  private int version;

}
