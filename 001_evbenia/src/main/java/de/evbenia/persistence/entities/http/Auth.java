package de.evbenia.persistence.entities.http;

/**
 * HTTP Basic credentials of a host or proxy. The XML mementos map attributes to the field names.
 */
public class Auth {

	/** host[:port] the credentials belong to */
	private String authority;
	private String realm;
	/** Base64 of "user:password" as sent in the Basic authorization header */
	private String encrypted;
	/** whether the last response for these credentials was not 401 */
	private boolean tested;

	/** true when the host is reached through the stored proxy */
	public boolean hasProxy;

	public Auth() {
	}

	public Auth(String authority) {
		this.authority = authority;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public String getEncrypted() {
		return encrypted;
	}

	public void setEncrypted(String encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isTested() {
		return tested;
	}

	public void setTested(boolean tested) {
		this.tested = tested;
	}
}
