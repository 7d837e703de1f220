/*
 * Opens a loopback server channel with two client connections, one through a SocketChannel and one
 * through a plain Socket, and checks the native helpers on their descriptors. It covers setting
 * the congestion-control algorithm, reading the send-queue byte count and the comma-separated
 * socket statistics string. The client is filled in non-blocking mode so that its queue holds
 * data. Descriptor -1 gives a stats string with fewer than two fields, and -1 from the queue
 * helper.
 */
package com.bratefen.comboTCP.socketUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

public class NativeSocketOptsTest {

	@Test
	public void statsQueueAndCongestionOfALoopbackConnection() throws Exception {
		// Port 0 lets the system pick a free port. The resources open in declaration order, so
		// each accept pairs with the connect made just before it: peer is the client's far end and
		// plainPeer is the plain socket's.
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
				SocketChannel client = SocketChannel.open(server.getLocalAddress());
				SocketChannel peer = server.accept();
				Socket plain = new Socket("127.0.0.1", server.socket().getLocalPort());
				SocketChannel plainPeer = server.accept()) {
			int fd = NativeSocketOpts.getSocketFD(client.socket());
			int serverFd = NativeSocketOpts.getServerSocketFD(server.socket());
			int plainFd = NativeSocketOpts.getSocketFD(plain);
			// Descriptors 0 to 2 are the standard streams, so a socket descriptor must be above
			// them.
			assertTrue(fd > 2 && serverFd > 2 && plainFd > 2 && fd != serverFd && fd != plainFd);

			assertEquals("TCP_CONGESTION set to reno", NativeSocketOpts.setSocketCongestionControl(fd, "reno"));
			assertEquals("TCP_CONGESTION set to reno", NativeSocketOpts.setServerSocketCongestionControl(serverFd, "reno"));
			// An unknown algorithm name gives a message containing "failed" rather than an
			// exception.
			assertTrue(NativeSocketOpts.setSocketCongestionControl(fd, "nosuchcc").contains("failed"));

			// fill the peer's window: what stays unsent or unacked is in the client's queue only
			client.configureBlocking(false);
			// Writing stops once write returns 0, which happens when the peer's window and the
			// client's send buffer are full.
			while (client.write(ByteBuffer.allocate(65536)) > 0) { }
			assertTrue(NativeSocketOpts.getWriteQueueBytesIntFromIoctl(fd) > 0);
			// The peer has written nothing, so its queue reads 0.
			assertEquals(0, NativeSocketOpts.getWriteQueueBytesIntFromIoctl(NativeSocketOpts.getSocketFD(peer.socket())));

			// parsed as SelectingWorker and KernelPerformanceMetricsSource parse them
			for (int sock : new int[] {fd, plainFd}) {
				String[] sockInfoParts = NativeSocketOpts.getSocketStats(sock).split(",");
				assertTrue(sockInfoParts.length >= 8);
				assertTrue(Integer.parseInt(sockInfoParts[6]) > 0);
				assertTrue(Long.parseLong(sockInfoParts[0]) >= 0 && Integer.parseInt(sockInfoParts[2]) > 0);
			}
			assertTrue(NativeSocketOpts.getOutSegments(fd) > 0 && NativeSocketOpts.getBytesAcked(fd) > 0);
			// The client runs reno, set above, not BBR, so its BBR bandwidth estimate reads 0.
			assertEquals(0, NativeSocketOpts.getBBRBandwidthEstimation(fd));
			assertTrue(NativeSocketOpts.getSocketStats(-1).split(",").length < 2);
			assertEquals(-1, NativeSocketOpts.getWriteQueueBytesIntFromIoctl(-1));
		}
	}
}
