/*
 * Base for the client and server schedulers: any thread can post requests to a lock-free
 * concurrent queue, and the subclass drains that queue in serviceConnectionRequests.
 */
package com.bratefen.comboTCP.nio.connRequesting;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.SelectingWorker;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ConnectionRequestManager {

	/**
	 * The intervals are in milliseconds, since subclasses add them to nowms.
	 */
	protected static final int INITIAL_RECONNECT_INTERVAL = 600;
	protected static final int MAXIMUM_RECONNECT_INTERVAL = 10000;
	protected final ConcurrentLinkedQueue<ConnectionRequest> connectionRequestsQueue = new ConcurrentLinkedQueue<ConnectionRequest>();
	protected final SelectingWorker myServer;
	protected static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	public ConnectionRequestManager(SelectingWorker myServer) {
		this.myServer = myServer;
	}

	public void submitConnectionRequest(LineSpecs ls, boolean connectImmediately){
		// This is non-blocking and safe to call from any thread; the request waits until the next
		// serviceConnectionRequests call.
		connectionRequestsQueue.add(new ConnectionRequest(ls, connectImmediately));
	 }
	
	public abstract void serviceConnectionRequests(final long nowms);
	
	public abstract void markReconnectSucceded(LineSpecs ls);
	
}
