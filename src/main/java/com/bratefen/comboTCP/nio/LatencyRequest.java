/*
 * Pairs a socket channel with a latency in milliseconds to set for it; both values are fixed at
 * construction.
 */
package com.bratefen.comboTCP.nio;

import java.nio.channels.SocketChannel;

public class LatencyRequest {
	private int setLatencyMs;
	private SocketChannel sc;
	
	public LatencyRequest(SocketChannel sc, int setLatencyMs) {
		this.sc = sc;
		this.setLatencyMs = setLatencyMs;
	}
	
	SocketChannel getSocketChannel() {
		return sc;
	}
	
	int getSetLatencyMs() {
		return setLatencyMs;
	}

}
