/*
 * Checks that LanguageHandler gathers message texts from the bundle and from the instance area
 * under evbenia.home, in the language stored in the state file, and that closing writes the
 * current language back into that state.
 */
package de.evbenia.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.persistence.state.StateManager;
import de.evbenia.runtime.bundle.Bundle;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.contributions.ContributionManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageHandlerTest {

	@TempDir
	Path dir;

	/** Texts come from the bundles and the instance area, in the stored language, falling back to English. */
	@Test
	void collectsTheMessages() throws Exception {
		System.setProperty("evbenia.home", dir.toString());
		Path instance = Files.createDirectories(dir.resolve("instance"));
		// The I18N chapter's language attribute is what selects the German file below.
		Files.writeString(instance.resolve("state.xml"), "<state><chapter name='I18N' language='de'/></state>");
		Files.writeString(instance.resolve("messages.properties"), "RepositoryPersistor.saveProblem.Msg=Not saved.\n");
		Files.writeString(instance.resolve("messages_de.properties"), "StartUpManager.loadProblem.Msg=Kann {0} nicht laden.\n");
		for (Bundle bundle : Bundle.getBundles()) {
			if (bundle.getSymbolicName().equals("de.evbenia")) {
				// Without the de.evbenia bundle on the class path the context stays unset.
				ContributionManager.bundleContext = bundle;
			}
		}
		LanguageHandler.getDefault().collectI18NMessages();

		// The German text from the instance area, with the parameter put in for {0}.
		assertEquals("Kann r.jcmr nicht laden.", I18NMessages.getText(new I18NMessage(I18NKeys.startupLoadProblem, "r.jcmr")));
		assertEquals("Not saved.", I18NMessages.getText(I18NKeys.saveProblem));
		// No instance file defines this key, so the text comes from the bundle.
		assertEquals("Saving changes", I18NMessages.getText(I18NKeys.saveChanges));
		// An unknown key is returned as its own text.
		assertEquals("no.such.Key", I18NMessages.getText(() -> "no.such.Key"));

		I18NMessages.setLanguage("fr");
		LanguageHandler.getDefault().aboutToClose();
		assertEquals("fr", StateManager.getDefault().get("I18N", "language"));
	}
}
