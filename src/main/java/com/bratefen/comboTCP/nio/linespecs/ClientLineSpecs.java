/*
 * Line seen from the client side, where outgoing traffic is the upload: out rates map to the UP
 * fields and in rates to the DOWN fields.
 */
package com.bratefen.comboTCP.nio.linespecs;

public class ClientLineSpecs extends LineSpecs{

	public ClientLineSpecs(int legId, String name, int latencyms, int meanSpeedKbitsDOWN, int meanSpeedKbitsUP, String destIp, int destPort, String srcip, int role, boolean[] purpose, boolean fixedOutRate, boolean fixedLatency) {
		super(legId, name, latencyms, meanSpeedKbitsDOWN, meanSpeedKbitsUP, destIp, destPort, srcip, role, purpose, fixedOutRate, fixedLatency);
	}
	
	
	
		
	public int getOutRateKbps() {
		return this.meanSpeedKbitsUP;
	}


	public void setOutRateKbps(int newOutRate) {
		this.setMeanSpeedKBitsUP(newOutRate);
		// EFBL depends on the out rate only, so it is recomputed here but not in setInRateKbps.
		this.efbl = this.calculateEFBL();
	}



	public int getInRateKbps() {
		return this.meanSpeedKbitsDOWN;
	}


	public void setInRateKbps(int newInRate) {
		this.setMeanSpeedKBitsDOWN(newInRate);
	}
	
	
	
	
	public double getOutRateKBps() {
		return this.meanSpeedKBytesUP;
	}	
	

	
}
