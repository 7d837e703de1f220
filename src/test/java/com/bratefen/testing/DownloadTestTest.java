/*
 * Starts DownloadTestServer through the project's run.sh with argument 8 and waits for its READY
 * line. It then runs DownloadTestClient against loopback with 8 and checks that each side reports
 * moving 8388608 bytes (8 MiB). The server process is destroyed in finally, even when an assertion
 * fails.
 */
package com.bratefen.testing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class DownloadTestTest {

	@Test
	public void clientDownloadsTheAskedSizeFromServerOverLoopback() throws Exception {
		Process server = new ProcessBuilder(System.getProperty("basedir") + "/run.sh", DownloadTestServer.class.getName(), "8").redirectErrorStream(true).start();
		try {
			BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// readLine blocks until the server prints, so the client starts only once the server
			// is listening.
			String ready = serverOut.readLine();
			assertTrue(ready.startsWith("READY"), ready);
			Process client = new ProcessBuilder(System.getProperty("basedir") + "/run.sh", DownloadTestClient.class.getName(), "127.0.0.1", "8").redirectErrorStream(true).start();
			String clientLine = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
			// The client's first line is read before this wait, so a client that prints nothing
			// leaves clientLine null.
			assertTrue(client.waitFor(60, TimeUnit.SECONDS));
			assertTrue(clientLine.startsWith("Reading 8388608bytes lasted for "), clientLine);
			String serverLine = serverOut.readLine();
			assertTrue(serverLine.startsWith("Writing 8388608bytes lasted for "), serverLine);
		} finally {
			server.destroy();
		}
	}
}
