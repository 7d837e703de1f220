/*
 * Server-side variant: every queued request simply makes the worker resume listening for that
 * line, with no delay or backoff.
 */
package com.bratefen.comboTCP.nio.connRequesting;

import com.bratefen.comboTCP.nio.SelectingWorker;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;

import java.util.ArrayDeque;

public class ServerConnectionRequestManager extends ConnectionRequestManager {

	private final ArrayDeque<ConnectionRequest> requestsInternalTempQueue = new ArrayDeque<ConnectionRequest>();
	
	public ServerConnectionRequestManager(SelectingWorker myServer) {
		super(myServer);
	}

	@Override
	public void serviceConnectionRequests(long nowms) {
		if(connectionRequestsQueue.isEmpty()){
			return;
		}
		// This takes a snapshot of the concurrent queue, so requests that arrive while
		// resumeListening runs wait for the next call.
		while(!connectionRequestsQueue.isEmpty()){
			requestsInternalTempQueue.add(connectionRequestsQueue.poll());
		}
		while(!requestsInternalTempQueue.isEmpty()){
			final ConnectionRequest connReq = requestsInternalTempQueue.poll();
			myServer.resumeListening(connReq.getLineSpecs());
		}
	}

	@Override
	public void markReconnectSucceded(LineSpecs ls) {
		//nothing to do here...
	}

}
