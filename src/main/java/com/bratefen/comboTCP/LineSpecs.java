package com.bratefen.comboTCP;

import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.WQBAreaAccumulator;

/**
 * Holds one line's settings and the buffer sizes derived from them.
 */
public class LineSpecs {
	
	/** The symbolic name of this line */
	private String name;
	
	/** The delay in the link to the destination IP */
	private int latencyms;
	
	/** The mean speed of the link toward the destination IP (may be 0) */
	private int meanSpeedKbitsUP;	
	
    /** The mean speed of the link toward the client IP (may be 0) */
	private int meanSpeedKbitsDOWN;
	
	/** The initial mean speed of the link toward the destination IP (may be 0) */
	private int initialMeanSpeedKbitsUP;
	
	/** The initial mean speed of the link toward the client IP (may be 0) */
	private int initialMeanSpeedKbitsDOWN;
	
	/** The destination IP of the clients that are directed over this line */
	private String destIp;
	
	/** The relative source port of this line */
	private int relSourcePort;
	
	/** The ip address of the machine running comboTCP */
	private String srcIp;
	
	/** The maximum segment size of the packets sent over this line */
	private int maxmss = 1440;
	
	/** ROLE TYPES */
	/** Role value of a line with no special role assigned */
	public static final int ROLE_NORMAL = -1;
	
	/** Index of the normal purpose in the purpose array */
	public static final int PURPOSE_NORMAL = 0;
	
	/** Each line plays a role in the project. 
	 * -1 means that no special roles are assigned */
	private int role;
			
	/** The purposes this line is used for */
	private boolean purpose[];
	
	/** The effective buffer length of the egress queue in bytes */
	private int efbl;
	
	/** The TCP send buffer wish value that is preferrablely used on the application level TCP sockets */
	private int tcpSendBufferWishValue;
	
	private int msq;
	
	public WQBAreaAccumulator wqbArea = new WQBAreaAccumulator();
	
	/** When this is set, the rate of the line is tuned automatically according to measured throughput */
	private boolean selfTuneUpRate;
	
	/** When this is set, the latency of the line is tuned automatically according to measured latency */
	private boolean selfTuneLatency;
	
	/** Counter used by self tuning */
	private int minCwndHitCounter = 0;
	
	/** True, when this line had it's initial handshake already done */
	private boolean handShakeDone=false;
	
	public boolean isHandShakeDone() {
		return handShakeDone;
	}

	public void setHandShakeDone(boolean handShakeDone) {
		this.handShakeDone = handShakeDone;
	}

	public int getMinCwndHitCounter() {
		return minCwndHitCounter;
	}

	public void setMinCwndHitCounter(int minCwndHitCounter) {
		this.minCwndHitCounter = minCwndHitCounter;
	}

	/**
	 * The down speed comes before the up speed here. Both also become the initial speeds, and each
	 * fixed flag turns off the matching self-tuning.
	 */
	public LineSpecs(String name, int latencyms, int meanSpeedKilobytesDOWN,
			           int meanSpeedKilobytesUP, String destIp, int relSourcePort,
			           String srcip, int role, boolean purpose[], boolean upRateFixed, 
			           boolean delayFixed) {
		this.name=name;
		this.latencyms=latencyms;
		this.initialMeanSpeedKbitsUP=meanSpeedKilobytesUP;
		this.meanSpeedKbitsUP=meanSpeedKilobytesUP;
		this.initialMeanSpeedKbitsDOWN=meanSpeedKilobytesDOWN;
		this.meanSpeedKbitsDOWN=meanSpeedKilobytesDOWN;
		this.destIp=destIp;
		this.relSourcePort=relSourcePort;
		this.srcIp = srcip;
		this.role = role;
		this.purpose = purpose;
		efbl = calculateEFBL();
		updateSendBufferWishValueAndMSQValue();
		selfTuneUpRate = !upRateFixed;
		selfTuneLatency = !delayFixed;
	}
	
	public int getWishValue() {
		return tcpSendBufferWishValue;
	}
	
	/**
	 * Only this method sets msq and the wish value, and no setter calls it. Example: latency 50,
	 * up speed 8000, maxmss 1440, UPLOADFASTER false. BDP is 51544, so newCalcN is 35.79 and the
	 * extra space is 5.456 packets. msq is (2+1)*1440 = 4320, and the wish value is
	 * floor(39.52)*1440 = 56160. The result is never below 2*maxmss.
	 */
	public void updateSendBufferWishValueAndMSQValue() {
		double newCalcN = (double)getBDP(true) / maxmss;
		double extraBufferSpacePackets = (double)(getLatencyms() * meanSpeedKbitsUP) / (maxmss * 50.91);
		msq = (int) ((Math.floor(extraBufferSpacePackets/2) + 1) * maxmss);
		tcpSendBufferWishValue = (int) Math.max(Math.floor(newCalcN + 0.5 + ((1.0 + (double)extraBufferSpacePackets)/2.0)) * maxmss , 2 * maxmss);
	}
	
	public int getEFBL() {
		return efbl;
	}
	
	
	/**
	 * Depends only on up speed, latency and maxmss, which is why only their setters recompute it.
	 * Speed times latency is int arithmetic and must fit in an int. Example: 8000 and 50 give
	 * smallbdp 50000 and underuse 8333, so the result is (50000-8385)/1.0361 = 40164. A negative
	 * result becomes 0.
	 */
	private int calculateEFBL() {
		int smallbdp = this.meanSpeedKbitsUP*latencyms/8;
		//check how many smaller packets we can stuff inside
		int underuse = Math.max(maxmss,smallbdp/6);
		return (int) Math.max( ((double)smallbdp - (underuse + 52))/(1.0 + (52.0/(double)maxmss)), 0.0);
	}
	
	public String getName() { return name; }

	/**
	 * true selects the up direction. A zero speed gives a base of 0, but 52 or 1248 is still
	 * added. When UPLOADFASTER is false, up always adds 52 and down always adds 1248. When it is
	 * true, the 64000 threshold decides.
	 */
	public int getBDP(boolean direction) {
		int bdp=0;
		if (direction) {
			bdp = (meanSpeedKbitsUP==0) ? 0 : (int) (meanSpeedKbitsUP*latencyms/8.0) + maxmss + 52;
			if (NioServer.UPLOADFASTER && (bdp >= 64000)) 
				bdp += 1248;
			else
				bdp += 52;
		}
		else {
			bdp = (meanSpeedKbitsDOWN==0) ? 0 : (int) (meanSpeedKbitsDOWN*latencyms/8.0) + maxmss + 52;
			if (NioServer.UPLOADFASTER && (bdp < 64000))
				bdp += 52;
			else
				bdp += 1248;
		}
		return bdp;
	}
	
	public int getLatencyms() {
		return latencyms;
	}
	
	/**
	 * Restores the initial speeds and efbl; the wish value and msq are left unchanged.
	 */
	public void resetMeanSpeeds() {
		meanSpeedKbitsDOWN = initialMeanSpeedKbitsDOWN;
		meanSpeedKbitsUP = initialMeanSpeedKbitsUP;
		efbl = calculateEFBL();
	}

	public int getMeanSpeedKBitsUP() {
		return meanSpeedKbitsUP;
	}
	
	public void setMeanSpeedKBitsUP(int newMeanSpeedKilobytes, boolean becomeTheNewNominal) {
		this.meanSpeedKbitsUP=newMeanSpeedKilobytes;
		if(becomeTheNewNominal)
			this.initialMeanSpeedKbitsUP=newMeanSpeedKilobytes;
		efbl = calculateEFBL();
	}
	public void setMeanSpeedKBitsUP(int newMeanSpeedKilobytes) {
		setMeanSpeedKBitsUP(newMeanSpeedKilobytes, true);
	}	
	
	/**
	 * Does not recompute efbl, since efbl does not use the down speed.
	 */
	public void setMeanSpeedKBitsDOWN(int newMeanSpeedKilobytes, boolean becomeTheNewNominal) {
		this.meanSpeedKbitsDOWN=newMeanSpeedKilobytes;
		if(becomeTheNewNominal)
			this.initialMeanSpeedKbitsDOWN=newMeanSpeedKilobytes;
	}
	public void setMeanSpeedKBitsDOWN(int newMeanSpeedKilobytes) {
		setMeanSpeedKBitsDOWN(newMeanSpeedKilobytes, true);
	}
	
	public int getMeanSpeedKBitsDOWN() {
		return meanSpeedKbitsDOWN;
	}
	public String getDestIp() {
		return destIp;
	}

	public int getRelSourcePort() {
		return relSourcePort;
	}

	public String getSrcIp() {
		return srcIp;
	}
	
	public int getMaxmss() {
		return maxmss;
	}
	
	public void setMaxmss(int maxmss) {
		this.maxmss = maxmss;
		efbl = calculateEFBL();
	}
	
	public void setLatency(int newLatency) {
		this.latencyms=newLatency;
		efbl = calculateEFBL();
	}

	public int getRole() {
		return role;
	}
	
	public int getMSQ() {
		return msq;
	}

	public boolean selfTuneUpRate() {
		return selfTuneUpRate;
	}

	public boolean selfTuneLatency() {
		return selfTuneLatency;
	}

	public boolean[] getPurpose() {
		return purpose;
	}
}
