/*
 * Checks the JVM's configured name resolution in both directions. Names and addresses put into
 * NameStore resolve both ways, names it lacks fall through to the system resolver, and unknown
 * names raise UnknownHostException. The second test calls the static DNS check directly.
 */
package com.bratefen.comboTCP.dns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

import com.bratefen.comboCPrmiService.LoginImpl;

/** InetAddress through the provider chain the program sets: dns,LocalManagedDns then default (see pom). */
public class LocalManagedDnsTest {

	@Test
	public void nameStoreAnswersFirstAndOtherNamesFallThrough() throws Exception {
		// Both entries are needed: put serves getByName, and putReverse serves getHostName on an
		// address.
		NameStore.getInstance().put("devbox-laptop", "10.9.8.7");
		NameStore.getInstance().putReverse("10.9.8.7", "devbox-laptop");
		assertEquals("10.9.8.7", InetAddress.getByName("devbox-laptop").getHostAddress());
		assertEquals("devbox-laptop", InetAddress.getByAddress(new byte[] { 10, 9, 8, 7 }).getHostName());
		// NameStore lacks 127.0.0.1: the built-in resolver names it from /etc/hosts
		assertEquals("localhost", InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }).getHostName());
		assertEquals("127.0.0.1", InetAddress.getByName("localhost").getHostAddress());
		// The .invalid top-level domain is reserved never to resolve, so this result does not
		// depend on the network.
		assertThrows(UnknownHostException.class, () -> InetAddress.getByName("nobody-knows.invalid"));
	}

	@Test
	public void checkLocalManagedDnsPasses() {
		assertTrue(LoginImpl.checkLocalManagedDnsStatic(false));
	}
}
