/*
 * Queues client reconnects and server-listen retries and fires them from periodic service calls.
 * requestConnection ignores a request already pending and otherwise grows a per-destination
 * back-off, which serviceReconnects waits out before starting a client. Listen retries use a fixed
 * MAXIMUM_RECONNECT_INTERVAL delay. reconnectSucceded drops the back-off, so later requests
 * restart at the initial interval.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ConnectionRequestManager 
{
	private final int INITIAL_RECONNECT_INTERVAL = 600;
	private final int MAXIMUM_RECONNECT_INTERVAL = 10000;
	private List<ConnectionRequest> connReqQueue = new ArrayList<ConnectionRequest>();
	private List<ServerListenRequest> srvListenReqQueue = new ArrayList<ServerListenRequest>();
	private HashMap<InetSocketAddress, Integer> intervalsMap = new HashMap<InetSocketAddress, Integer>();
	private NioServer myServer;
	static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	public ConnectionRequestManager(NioServer nioServer)
	{
		this.myServer = nioServer;
	}

	public void requestConnection(String srcIp, String destIp, int port) 
	{
		// A duplicate returns before the back-off is touched, so repeats while queued do not
		// lengthen the delay.
		for(int i = 0; i < this.connReqQueue.size(); i++)
		{
			ConnectionRequest connReq = this.connReqQueue.get(i);
			if(Objects.equals(connReq.srcIp, srcIp) && Objects.equals(connReq.destIp, destIp) && connReq.port == port)
			{
				return;
			}
		}
		this.connReqQueue.add(new ConnectionRequest(srcIp, destIp, port));
		InetSocketAddress addr = null;
		try 
		{
			addr = new InetSocketAddress(InetAddress.getByAddress(NioServer.stringToRawIPAddress(destIp)), port);
		}
    	catch(UnknownHostException e)
    	{
    		log4j.fatal(new StringBuilder().append("Invalid format for Destination IP Address:").append(destIp).append(". Details: ").toString(), e);
    	}
		// Back-off in milliseconds per address and port. Each new request after the previous one
		// fired doubles it up to the cap: 600, 1200, 2400, 4800, 9600, 10000.
		Integer prevInterval = this.intervalsMap.get(addr);
		if(prevInterval == null)
		{
			this.intervalsMap.put(addr, INITIAL_RECONNECT_INTERVAL);
		}
		else
		{
			this.intervalsMap.put(addr, Math.min(MAXIMUM_RECONNECT_INTERVAL, 2*prevInterval));
		}
	}

	public void requestServerListenRetry(int port) 
	{
		for(int i = 0; i < this.srvListenReqQueue.size(); i++)
		{
			ServerListenRequest srvListenReq = this.srvListenReqQueue.get(i);
			if(srvListenReq.port == port)
			{
				return;
			}
		}
		this.srvListenReqQueue.add(new ServerListenRequest(port));
	}
	
	public void serviceReconnects(long nowms)
	{
		if(this.connReqQueue.isEmpty())
		{
			return;
		}
		// Walks backwards so removing the current index does not shift entries not yet visited.
		for(int index = this.connReqQueue.size()-1; index >= 0; index--)
		{
			ConnectionRequest connReq = this.connReqQueue.get(index);
			InetSocketAddress destIpAddr = null;
			try 
			{
				destIpAddr = new InetSocketAddress(InetAddress.getByAddress(NioServer.stringToRawIPAddress(connReq.destIp)), connReq.port);
			}
	    	catch(UnknownHostException e)
	    	{
	    		log4j.fatal(new StringBuilder().append("Invalid format for Destination IP Address:").append(connReq.destIp).append(". Details: ").toString(), e);
	    	}
			// nowms must use the same clock as requestTimestamp, System.nanoTime() in
			// milliseconds. A request stamped 1000 with interval 600 fires once nowms exceeds
			// 1600.
			if((nowms - connReq.requestTimestamp) > this.intervalsMap.get(destIpAddr))
			{
				try
				{
					// The request leaves the queue before the attempt, so an IOException is only
					// logged and this method does not requeue it.
					this.connReqQueue.remove(index);
					if(NioServer.isInfoEnabled)
						log4j.info(new StringBuilder().append("Initiating connection set up for port:").append(connReq.port).toString());
					myServer.initSlowClient(connReq.srcIp, connReq.destIp, connReq.port);
				}
				catch(IOException e)
				{
					log4j.warn("IOException caught by ConnectionRequestManager -1-. Please check out whether the channel eventually reconnected. Please report this message to the dev team. Details:", e);
				}
			}
		}
	}
	
	public void serviceSrvListenRetries(long nowms)
	{
		if(this.srvListenReqQueue.isEmpty())
		{
			return;
		}
		for(int index = this.srvListenReqQueue.size()-1; index >= 0; index--)
		{
			ServerListenRequest srvListenReq = this.srvListenReqQueue.get(index);
			// Listen retries ignore per-destination back-off and always wait longer than
			// MAXIMUM_RECONNECT_INTERVAL.
			if((nowms - srvListenReq.requestTimestamp) > MAXIMUM_RECONNECT_INTERVAL)
			{
				try
				{
					this.srvListenReqQueue.remove(index);
					myServer.initSlowServer(srvListenReq.port);
				}
				catch(IOException e)
				{
					log4j.warn("IOException caught by ConnectionRequestManager -2-. Please check out whether the channel eventually reconnected. Please report this message to the dev team. Details:", e);
					// Unlike client reconnects, a failed listen goes back to the server to be
					// scheduled again.
					myServer.scheduleServerListenRetry(srvListenReq.port);
				}
			}
		}		
	}

	public void reconnectSucceded(String ip, int port) 
	{
		// Matches on port only, so a pending request to any address on this port keeps the
		// interval.
		for(int i = 0; i < this.connReqQueue.size(); i++)
		{
			if(this.connReqQueue.get(i).port == port)
			{
				if(NioServer.isInfoEnabled)
				{
					log4j.info(new StringBuilder().append("GOTCHA! I am not removing the interval for port=").append(port).append(" because there is a pending connReqQueue entry for this port! (Intended to fix a lethal NullPointerException)").toString());
				}
				return;
			}
		}
		try
		{
			this.intervalsMap.remove(new InetSocketAddress(InetAddress.getByAddress(NioServer.stringToRawIPAddress(ip)), port));
		}
    	catch(UnknownHostException e)
    	{
    		log4j.fatal(new StringBuilder().append("Invalid format for Destination IP Address:").append(ip).append(". Details: ").toString(), e);
    	}
	}
}
