/*
 * Checks how SystemConfigManager reads evbenia.ini and support.ini from the test's home:
 * support.ini values win, and a leading "@name" is replaced by that system property.
 */
package de.evbenia.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evbenia.persistence.policies.InstallDirStructurePolicy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemConfigManagerTest {

	@TempDir
	Path dir;

	/** evbenia.ini with support.ini overriding it; "@name/" is replaced by the system property. */
	@Test
	void readsTheConfigurationFiles() throws Exception {
		System.setProperty("evbenia.home", dir.toString());
		System.setProperty("test.area", dir.resolve("area").toString());
		// " TRUE " tests trimming and letter case, a blank license gives null, and an unknown
		// property in "@no.such.property" becomes empty, leaving "/colors.ini".
		Files.writeString(dir.resolve("evbenia.ini"), "evbenia.instance.area=@test.area/ws\nevbenia.multipleSessions= TRUE \n"
				+ "evbenia.license=  \nevbenia.defaultColors=@no.such.property/colors.ini\nevbenia.checkForChangesInterval=7\n");
		Files.writeString(dir.resolve("support.ini"), "evbenia.checkForChangesInterval=9\n");
		SystemConfigManager config = SystemConfigManager.getDefault();

		// The instance area ends with a slash added to "ws".
		assertEquals(dir.resolve("area") + "/ws/", config.getInstanceArea());
		assertEquals("/colors.ini", config.getDefaultColorFile());
		assertTrue(config.isMultiSession());
		assertFalse(config.checkProxy());
		assertNull(config.getServerLicenseFile());
		// 9 from support.ini wins over 7 from evbenia.ini.
		assertEquals(9, config.changesUpdateInterval());
		// The state file is state.xml inside the instance area.
		assertEquals(dir.resolve("area/ws/state.xml").toString(), InstallDirStructurePolicy.getDefault().getStateFile().getFullPath());
	}
}
