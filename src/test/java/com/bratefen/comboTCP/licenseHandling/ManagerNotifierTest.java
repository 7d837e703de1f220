package com.bratefen.comboTCP.licenseHandling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

public class ManagerNotifierTest {

	@Test
	public void theManagerGetsADatagramAndAFile() throws Exception {
		String msg = "TreloProxy notifying after having detected change in maxLegs value. Old value:4, New value:2.";
		try (DatagramSocket manager = new DatagramSocket(54321, InetAddress.getByName("127.0.0.1"))) {
			// A datagram that never arrives makes receive throw SocketTimeoutException after 5 s.
			manager.setSoTimeout(5000);
			ManagerNotifier.notifyManager(msg);
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			manager.receive(p);
			// getLength limits the text to the datagram's bytes, not the 1024-byte buffer.
			assertEquals(msg, new String(p.getData(), 0, p.getLength()));
		}
		// trim lets the file end with a newline.
		assertEquals(msg, new String(Files.readAllBytes(Paths.get("/dev/shm/licenseReactivationRequest"))).trim());
	}
}
