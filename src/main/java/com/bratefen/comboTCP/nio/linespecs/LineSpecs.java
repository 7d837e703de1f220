/*
 * Holds one line's configuration and live tuning state: addresses, role, latency, rates in both
 * directions, MSS/MTU and derived buffer sizes. Subclasses decide which direction is outgoing, and
 * a calculator chosen by NioServer.BSC computes BDP, EFBL, MSQ and the send buffer wish and set
 * values from these fields. EFBL is refreshed whenever latency, MSS or the out rate changes, while
 * wish, set and MSQ change only through updateSendBufferWishValueAndMSQValue. The read and write
 * buffers exist only after allocateBuffers.
 */
package com.bratefen.comboTCP.nio.linespecs;

import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.stats.MeanPacketLossStats;
import com.bratefen.comboTCP.nio.stats.filters.WQBAreaAccumulator;
import com.bratefen.comboTCP.socketUtils.ByteBufferArrayReactor;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.nio.ByteBuffer;

public abstract class LineSpecs {
	private int legId;
	private volatile int latencyms;
	/**
	 * Derived from the int latency by integer division, so 45 ms stores 22.0.
	 */
	private volatile double halfLatencyms;
	volatile int  meanSpeedKbitsUP;
	/**
	 * The KByte values are the kbit values divided by 8 in integer arithmetic before widening, so
	 * 8004 kbit/s gives 1000.0.
	 */
	volatile double meanSpeedKBytesUP;
	volatile int meanSpeedKbitsDOWN;
        volatile double meanSpeedKBytesDOWN;
	private String destIp;
	private int destPort;
	private String name;
	private String srcIp;
        /**
         * Defaults until setMaxmss runs, which rederives the MTU as MSS plus
         * NioServer.TCP_HEADERS_SIZE.
         */
        private int maxmss=1440;
        private int mtu=1492;
	public static final int ROLE_NORMAL = -1;
        public static final int PURPOSE_NORMAL = 0;
	private int role;
        private boolean[] purpose;
        /**
         * Package-private so the subclass rate setters can refresh it.
         */
        volatile int efbl;
        private volatile int tcpSendBufferWishValue;
        private volatile int tcpSendBufferSetValue;
	private volatile long msq;
	private ByteBufferArrayReactor writeBBufReactor;

        private ByteBuffer readBuf;
        private long reconnectionInterval = 0;

        /**
         * Read by BufferSizesCalculatorCombox3Impl.getMinRate when the WQB area mode is not
         * WQB_MIN.
         */
        public WQBAreaAccumulator wqbArea = new WQBAreaAccumulator();

        private boolean selfTuneUpRate;
        private boolean selfTuneLatency;

        private int minCwndHitCounter = 0;

	private final MeanPacketLossStats meanPLStats = new MeanPacketLossStats();
        private final String meanPLOutPacketsPath;
        private final String meanPLRetransPath;
        
        private final BufferSizesCalculatorInterface bsc;

        

        
        
        
	public LineSpecs(int legId, String name, int latencyms, int meanSpeedKbitsDOWN, int meanSpeedKbitsUP, String destIp, int destPort, String srcip, int role, boolean[] purpose, boolean fixedOutRate, boolean fixedLatency) {
            this.legId = legId;
            // Stats paths are keyed by leg id, e.g. leg 2 gives /dev/shm/stats/outPackets/line2.
            this.meanPLOutPacketsPath="/dev/shm/stats/outPackets/line" + legId;
            this.meanPLRetransPath="/dev/shm/stats/retrans/line" + legId;
            this.name=name;
            this.latencyms = latencyms;
            this.halfLatencyms = latencyms / 2;
            this.meanSpeedKbitsUP = meanSpeedKbitsUP;
            this.meanSpeedKBytesUP = meanSpeedKbitsUP / 8;
            this.meanSpeedKbitsDOWN = meanSpeedKbitsDOWN;
            this.meanSpeedKBytesDOWN = meanSpeedKbitsDOWN / 8;
            this.destIp=destIp;
            this.destPort=destPort;
            this.srcIp = srcip;
            this.role = role;
            this.purpose = purpose;
            // Self-tuning is on only when the value is not fixed and the global NioServer switch
            // allows it.
            this.selfTuneUpRate = (!fixedOutRate) & NioServer.SELF_TUNE_RATES;        
            this.selfTuneLatency = (!fixedLatency) & NioServer.SELF_TUNE_LATENCY;

            // The calculator is built after all fields are set because initialize and
            // calculateEFBL read latency, rates and MSS. NioServer.BSC of 4 selects Combox4, any
            // other value Combox3.
            if(NioServer.BSC==4)
                bsc = new BufferSizesCalculatorCombox4Impl();
            else
                bsc = new BufferSizesCalculatorCombox3Impl();
            bsc.initialize(this);
            // Wish, set and MSQ values stay 0 until updateSendBufferWishValueAndMSQValue is
            // called.
            efbl = calculateEFBL();
	}


        
        
        /**
         * Must run before getWriteBBufReactor or getReadBuf, which return null until then; the
         * read buffer holds CHUNKSIZE times MAXENCAPSULATEDPACKETLEN bytes.
         */
        public void allocateBuffers(ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator){
            this.writeBBufReactor = new ByteBufferArrayReactor(chunkDataEventAllocator, NioServer.BBUF_REACTOR_CAPACITY);

            this.readBuf = ByteBuffer.allocate(NioServer.CHUNKSIZE*NioServer.MAXENCAPSULATEDPACKETLEN);
        }
        
        
        
	
        
        public int getMinCwndHitCounter() {
            return minCwndHitCounter;
        }
        
        
        
        
        public void setMinCwndHitCounter(int newMinCwndHitCounter) {
            this.minCwndHitCounter = newMinCwndHitCounter;
        }
	
	
        public int getWishValue(){
            return this.tcpSendBufferWishValue;
        }        
        
        
        public int getSetValue(){
            return this.tcpSendBufferSetValue;
        }       
        
        
        /**
         * None of the setters call this, so callers run it after changing rate, latency or MSS to
         * refresh the buffer values.
         */
        public void updateSendBufferWishValueAndMSQValue(){
            bsc.updateSendBufferWishValueAndMSQValue();        
        }

	
        
        public int getEFBL() {
            return this.efbl;
        }
	
        
        public String getName() {
            return name;
        }


        
	public int getOutBDP() {
            return bsc.getOutBDP();
	}
        

	
	public int getLatencyms() {
            return latencyms;               
	}
	
	
	/**
	 * Raw setter that does not refresh EFBL; the subclass out-rate setters do that.
	 */
	void setMeanSpeedKBitsUP(int meanSpeedKbitsUP) {
            this.meanSpeedKbitsUP = meanSpeedKbitsUP;
            this.meanSpeedKBytesUP = meanSpeedKbitsUP / 8;
	}
        
	void setMeanSpeedKBitsDOWN(int meanSpeedKbitsDOWN) {
            this.meanSpeedKbitsDOWN = meanSpeedKbitsDOWN;
            this.meanSpeedKBytesDOWN = meanSpeedKbitsDOWN / 8;
	}
	

        
	public String getDestIp() {
		return destIp;
	}
        
	public int getDestPort() {
		return destPort;
	}




	public String getSrcIp() {
		return srcIp;
	}




        public int getMaxmss() {
            return maxmss;
        }




        /**
         * Changing MSS also moves the MTU and EFBL, but the buffer values still need the separate
         * update call.
         */
        public void setMaxmss(int maxmss) {
            this.maxmss = maxmss;
            this.mtu = maxmss + NioServer.TCP_HEADERS_SIZE;
            this.efbl = calculateEFBL();
        }
        
        
        /**
         * Refreshes half latency and EFBL; wish, set and MSQ wait for the update call.
         */
        public void setLatency(int newLatency) {
            this.latencyms = newLatency;
            this.halfLatencyms = latencyms / 2;
            this.efbl = calculateEFBL();
	}
        


	public int getRole() {
		return role;
	}
        
	public long getMSQ() {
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
	
	public int getLegId() {
		return legId;
	}


	public ByteBufferArrayReactor getWriteBBufReactor() {
            return writeBBufReactor;
	}


	public ByteBuffer getReadBuf() {
		return readBuf;
	}

	
        
        public long getReconnectionInterval() {
		return reconnectionInterval;
	}

	
	public void setReconnectionInterval(long reconnectionInterval) {
		this.reconnectionInterval = reconnectionInterval;
	}
        
        
        int calculateEFBL() {
            return bsc.calculateEFBL();            
        }
	
	
	public abstract int getOutRateKbps();
        public abstract double  getOutRateKBps();
	public abstract void setOutRateKbps(int newOutRate);
	
	public abstract int getInRateKbps();
	public abstract void setInRateKbps(int newInRate);
	
	
	public double getHalfLatencyms() {
	    return this.halfLatencyms;
	}


        
        public MeanPacketLossStats getMeanPacketLossStats(){
            return this.meanPLStats;
	}


        
        public String getMeanPLOutPacketsPath(){
            return meanPLOutPacketsPath;
	}  


        
        public String getMeanPLRetransPath(){
            return meanPLRetransPath;
	}  
        
        
        public int getMTU() {
            return this.mtu;
        }
        
        
	void setMSQ(int value) {
            this.msq = value;
	}  
        

        public void setTcpSendBufferWishValue(int value) {
            this.tcpSendBufferWishValue = value;
	}
        
        
        
       public void setTcpSendBufferSetValue(int value) {
            this.tcpSendBufferSetValue = value;
	}
       
       
       /**
        * Combox3 counts the MSQ plus one segment of slack on top of the wish, while Combox4 uses
        * the wish value alone.
        */
       public int getBufferSpaceRemaining(int writeQueueBytesNow){
           return bsc.getBufferSpaceRemaining(writeQueueBytesNow);
       }
       
       
       public double getMinRate(long minWriteQueueBytes, double instUprate){
           return bsc.getMinRate(minWriteQueueBytes, instUprate);
       }       
       
       
       public String getRoleStr(){
            // Zero and negative roles, including ROLE_NORMAL, are Primary; role 2 gives Backup2.
            if(role<=0) return "Primary";
            else return "Backup"+role;
       }
       
       
       
}
