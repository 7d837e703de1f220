/*
 * RMI server socket factory whose sockets bind only to the address InetAddress.getLocalHost()
 * returns; a backlog of 0 selects the platform default.
 */
package com.bratefen.comboCPrmiService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

public class LocalhostServerSocketFactory implements RMIServerSocketFactory {
	
@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		 return new ServerSocket(port, 0, InetAddress.getLocalHost());
	}

}
