/*
 * Tells a local manager process about a license change in two ways: it writes the message to a
 * shared-memory file, then sends the same text as a UDP datagram to a loopback port.
 */
package com.bratefen.comboTCP.licenseHandling;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.commonUtils.IPv4Utils;
import com.bratefen.commonUtils.TextFileUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ManagerNotifier {
	private final static AsyncLogger log4j = AsyncLogger.getRootLogger();
	private static final String LICENSE_REACTIVATION_FILE = "/dev/shm/licenseReactivationRequest";
	private static final String LICENSE_REACTIVATION_SOCKET_HOST = "127.0.0.1";
	private static final int LICENSE_REACTIVATION_SOCKET_PORT = 54321;
	
	public static void notifyManager(String message) {
		TextFileUtils.writeToFile(LICENSE_REACTIVATION_FILE, message);
		
		// Encodes with the platform default charset.
		byte[] msgBytes = message.getBytes();
		InetAddress address = null;
		// The host is a literal IPv4 address converted to raw bytes, so no name lookup is made; if
		// the conversion still fails, the whole process exits with status 11.
		try { address = InetAddress.getByAddress(IPv4Utils.stringToRawIPAddress(LICENSE_REACTIVATION_SOCKET_HOST)); }
		catch (UnknownHostException e) {
			log4j.error("Failed to resolve LICENSE_REACTIVATION_SOCKET_HOST:"+LICENSE_REACTIVATION_SOCKET_HOST+". Something is seriously wrong:", e);
			log4j.info("Exiting application...");
			System.exit(11);
		}
		
		DatagramPacket packet = new DatagramPacket(msgBytes, msgBytes.length, address, LICENSE_REACTIVATION_SOCKET_PORT);
		DatagramSocket dsocket;
		// If no socket can be opened, the message exists only in the file; send errors are
		// likewise logged and not retried.
		try { dsocket = new DatagramSocket(); }
		catch (SocketException e) {
			log4j.error("Failed to open udp socket to send magic packet to manager:", e);
			return;
		}
		
		try { dsocket.send(packet); }
		catch (IOException e) { log4j.error("Error while sending magic packet to manager:", e); }
		dsocket.close();
	}
}
