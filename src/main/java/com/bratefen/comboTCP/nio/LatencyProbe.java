/*
 * Records one sent latency probe, with its sequence id, send time and an expiry 10000 ms later, so
 * that a reply can be matched and stale probes purged.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.comboTCP.LineSpecs;

import java.nio.channels.DatagramChannel;

public class LatencyProbe {
	
	private DatagramChannel probeChannel = null;
	private int port = 0;
	private int seq_Id = 0;
	
	private long dateSent = 0;
	private long dateExpiration = 0;
	
	public LatencyProbe(DatagramChannel datagramChannel, LineSpecs ls, int seqId, long dateSent) {
		probeChannel = datagramChannel;
		port = ls.getRelSourcePort();
		seq_Id = seqId;
		this.dateSent = dateSent;
		dateExpiration = dateSent + 10000;
		
	}
	
	public long getDateExpiration() {
		return dateExpiration;
	}
	
	public long getDateSent() {
		return dateSent;
	}
	
	public int getSeq_Id() {
		return seq_Id;
	}

}
