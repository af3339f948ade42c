package de.evbenia.persistence.changeRecords;

/**
 * One change of a data component, an entry of a {@link ChangeRecord}. The data savers write it and the data
 * loaders read it back, keyed by its type.
 */
public interface IChangeItem {

	/**
	 * @return the type written before the item, by which a loader recognizes it
	 */
	public byte getType();

	/**
	 * @return the checksum of the item's data, summed up into the record's checksum
	 */
	public int getCheckSum();
}
