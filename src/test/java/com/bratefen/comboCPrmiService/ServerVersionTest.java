/*
 * Runs the server main class with --version and checks that it prints a version banner and exits
 * with status 0 within 60 seconds.
 */
package com.bratefen.comboCPrmiService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class ServerVersionTest {

	@Test
	public void versionIsPrintedAndExitsZero() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("basedir") + "/run.sh", Server.class.getName(), "--version").redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			// Output is drained until the process closes it, before waitFor, so a full pipe buffer
			// cannot stall the child.
			in.transferTo(out);
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(out.toString().contains("TreloProxy Server Version"), out.toString());
	}
}
