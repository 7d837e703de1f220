/*
 * Immutable-in-practice pair of a line and a flag saying whether its connection should be
 * attempted without waiting for the backoff interval.
 */
package com.bratefen.comboTCP.nio.connRequesting;

import com.bratefen.comboTCP.nio.linespecs.LineSpecs;

public class ConnectionRequest {

	private LineSpecs lineSpecs;
	private boolean connectImmediately;
	
	public ConnectionRequest(LineSpecs lineSpecs, boolean connectImmediately) {
		this.lineSpecs = lineSpecs;
		this.connectImmediately = connectImmediately;
	}

	public LineSpecs getLineSpecs() {
		return lineSpecs;
	}

	public boolean isConnectImmediately() {
		return connectImmediately;
	}

	
}
