package de.evbenia.runtime.bundle;

/**
 * Started with the bundle of the application core and stopped when the application closes.
 */
public interface BundleActivator {

	public void start(Bundle context);

	public void stop();
}
