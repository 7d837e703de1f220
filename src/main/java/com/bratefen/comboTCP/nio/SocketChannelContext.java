/*
 * Per-connection state for one line's socket: the channel, its LineSpecs, the SSL channel, the
 * native file descriptor, handshake and expiry timers, the last incoming sequence number per flow,
 * and moving windows for rate and loss statistics. Native socket options are applied through the
 * file descriptor, so setFileDescriptor must come before setCongestionAlgorithm and
 * getOutRateEstimation. Channel statistics are kept in two slots that shiftNextToCurrentStats
 * rotates. Fields marked volatile give other threads the latest written value without locking.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.sslPack.ssl.SSLChannel;
import com.bratefen.comboTCP.nio.stats.RawChannelStats;
import com.bratefen.comboTCP.nio.stats.RetransmissionStats;
import com.bratefen.comboTCP.nio.stats.filters.ConditionalMovingSum;
import com.bratefen.comboTCP.nio.stats.filters.MovingMaximum;
import com.bratefen.comboTCP.nio.stats.filters.MovingMinimumInstRate;
import com.bratefen.comboTCP.socketUtils.ByteBufferArrayReactor;
import com.bratefen.comboTCP.socketUtils.NativeSocketOpts;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.io.IOException;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;

public class SocketChannelContext {
	  
	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
	private SocketChannel socketChannel;
	private LineSpecs lineSpecs;
	private SSLChannel sslChannel;
	private int fileDescriptor;
	private volatile QueueImpl queueImpl = null;
	private volatile boolean handshakeDone = false;
	private long handshakeTimer, pendingConnectionExpiration;
	private final ByteBufferArrayReactor writeBBufReactor;
	private RetransmissionStats lastRetransmissionsCount;
	private RetransmissionStats lastOutSegmentsCount;
	private long previousBytesAcked;
	private long previousBytesAckedTimeMs;
	/**
	 * All three moving sums use the same window limits from NioServer.
	 */
	private ConditionalMovingSum packetSum = new ConditionalMovingSum(NioServer.PL_MOVING_SUM_MAX_N, NioServer.PL_MOVING_SUM_MIN_N, NioServer.PL_MOVING_SUM_MIN_SUM);
	private ConditionalMovingSum retransSum = new ConditionalMovingSum(NioServer.PL_MOVING_SUM_MAX_N, NioServer.PL_MOVING_SUM_MIN_N, NioServer.PL_MOVING_SUM_MIN_SUM);
	private ConditionalMovingSum segmentSum = new ConditionalMovingSum(NioServer.PL_MOVING_SUM_MAX_N, NioServer.PL_MOVING_SUM_MIN_N, NioServer.PL_MOVING_SUM_MIN_SUM);
	private MovingMinimumInstRate instRateMovingMinimum = new MovingMinimumInstRate(NioServer.INSTRATE_MOVING_MINIMUM_N);
	private MovingMaximum maxRateMovMaximum = new MovingMaximum(NioServer.MAXRATE_MOVING_MAXIMUM_N, NioServer.MAXRATE_MOVING_MAX_VALIDITY_MS);
	/**
	 * Java zero-fills this array, and SequenceNumber treats 0 as nothing received yet for that
	 * flow; valid indexes run from 0 to BEKHO_MAXFLOWS-1.
	 */
	private int [] inSeqNums = new int[NioServer.BEKHO_MAXFLOWS]; // last incoming sequence number per flow id
	private RawChannelStats currentStats;
	private volatile RawChannelStats nextStats; // the next current stats
	private volatile boolean active = true;
	private ChunkReader chunkReader;
	private int lastReportedRTTMs;
	/**
	 * DeliveryRateProvider is the default; setCongestionAlgorithm may replace it with the BBR
	 * estimator.
	 */
	private OutRateProviderInterface outRateProvider = new DeliveryRateProvider(); 

	public SocketChannelContext(SocketChannel sc, LineSpecs ls) {
		socketChannel = sc;
		this.lineSpecs = ls;
		// Resets the line's send-buffer wish value to 0 and clears the reactor obtained from it,
		// so a new connection on this line starts from an empty write reactor.
		ls.setTcpSendBufferWishValue(0);
		writeBBufReactor = ls.getWriteBBufReactor();
		writeBBufReactor.cleanUpAllData();
	}
	
	public LineSpecs getLineSpecs() {
		return lineSpecs;
	}
	
	public SSLChannel getSslChannel() {
		return sslChannel;
	}

	public void setSslChannel(SSLChannel sslChannel) {
		this.sslChannel = sslChannel;
	}

	public int getFileDescriptor() {
		return fileDescriptor;
	}

	public void setFileDescriptor(int fileDescriptor) {
		this.fileDescriptor = fileDescriptor;
	}
	
	public QueueImpl getQueueImpl() {
		return queueImpl;
	}
	
	public void setQueueImpl(QueueImpl queueImpl) {
		this.queueImpl = queueImpl;
	}
	
	public long getHandshakeTimer() {
		return handshakeTimer;
	}

	public void setHandshakeTimer(long handshakeTimer) {
		this.handshakeTimer = handshakeTimer;
	}

	public long getPendingConnectionExpiration() {
		return pendingConnectionExpiration;
	}

	public void setPendingConnectionExpiration(long pendingConnectionExpiration) {
		this.pendingConnectionExpiration = pendingConnectionExpiration;
	}

	public SocketChannel getSocketChannel() {
		return socketChannel;
	}

	public boolean isHandshakeDone() {
		return handshakeDone;
	}
	
	public void setHandshakeDone() { // handshake is non-reversible in this logic
		if (handshakeDone == false) {
			handshakeDone = true;
		}
	}

	public ByteBufferArrayReactor getWriteBBufReactor() {
		return writeBBufReactor;
	}
	
	public RawChannelStats getCurrentStats() {
		return this.currentStats;
	}

	public RawChannelStats getNextStats() {
		return this.nextStats;
	}
	
	/**
	 * Two-slot rotation: nextStats starts as null, so after the first call currentStats is still
	 * null. Calls with s1 and then s2 leave current=s1 and next=s2.
	 */
	public void shiftNextToCurrentStats(RawChannelStats newStats) {
		this.currentStats = this.nextStats;
		this.nextStats = newStats;
	}

	public MovingMaximum getMaxRateMovMaximum() {
		return maxRateMovMaximum;
	}

	public RetransmissionStats getLastRetransmissionsCount() {
		return lastRetransmissionsCount;
	}
	
	/**
	 * Replaces any earlier counter with a fresh one and returns it to the caller.
	 */
	public RetransmissionStats initializeRetransmissionsCount() {
		this.lastRetransmissionsCount = new RetransmissionStats();
		return this.lastRetransmissionsCount;
	}

	public RetransmissionStats getLastOutSegmentsCount() {
		return lastOutSegmentsCount;
	}
	
	public RetransmissionStats initializeOutSegmentsCount() {
		this.lastOutSegmentsCount = new RetransmissionStats();
		return this.lastOutSegmentsCount;
	}

	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Returns the live array rather than a copy, so writes by callers change this context's
	 * per-flow state directly.
	 */
	public int [] getInSeqNums() {
		return this.inSeqNums;
	}
	
	public void setSlowSocketTcpSendBufferSize() throws IOException {
		int get = 0;
		int wishValueOld = lineSpecs.getWishValue();
		lineSpecs.updateSendBufferWishValueAndMSQValue();
		int wishValue = lineSpecs.getWishValue();
		// the socket option is only touched when the wish value changed
		if (wishValueOld == wishValue) {
			return;
		}
		int setValue = lineSpecs.getSetValue();
		socketChannel.setOption(StandardSocketOptions.SO_SNDBUF, setValue);
		// Reads the option back because the OS may report a different size than the one requested;
		// the value is only logged.
		get = socketChannel.getOption(StandardSocketOptions.SO_SNDBUF);
		if (NioServer.isDebugEnabled)
			log4j.debug(new StringBuilder("-=-=-=-=-=-=-=-=- ").append(lineSpecs.getName()).append(": Changed TcpSendBuffer Size to: WishValue=").append(wishValue).append(", setValue=").append(setValue).append(", getValue=").append(get).append(" -=-=-=-=-=-=-=-=").toString());
	}
	
	public void initializeChunkReader(F2SBekhoWorker f2SWorker, ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) {
		chunkReader = new ChunkReader(this, f2SWorker, chunkDataEventAllocator);
	}
	
	public ChunkReader getChunkReader() {
		return this.chunkReader;
	}
	
	public ConditionalMovingSum getPacketMovingSum() {
		return packetSum;
	}
	
	public ConditionalMovingSum getRetransMovingSum() {
		return retransSum;
	}
	
	public ConditionalMovingSum getSegmentMovingSum() {
		return segmentSum;
	}
	
	public MovingMinimumInstRate getInstRateMovingMinimum() {
		return instRateMovingMinimum;
	}
	
	public int getLastReportedRTTMs() {
		return this.lastReportedRTTMs;
	}

	public void setLastReportedRTTMs(int rttEstimationMs) {
		this.lastReportedRTTMs = rttEstimationMs;
	}
	
	public long getOutRateEstimation() {	
		// Depends on fileDescriptor having been set; the provider is whichever one
		// setCongestionAlgorithm left in place.
		return (outRateProvider.getOutRateEstimation(fileDescriptor));
	}
	
	public void setCongestionAlgorithm() {
		String congestionControlAlgorithm = NioServer.CONGESTION_CONTROL;
		NativeSocketOpts.setSocketCongestionControl(fileDescriptor, congestionControlAlgorithm);
		// The provider changes only for the exact string "bbr" when NO_BBR_BW_EST is false; any
		// other algorithm keeps the current provider.
		if (NioServer.NO_BBR_BW_EST == false && congestionControlAlgorithm.equals("bbr")) {
			outRateProvider = new BBR_BW_Est_Provider();
		}
	}
	
	/**
	 * Static variant that takes a listening socket's descriptor directly, so no context object is
	 * needed.
	 */
	public static void setServerSocketCongestionAlgorithm(int sockfd) {
		String congestionControlAlgorithm = NioServer.CONGESTION_CONTROL;
		NativeSocketOpts.setServerSocketCongestionControl(sockfd, congestionControlAlgorithm);
	}
	
	/**
	 * previousBytesAcked and its timestamp are only stored and returned here; this class computes
	 * nothing from them.
	 */
	public long getPreviousBytesAcked() {
		return previousBytesAcked;
	}

	public void setPreviousBytesAcked(long previousBytesAcked) {
		this.previousBytesAcked = previousBytesAcked;
	}

	public long getPreviousBytesAckedTimeMs() {
		return previousBytesAckedTimeMs;
	}

	public void setPreviousBytesAckedTimeMs(long previousBytesAckedTimeMs) {
		this.previousBytesAckedTimeMs = previousBytesAckedTimeMs;
	}		
			
}
