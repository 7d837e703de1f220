package com.bratefen.comboTCP.socketUtils;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class encapsules different socket utilities implemented
 * with the Native Methods Java Interface (JNI).
 */
public class NativeSocketOpts {
	static {
		// Runs once at class initialization. If the library cannot be found, an
		// UnsatisfiedLinkError is thrown, and no method of this class can be used.
		System.loadLibrary("sockopttest");
	}
	
	/**
	 * These values are passed as implKind to the native fd lookups. Channel-backed sockets use 1
	 * and plain sockets use 0, for both client and server sockets. Any change must stay consistent
	 * with what the native functions accept, since they pick where to read the descriptor from by
	 * this value.
	 */
	private static final int SOCKET_CHANNEL_IMPL 			= 1;
	private static final int SOCKET_IMPL 					= 0;
	private static final int SERVER_SOCKET_CHANNEL_IMPL 	= 1;
	private static final int SERVER_SOCKET_IMPL 			= 0;
	/**
	 * Returns the file descriptor id for a socket
	 * 
	 * @param socket				Socket object
	 * @param implKind				SocketImpl or SocketChannelImpl
	 * @return fd					The file descriptor of the socket
	 */
	private static native int getSockFD(Socket socket, int implKind);
	
	/**
	 * Returns the file descriptor id for a serverSocket
	 * 
	 * @param srvSock				ServerSocket object
	 * @param implKind				ServerSocket or ServerSocketChannel
	 * @return fd					The file descriptor of the serverSocket
	 */
	private static native int getServerSockFD(ServerSocket srvSock, int implKind);
	
	/**
	 * Returns a string containing some socket statistics
	 * 
	 * @param fd					File descriptor of the socket I want statistics
	 * @return stats				A string concatenating selected socket statistics information
	 */
	public static native String getSocketStats(int fd);
	
	/**
	 * Returns the remaining bytes in socket write queue (SO_WRITE_QUEUE_BYTES), which
	 * tells whether the application can safely write more data without filling up
	 * the socket's buffers.
	 * 
	 * @param fd					File descriptor of the socket I want write queue remaining bytes
	 * @return						The amount of remaining bytes in socket write queue
	 */
	public static native int getWriteQueueBytesInt(int fd);
	
	/**
	 * Returns the remaining bytes in socket write queue, which tells whether the
	 * application can safely write more data without filling up the socket's buffers.
	 * 
	 * This Implementation uses IOCTL.
	 * 
	 * @param fd					File descriptor of the socket I want write queue remaining bytes
	 * @return						The amount of remaining bytes in socket write queue
	 */
	public static native int getWriteQueueBytesIntFromIoctl(int fd);
	
	/**
	 * Returns the congestion window in segments minus the segments that have left the
	 * network but have yet to be acknowledged (SO_CONGESTION_AVOIDANCE_WINDOW)
	 * 
	 * @param fd					File descriptor of the socket I want congestion window
	 * @return						Congestion Window Size in Segments
	 */
	public static native int getCongestionWindowInt(int fd);
	
	/**
	 * Sets the socket congestion control algorithm (SO_CONGESTION_CONTROL)
	 * 
	 * @param fd					File descriptor of the socket
	 * @param congestionProtocol	A string with the name of the protocol
	 * @return						Result message
	 */
	public static native String setSocketCongestionControl(int fd, String congestionProtocol);
	
	/**
	 * Sets the server socket congestion control algorithm (SO_CONGESTION_CONTROL)
	 * 
	 * @param fd					File descriptor of the server socket
	 * @param congestionProtocol	A string with the name of the protocol
	 * @return						Result message
	 */
	public static native String setServerSocketCongestionControl(int fd, String congestionProtocol);
	
	/**
	 * Get the send low-water mark of the socket (SO_SNDLOWAT)
	 * 
	 * @param fd					File descriptor of the socket
	 * @return						Send low-water mark
	 */
	public static native int getSoSndLoWat(int fd);
	
	/**
	 * Set the send low-water mark of the socket (SO_SNDLOWAT)
	 * 
	 * @param fd					File descriptor of the socket
	 * @param value					Send low-water mark
	 */
	public static native int setSoSndLoWat(int fd, int value);
	
	/**
	 * Get available send window as marked by the last ACK with a WindowSize field
	 * in bytes.
	 * 
	 * @param fd					File descriptor of the socket
	 * @return						The available send window
	 */
	public static native int getTcpiSndWnd(int fd);
	
	/**
	 * Get the available send window (CWND) according to the last ACK calculations
	 * 
	 * @param fd					File descriptor of the socket
	 * @return						The available CWND window size
	 */
	public static native int getTcpiSndCwnd(int fd);
	
	/**
	 * Get out segments. This value has wrap issues.
	 * 
	 * @param fd					File descriptor of the socket
	 * @return						Outgoing segments
	 */
	public static native long getOutSegments(int fd);
	
	/**
	 * Get total bytes ACKed by remote host so far.
	 * 
	 * @param fd					File descriptor of the socket
	 * @return						Bytes ACKed
	 */
	public static native long getBytesAcked(int fd);
	
	/**
	 * Get the estimated delivery rate at which that segments were delivered by the network
	 * in bytes per second.
	 * 
	 * @param fd					File descriptor of the socket
	 * @return 						Estimated delivery rate in bytes per second
	 */
	public static native long getDeliveryRate(int fd);
	
	/**
	 * A monotonically increasing value representing the maximum bandwidth observed by BBR so far,
	 * in bytes per second.
	 * 
	 * @param fd					File descriptor of the socket
	 * @return						Bandwidth estimation of the BBR algorithm
	 */
	public static native long getBBRBandwidthEstimation(int fd);
	
	/**
	 * The most recent sampled BBR rate, in bytes per second, if the flow is not application-limited.
	 * 
	 * @param fd					File descriptor of the socket
	 * @return						Non-app limited bandwidth estimation in bytes per second
	 */
	public static native long getNonAppLimitedBBRBandwidthEstimation(int fd);
	
	/**
	 * Get the native File Descriptor of a socket grabbed by its internalSocket or its socketChannel
	 * 
	 * @param sock					Socket whose File Descriptor is grabbed
	 * @return						Native File Descriptor
	 */
	public static int getSocketFD(Socket sock) {
		// Socket.getChannel() is non-null only for sockets created through a SocketChannel. That
		// decides which implementation kind the native lookup is told to inspect.
		if(sock.getChannel() != null)
			return getSockFD(sock, SOCKET_CHANNEL_IMPL);
		// Plain java.net.Socket, not opened through a channel.
		return getSockFD(sock, SOCKET_IMPL);
	}
	
	/**
	 * Get the native File Descriptor of a server socket grabbed by its internalSocket or its socketChannel
	 * 
	 * @param srvSock				ServerSocket whose File Descriptor is grabbed
	 * @return						Native File Descriptor
	 */
	public static int getServerSocketFD(ServerSocket srvSock) {
		// ServerSocket.getChannel() is non-null only when the server socket was opened through a
		// ServerSocketChannel, so the same rule applies as for client sockets.
		if(srvSock.getChannel() != null)
			return getServerSockFD(srvSock, SERVER_SOCKET_CHANNEL_IMPL);
		// Plain java.net.ServerSocket, not opened through a channel.
		return getServerSockFD(srvSock, SERVER_SOCKET_IMPL);
	}
}
