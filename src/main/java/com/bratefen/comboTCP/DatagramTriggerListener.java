/*
 * Listens on a UDP socket bound to the loopback address at the parent server's RMI_REG_PORT, and
 * reloads the parent's config when a datagram's text begins with "reload" or "restart". run()
 * binds the socket, then loops on receive() until stopExecution() clears keepLooping.
 * stopExecution() also closes the socket, so a receive() that is blocked throws and the loop gets
 * to recheck the flag. Each reload runs on its own thread, so reloadConfig() never holds up the
 * receive loop.
 */
package com.bratefen.comboTCP;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DatagramTriggerListener implements Runnable {
      
	static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	/**
	 * Guarded by keepLoopingLock and read at the top of each pass of the loop in run().
	 */
	private boolean keepLooping = true;
	private Object keepLoopingLock = new Object();
	/**
	 * Set only after run() leaves its loop and closes the socket, so callers can poll
	 * isDoneLooping() after calling stopExecution().
	 */
	private boolean doneLooping = false;

	private NioServer parent;
	private DatagramSocket datagramSocket = null;
	
	public DatagramTriggerListener (NioServer parent) {
		this.parent = parent;
	}
	
	/**
	 * Closing the socket unblocks a receive() in progress; without the close, the loop would wait
	 * for one more datagram before it saw the flag.
	 */
	public void stopExecution() {
		synchronized (keepLoopingLock) {
			if (datagramSocket != null)
				datagramSocket.close();
			keepLooping = false;
		}
	}
	
	public boolean isDoneLooping(){
		return doneLooping;
	}
	
	public void run() {
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName("127.0.0.1");
		} catch (UnknownHostException e) {
			log4j.error("Unable to resolve 127.0.0.1. Details: ", e);
		}
		
		// If resolving or binding fails, run() returns without looping and doneLooping stays
		// false.
		if(addr == null) return;
		
		try {
			datagramSocket = new DatagramSocket(parent.RMI_REG_PORT, addr);
		} catch (IOException e) {
			log4j.error("Failed to bind a new DatagramSocket on host="+addr.getHostAddress()+" port="+parent.RMI_REG_PORT+". Details:", e);
		}
		
		if(datagramSocket == null) return;
		
		byte[] receiveData = new byte[65536];
		DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
		String sentence;
		
		while (true) {
			synchronized (keepLoopingLock) {
				if (keepLooping == false)
					break;
			}
			
			try {
				datagramSocket.receive(receivePacket);
				sentence = new String (
						receivePacket.getData(), 0, receivePacket.getLength());
				log4j.info("Datagram Listener Received:#"+sentence+"#");
				checkRequestAndProceed(sentence); 
			} catch (IOException e) {
				log4j.warn("Could not receive() from the DatagramTriggerListener datagram socket:", e);
			}
			
		}
		datagramSocket.close();
		doneLooping = true;
	}
	
	private void checkRequestAndProceed(final String sentence) {
		String lowercaseSentence = sentence.toLowerCase();
		// The match is by prefix and ignores case, so "Reload now" also triggers a reload.
		if(lowercaseSentence.startsWith("reload") || lowercaseSentence.startsWith("restart")){
			Thread t = new Thread() {
				@Override
				public void run() {
					parent.reloadConfig();
				
				}
			};
			t.setName("DatagramTriggeredReloader");
			t.start();
		}
	}
}
