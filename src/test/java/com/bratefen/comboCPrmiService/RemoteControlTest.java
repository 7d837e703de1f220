package com.bratefen.comboCPrmiService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.bratefen.comboCPrmiService.Exceptions.SessionExpiredException;

/** Login and Session over real RMI against a started server; restarts by RMI and by datagram. */
public class RemoteControlTest {

	private static int starts(RunningServer server) throws Exception {
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
		// of occurrences even when the log ends with the marker: two startups give three pieces
		// and a count of 2.
		return server.log().split("Starting up TreloProxy", -1).length - 1;
	}

	private static void awaitStarts(RunningServer server, int count) throws Exception {
		// Polls for about 30 s (300 × 100 ms). The assertion then needs exactly count, so an extra
		// restart also fails.
		for (int i = 0; i < 300 && starts(server) < count; i++)
			Thread.sleep(100);
		assertEquals(count, starts(server));
		// A restart counts as complete only once both lines listen again.
		RunningServer.awaitListening(44001);
		RunningServer.awaitListening(44002);
	}

	@Test
	public void singleSessionControlsTheServiceAndRestartsKeepLinesAndLogging() throws Exception {
		try (RunningServer server = new RunningServer("rmi", "")) {
			Login login = (Login) LocateRegistry.getRegistry("127.0.0.1", 1099).lookup("Login");
			// the server's own start holds the session until it is taken over
			assertNull(login.getObjectRef());
			// Releasing the held session lets the next call return a Session, and the null after
			// it shows that only one session is handed out at a time.
			login.killCurrentUser();
			Session session = login.getObjectRef();
			assertNotNull(session);
			assertNull(login.getObjectRef());

			assertTrue(session.getServiceStatus());
			Properties properties = session.getStartupProperties();
			assertEquals("lineA", properties.getProperty("line1.name"));
			properties.setProperty("line2.latency", "55");
			assertTrue(session.setStartupProperties(properties));
			Properties saved = new Properties();
			// Reading the file in the server's own folder shows the properties were written to
			// disk, not just accepted.
			saved.load(Files.newInputStream(server.dir.resolve("config/last_startup.properties")));
			assertEquals("55", saved.getProperty("line2.latency"));

			session.getMonitoredVariablesValues(); // starts the sampling period
			Thread.sleep(300);
			Hashtable<?, ?>[] values = session.getMonitoredVariablesValues();
			assertTrue(values[0].containsKey("lineARelFullness"), values[0].toString());
			assertEquals(0.0, values[1].get("lineBUp"));

			session.stopServer();
			// A stopped service answers with false or null rather than throwing.
			assertFalse(session.getServiceStatus());
			assertNull(session.getMonitoredVariablesValues());
			assertNull(session.getStartupProperties());
			assertFalse(session.setStartupProperties(properties));
			session.startServer();
			assertTrue(session.getServiceStatus());
			// Starting again is the second startup in the log, and the latency saved earlier
			// survives it.
			awaitStarts(server, 2);
			assertEquals("55", session.getStartupProperties().getProperty("line2.latency"));

			byte[] reload = "reload".getBytes();
			try (DatagramSocket socket = new DatagramSocket()) {
				// A "reload" datagram to UDP port 1099 causes the third startup.
				socket.send(new DatagramPacket(reload, reload.length, InetAddress.getByName("127.0.0.1"), 1099));
			}
			awaitStarts(server, 3);
			// the reload took the session over
			assertThrows(SessionExpiredException.class, session::getServiceStatus);
			session.disconnect();
			// Once disconnected, the remote object no longer answers, so the call fails at the RMI
			// layer while the process stays up.
			assertThrows(NoSuchObjectException.class, session::getServiceStatus);
			assertTrue(server.process.isAlive());
		}
	}

	@Test
	public void rmiClientConnectsAndRestartsTheService() throws Exception {
		// with the datagram port taken by another program, the restart still stops the service
		try (DatagramSocket taken = new DatagramSocket(1099, InetAddress.getByName("127.0.0.1"));
				RunningServer server = new RunningServer("rmiclient", "")) {
			// stderr is merged into stdout so that one stream carries all client output.
			Process client = new ProcessBuilder(RunningServer.BASEDIR + "/run.sh", RMIClient.class.getName(), "127.0.0.1", "1099")
					.redirectErrorStream(true).start();
			// readAllBytes returns only when the client closes its output, which happens before
			// waitFor collects the exit code.
			String out = new String(client.getInputStream().readAllBytes());
			assertEquals(0, client.waitFor());
			assertTrue(out.contains("Connected successfully!"), out);
			// The restart still shows up as a second startup while UDP port 1099 is held by the
			// test.
			awaitStarts(server, 2);
		}
	}
}
