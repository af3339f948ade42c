/*
 * An IOException subtype, built from a message alone or from a message plus a causing exception.
 */
package de.evbenia.persistence.repository;

import java.io.IOException;

public class InconsistentDataStructureException extends IOException {

    public InconsistentDataStructureException(String msg) {
        super(msg);
    }

    public InconsistentDataStructureException(String msg, Exception cause) {
        super(msg, cause);
    }
}
