package de.evbenia.license.service;

import de.evbenia.core.notification.EventType;

/**
 * Event types of the licence module.
 */
public interface ILicenseConstants {

	/**
	 * Issued when a licence is needed; a listener answers with <code>event.data</code> (an exception
	 * on cancellation), the data stays the licence manager when nobody listens.
	 */
	EventType REQUIRE_LICENSE = new EventType();
}
