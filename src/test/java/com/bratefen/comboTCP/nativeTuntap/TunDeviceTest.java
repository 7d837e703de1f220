/*
 * Tests the native tun bindings with real kernel traffic. TunTester on tun999 must echo a UDP
 * packet back, and closing it must remove the device. TunDevice is opened directly and checked for
 * an empty non-blocking read, a kernel-routed UDP packet, and a written reply that the kernel
 * delivers to the sender. Closing it must then reject the old file descriptor. The helper up waits
 * for a device, then addresses it and brings it up.
 */
package com.bratefen.comboTCP.nativeTuntap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.bratefen.comboTCP.nativeTuntap.exceptions.ErrnoException;

/** Runs in the test JVM's own network namespace (src/test/netns), so the tun devices live only there. */
public class TunDeviceTest {

	/** gives dev the address 10.N.0.1/24 (IPv6 off, so only our packets pass) and brings it up */
	private static void up(String dev, String address) throws Exception {
		// The device appears asynchronously, so this waits up to 5 s (100 × 50 ms) for its /proc
		// entry.
		for (int i = 0; i < 100 && !exists(dev); i++) Thread.sleep(50);
		Files.write(Paths.get("/proc/sys/net/ipv6/conf", dev, "disable_ipv6"), "1".getBytes());
		assertEquals(0, new ProcessBuilder("ip", "addr", "add", address, "dev", dev).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder("ip", "link", "set", dev, "up").inheritIO().start().waitFor());
	}

	private static boolean exists(String dev) {
		// The kernel keeps this /proc/sys directory only while the interface exists.
		return Files.exists(Paths.get("/proc/sys/net/ipv6/conf", dev));
	}

	private static DatagramSocket udp(String ip, int port) throws Exception {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(ip, port));
		// The 3 s timeout makes a lost packet fail instead of blocking.
		s.setSoTimeout(3000);
		return s;
	}

	@Test
	public void tunTesterReflectsPackets() throws Exception {
		TunTester tester = new TunTester("tun999", 16436, true, false);
		tester.start();
		up("tun999", "10.98.0.1/24");
		try (DatagramSocket tx = udp("10.98.0.1", 40000); DatagramSocket rx = udp("10.98.0.1", 40001)) {
			tx.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getByName("10.98.0.2"), 40001));
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			rx.receive(p);
			assertEquals("ping", new String(p.getData(), 0, p.getLength()));
			assertEquals("/10.98.0.2:40000", p.getSocketAddress().toString());
		} finally {
			// Setting closeRequested ends the tester; after a join of up to 5 s, both the thread
			// and the device must be gone.
			tester.closeRequested = true;
			tester.join(5000);
		}
		assertFalse(tester.isAlive());
		assertFalse(exists("tun999"));
	}

	@Test
	public void tunDeviceReadsWritesAndCloses() throws Exception {
		TunDevice dev = new TunDevice("tuntest0");
		dev.open();
		int fd = dev.getFd();
		assertTrue(fd >= 0);
		assertEquals("tuntest0", dev.getDevice());
		dev.setNonBlocking(true);
		byte[] buf = new byte[2000];
		// With nothing queued, a non-blocking read returns -11 (EAGAIN on Linux) instead of
		// throwing.
		assertEquals(-11, dev.readByteArrayCriticalNonBlocking(buf, buf.length));
		assertFalse(dev.isDataReady(50));

		up("tuntest0", "10.97.0.1/24");
		try (DatagramSocket s = udp("10.97.0.1", 40002)) {
			s.send(new DatagramPacket("abc".getBytes(), 3, InetAddress.getByName("10.97.0.2"), 40003));
			assertTrue(dev.isDataReady(2000));
			int n = dev.readByteArrayCriticalNonBlocking(buf, buf.length);
			// 31 bytes is a 20-byte IPv4 header, an 8-byte UDP header and 3 payload bytes. The
			// packet starts at offset 0, so bytes 16-19 hold the destination address.
			assertEquals(31, n);
			assertArrayEquals(new byte[] {10, 97, 0, 2}, Arrays.copyOfRange(buf, 16, 20));
			// back to the sender: addresses and ports swapped (the checksums stay valid)
			byte[] back = buf.clone();
			// Addresses sit at 12 and 16 and ports at 20 and 22. Swapping them leaves the
			// ones'-complement sums, and so the checksums, unchanged.
			System.arraycopy(buf, 12, back, 16, 4);
			System.arraycopy(buf, 16, back, 12, 4);
			System.arraycopy(buf, 20, back, 22, 2);
			System.arraycopy(buf, 22, back, 20, 2);
			// The write must report all n bytes taken.
			assertEquals(n, dev.writeByteArrayCritical(back, n));
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			s.receive(p);
			assertEquals("/10.97.0.2:40003 abc", p.getSocketAddress() + " " + new String(p.getData(), 0, p.getLength()));
		}

		dev.close();
		// close sets the descriptor to -1 and removes the device.
		assertEquals(-1, dev.getFd());
		assertFalse(exists("tuntest0"));
		// The saved descriptor number no longer refers to the device, so a read through it throws.
		assertThrows(ErrnoException.class, () -> dev.readByteArrayCriticalNonBlocking(fd, buf, buf.length));
	}
}
