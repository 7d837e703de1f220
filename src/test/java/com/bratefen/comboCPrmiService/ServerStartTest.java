/*
 * Starts the server in its own folder and checks four things: Login is bound in the registry, a
 * client that does not speak TLS on line port 44001 is dropped, the port listens again, and the
 * log shows the tun device opening, the broken channel on lineA, the licence retry scheduling and
 * no DNS failure.
 */
package com.bratefen.comboCPrmiService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.rmi.registry.LocateRegistry;

import org.junit.jupiter.api.Test;

public class ServerStartTest {

	@Test
	public void startsWithLoginBoundLinesListeningAndLicenceRefused() throws Exception {
		try (RunningServer server = new RunningServer("start", "")) {
			assertTrue(LocateRegistry.getRegistry("127.0.0.1", 1099).lookup("Login") instanceof Login);
			assertTrue(server.process.isAlive());

			// a line client that speaks no TLS is dropped, and the line listens again
			try (Socket garbage = new Socket("127.0.0.1", 44001)) {
				garbage.getOutputStream().write("this is no TLS handshake".getBytes());
				garbage.setSoTimeout(10000);
				// A read of -1 means the server closed the connection. The 10 s timeout turns a
				// hang into a failure.
				assertEquals(-1, garbage.getInputStream().read());
			}
			RunningServer.awaitListening(44001);

			// The log is read only after the line listens again.
			String log = server.log();
			assertTrue(log.contains("Opening tun0"), log);
			assertTrue(log.contains("Shutting down BROKEN SSL Channel:lineA"), log);
			assertTrue(log.contains("[LICENSE] Now scheduling a new initial license check attempt"), log);
			assertTrue(!log.contains("LocalManagedDns service is not working"), log);
		}
	}
}
