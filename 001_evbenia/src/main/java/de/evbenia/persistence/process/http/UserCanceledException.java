package de.evbenia.persistence.process.http;

import java.io.IOException;

/**
 * The user canceled an access, e.g. by not entering credentials.
 */
public class UserCanceledException extends IOException {
}
