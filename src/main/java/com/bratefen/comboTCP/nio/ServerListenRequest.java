/*
 * Holds a port to listen on and the request time in milliseconds.
 */
package com.bratefen.comboTCP.nio;

public class ServerListenRequest {
	
	  long requestTimestamp;
	  int port;
		
	  
	  public ServerListenRequest(int port) {
		  this.port		  = port;	  
		  this.requestTimestamp = System.nanoTime()/1000000L;
	  }	
}
