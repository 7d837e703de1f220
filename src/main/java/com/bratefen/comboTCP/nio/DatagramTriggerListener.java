/*
 * Listens for UDP datagrams on the loopback address at the parent's RMI_REG_PORT. Each datagram
 * whose text starts with "reload" or "restart", in any letter case, starts a new thread that calls
 * the parent's reloadConfig. run is meant to execute on its own thread, and stopExecution clears
 * the loop flag and closes the socket. isDoneLooping turns true once run returns, which also
 * happens early when resolving the address or binding fails.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A simple listener for incoming UDP packets.
 * Such packets trigger a reload of the configuration when
 * the packet payload begins with the word "reload".
 * If the word "restart" is used, then also a reload-only
 * is performed.
 */
public class DatagramTriggerListener implements Runnable {

    private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
    private volatile boolean keepLooping = true;
    private volatile boolean doneLooping = false;
    
    private final NioServer parent;
    
    private volatile DatagramSocket datagramSocket = null;
    private final byte[] receiveData = new byte[65536];
    
    public DatagramTriggerListener(NioServer parent) {
        this.parent = parent;
    }
    
    public void stopExecution() {
        this.keepLooping = false;
        // Reads the volatile field once, so the null check and the close act on the same socket.
        // Closing it makes a blocked receive throw, so the loop gets to re-check keepLooping.
        DatagramSocket socket = this.datagramSocket;
        if (socket != null) {
            socket.close();
        }
    }
    
    public boolean isDoneLooping() {
        return doneLooping;
    }

    @Override
	public void run() {
	    
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            log4j.error("Unable to resolve 127.0.0.1. Details: ", e);
        }
        if(addr == null) {
            this.doneLooping = true;
            return;
        }
		
		try {		    
		    // Binding fails, for example, when the port is already taken; the field then stays
		    // null and run ends below.
		    this.datagramSocket = new DatagramSocket(parent.RMI_REG_PORT, addr);
		} catch (IOException e) {
		    log4j.error(new StringBuilder(128).append("Failed to bind a new DatagramSocket on host=").append(addr.getHostAddress()).append(" port=").append(parent.RMI_REG_PORT).append(". Details:").toString(), e);
		}
		if(this.datagramSocket == null) {
		    this.doneLooping = true;
	        return;
	    }
		
		// UDP socket bound successfully --> ready to listen.
		DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
		while(keepLooping) {
		    try {
                // Blocks until a datagram arrives. The same packet object is reused for every
                // datagram, and getLength then gives only this datagram's byte count.
                this.datagramSocket.receive(receivePacket);
                
                // Decodes with the platform default charset, covering just the received bytes
                // rather than the whole 65536-byte buffer.
                String sentence = new String(receivePacket.getData(), 0, receivePacket.getLength());
                log4j.info(new StringBuilder(128).append("Datagram Listener Received:#").append(sentence).append("#").toString()); 
                checkRequestAndProceed(sentence);
                
            } catch (IOException e) {
                log4j.warn("Could not receive() from the DatagramTriggerListener datagram socket:", e);
            }
		}
		//cleanup
		this.datagramSocket.close();
		this.doneLooping = true;
	}
	
	private void checkRequestAndProceed(String sentence) {
        
        String lowercaseSentence = sentence.toLowerCase();
        // This is a prefix test on the lowercased text, so "RELOAD now" also matches, and
        // "restart" leads to the same reload as "reload".
        if(lowercaseSentence.startsWith("reload") || lowercaseSentence.startsWith("restart")) {
            
            // Each triggering datagram gets its own thread, so the listener can go back to receive
            // without waiting for the reload to finish.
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
