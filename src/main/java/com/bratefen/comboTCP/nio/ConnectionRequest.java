/*
 * Records one pending connection request: source, destination, port, and a millisecond stamp from
 * System.nanoTime().
 */
package com.bratefen.comboTCP.nio;

public class ConnectionRequest {
	String destIp;
	String srcIp;
	int port;
	long requestTimestamp;
	
	public ConnectionRequest(String srcIp, String destIp, int port)
	{
		this.destIp = destIp;
		this.srcIp = srcIp;
		this.port = port;
		this.requestTimestamp = System.nanoTime()/1000000;
	}
}
