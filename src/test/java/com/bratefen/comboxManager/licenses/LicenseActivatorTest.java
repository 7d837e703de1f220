package com.bratefen.comboxManager.licenses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LicenseActivatorTest {

	@Test
	public void aKeyLicense4jRejectsWritesNothing(@TempDir Path dir) throws Exception {
		Path key = dir.resolve("license.key");
		Path text = dir.resolve("license.text");
		Files.write(key, "NOT-A-LICENSE-KEY".getBytes());
		// The code's own local-clock flag (true) keeps the run off the time sources; the key is refused before any date matters.
		assertFalse(LicenseActivator.reActivateExistingLicenseKey(key.toString(), text.toString(), true));
		assertFalse(Files.exists(text));
		assertEquals(0, LicenseActivator.getActivatedLegs());
	}
}
