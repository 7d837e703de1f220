package com.bratefen.comboTCP.nio;

/**
 * This interface defines the method that should be
 * implemented by any scheduling class
 * being used in the comboTCP server or client
 *
 */
public interface Qdisc {

	/**
	 * Backlog queries; add() stores a packet and remove() returns the one selected to go next.
	 */
	public boolean isEmpty();
	
	public int getQueuedBytes();
	
	/**
	 * Takes a data packet, classifies it and stores it into the right queue.
	 * @param evData the packet to be qdisc enqueued
	 */
	public void add (ServerDataEvent evData);

	/**
	 * Implements the logic that selects the right queue each time it is called.
	 * @return the next packet to be sent.
	 */
	public ServerDataEvent remove();
}
