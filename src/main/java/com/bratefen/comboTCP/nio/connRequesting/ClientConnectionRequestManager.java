/*
 * Client-side reconnection scheduler that drains queued requests into a map of due times in
 * milliseconds, then starts a client connection for every line whose time has come. Each new
 * request sets the line's next interval: it doubles, up to MAXIMUM_RECONNECT_INTERVAL, or resets
 * to INITIAL_RECONNECT_INTERVAL after an immediate or zero-interval attempt.
 */
package com.bratefen.comboTCP.nio.connRequesting;

import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.SelectingWorker;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class ClientConnectionRequestManager extends ConnectionRequestManager {

	/**
	 * Holds at most one pending entry per line; the value is the absolute time in ms at which to
	 * connect.
	 */
	private final HashMap<LineSpecs, Long> connectionRequestsInService = new HashMap<LineSpecs, Long>();
	
	public ClientConnectionRequestManager(SelectingWorker myServer) {
		super(myServer);
	}

	@Override
	public void serviceConnectionRequests(final long nowms) {
		while (!connectionRequestsQueue.isEmpty()) {
			final ConnectionRequest connReq = connectionRequestsQueue.poll();
			final LineSpecs ls = connReq.getLineSpecs();
			final Long existingExpirationMs = connectionRequestsInService.get(ls);
			if(existingExpirationMs == null){
				//check if should connect immediately:
				long reconnectionInterval;
				// For example, an interval of 600 gives a due time of nowms+600 and a next
				// interval of 1200, while 6400 would double to 12800 and is capped at 10000.
				if (connReq.isConnectImmediately()) {
					reconnectionInterval = 0;
				} else {
					reconnectionInterval = ls.getReconnectionInterval();
				}
				connectionRequestsInService.put(ls, nowms + reconnectionInterval);
				if (reconnectionInterval == 0) {
					ls.setReconnectionInterval(INITIAL_RECONNECT_INTERVAL);
				} else {
					ls.setReconnectionInterval(Math.min(MAXIMUM_RECONNECT_INTERVAL, 2 * reconnectionInterval));
				}
			}else{
				// A duplicate request that is not immediate is dropped; an immediate one pulls the
				// due time to now and resets the backoff.
				if(connReq.isConnectImmediately()){
					connectionRequestsInService.put(ls,nowms);
					ls.setReconnectionInterval(INITIAL_RECONNECT_INTERVAL);
				}
			}
		}
		final Iterator<LineSpecs> lsIter = connectionRequestsInService.keySet().iterator();
		while(lsIter.hasNext()){
			final LineSpecs als = lsIter.next();
			if(nowms >= connectionRequestsInService.get(als)){
				// The entry is removed through the iterator, which avoids a
				// ConcurrentModificationException, and it is removed before connecting, so an
				// IOException below does not cause a retry from this map.
				lsIter.remove();
				if(NioServer.isInfoEnabled){
					log4j.info("Initiating connection set up for " + als.getName() + " (port:" + als.getDestPort() + ")");
				}
				try{
					myServer.initSlowClient(als);
				}catch(IOException e){
					log4j.warn("IOException caught by ConnectionRequestManager -1-. Please check out whether the channel eventually reconnected. Please report this message to the dev team. Details:", e);
				}
			}
		}
	}
	
	@Override
	public void markReconnectSucceded(LineSpecs ls) {
		// A zero interval makes the next non-immediate request due at once and then resets the
		// backoff to INITIAL_RECONNECT_INTERVAL.
		ls.setReconnectionInterval(0);
		
	}

	
}
