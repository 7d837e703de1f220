/*
 * Line seen from the server side, mirroring the client mapping: outgoing traffic uses the DOWN
 * fields and incoming traffic the UP fields.
 */
package com.bratefen.comboTCP.nio.linespecs;

public class ServerLineSpecs extends LineSpecs{

	public ServerLineSpecs(int legId, String name, int latencyms, int meanSpeedKbitsDOWN, int meanSpeedKbitsUP, String destIp, int destPort, String srcip, int role, boolean[] purpose, boolean fixedOutRate, boolean fixedLatency) {
		super(legId, name, latencyms, meanSpeedKbitsDOWN, meanSpeedKbitsUP, destIp, destPort, srcip, role, purpose, fixedOutRate, fixedLatency);
	}
	
	
	
		
	public int getOutRateKbps() {
		return this.meanSpeedKbitsDOWN;
	}


	public void setOutRateKbps(int newOutRate) {
		this.setMeanSpeedKBitsDOWN(newOutRate);
                // Recomputes EFBL from the new out rate; wish, set and MSQ keep their old values
                // until updateSendBufferWishValueAndMSQValue runs.
                this.efbl = calculateEFBL();
	}



	public int getInRateKbps() {
		return this.meanSpeedKbitsUP;
	}


	public void setInRateKbps(int newInRate) {
		this.setMeanSpeedKBitsUP(newInRate);
	}
	
	
	
	public double getOutRateKBps() {
		return this.meanSpeedKBytesDOWN;
	}	
	


	
}
