package com.bratefen.comboTCP.nio.sslPack.ssl;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.SelectingWorker;
import com.bratefen.comboTCP.nio.SocketChannelContext;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.sslPack.handlers.Channel;
import com.bratefen.comboTCP.socketUtils.ByteBufferArrayReactor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class SSLChannel extends Channel {

	static AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	private final SSLSession session;
	private final SSLEngine engine;

	private final ByteBuffer peerAppData;
	private final ByteBuffer peerNetData;
	private final ByteBuffer netData;

	private boolean initialHandshake = false;
	/**
	 * A debug-only counter. It advances only while debug logging is on, and stops changing once it
	 * reaches 10.
	 */
	private int myHNDPhase = 0;
	private HandshakeStatus hsStatus;
	private ByteBuffer dummy;
	private boolean shutdown = false;
	private boolean closed = false;
	private Status status = null;
	private IOException asynchException = null;
	private final SelectingWorker server;
	private final SocketChannelContext socketChannelContext;
	private final LineSpecs lSpecs;

	private boolean useMyNoNagle = false;
	private int maxmss;
	private long noNagleMinDelayUs;
	
	private final LeftoverBytesCalculator leftoversCalculator;
	
	int remOPT1src;
	int remOPT2dst;
	private int rau1_bytesRead;
	private int allBytesRead = 0;
	SSLEngineResult rau2_res;
	private int lastWrapOutputLen = 0;
	
	// 3-state logic
	private static final int HND_EOF = -1;
	private static final int HND_OK = 1;
	
	// helper
	private boolean handShakingNeedsMoreWriting = false; 
	
	// analysis variables and constants 
	public final static int ALLSENT = 2; 
	public final static int ALLNONAGLE = 1; 
	public final static int FULLBUF = 0;
	public final static int MYFULLBUF = 3;
	private long lastWriteOperationNoNagleExpirationUs; 
	private int lastFlushDataResult = ALLSENT;
	
	private volatile int lastFlushDataResultLeftovers = 0;
	private volatile int lastWriteBufLeftovers = 0;
	private long writtenBytesAcc = 0;
	private int wBefWrite = 0;
	private int writtenBytesInThisNioServerWriteInvokationAcc = 0;
	
	private boolean minNoNagleActive = false;

	/**
	 * 1,000,000,000 microseconds. It is used as a sentinel, not as a real delay.
	 */
	public final static long NO_NAGLE_TIMEOUT_NOT_SET = 1000000000; 
	
	public SSLChannel(SocketChannelContext socketChannelContext, SSLEngine engine, SelectingWorker server, boolean useMyNoNagle) throws Exception {

		super(socketChannelContext.getSocketChannel());

		this.engine = engine;
		this.server = server;
		this.socketChannelContext = socketChannelContext;
		this.lSpecs = socketChannelContext.getLineSpecs();

		updateNoNagleMinDelay(useMyNoNagle); 
		// The first hold-back deadline is one minimum delay after creation, in microseconds.
		lastWriteOperationNoNagleExpirationUs = System.nanoTime() / 1000 + noNagleMinDelayUs;
		
		session = engine.getSession();

		// Network data from peer
		peerNetData = ByteBuffer.allocate(session.getPacketBufferSize());

		// Application data unwrapped from peer
		peerAppData = ByteBuffer.allocate(session.getApplicationBufferSize());

		// Network data produced (wrap) and sent to peer
		netData = ByteBuffer.allocate(session.getPacketBufferSize() + maxmss);

		if(NioServer.isDebugEnabled) {
			log4j.debug("peerNetData: " + peerNetData.capacity() + ", peerAppData: " + peerAppData.capacity() + ", netData: " + netData.capacity());
			myHNDPhase = 1;	
		}
		
		// Starting position is EOF so next read/write is read
		peerAppData.position(peerAppData.limit());
		// netData starts empty, so the first write() clears it instead of waiting for a flush.
		netData.position(netData.limit());

		if(NioServer.isInfoEnabled)
			log4j.info("Starting handshake");
		engine.beginHandshake();
		hsStatus = engine.getHandshakeStatus();
		initialHandshake = true;
		dummy = ByteBuffer.allocate(0);

		// With encryption, wrapped bytes still in netData count as leftovers besides the line
		// buffer's own.
		if (NioServer.USE_ENCRYPTION) {
			leftoversCalculator = new LeftoverBytesCalculator() {
				@Override
				public int getTotalLeftoverBytes() {
					return lastWriteBufLeftovers + lastFlushDataResultLeftovers;
				}
			};
		} else {
			leftoversCalculator = new LeftoverBytesCalculator() {
				@Override
				public int getTotalLeftoverBytes() {
					return lastWriteBufLeftovers;
				}
			};
		}
	}

	public void updateNoNagleMinDelay(boolean useMyNoNagle) {
		this.useMyNoNagle = useMyNoNagle;
		maxmss = lSpecs.getMaxmss(); 
		double sendRateKBps = lSpecs.getOutRateKBps();
		if (useMyNoNagle) {
			if (sendRateKBps > 0.0) {
				// The minimum gap is the time to send one maxmss segment plus 52 bytes at the
				// line's out rate, in microseconds. For example, maxmss 1448 at 1000 KBps gives
				// 1000 * 1500 / 1000 = 1500 us. A rate of zero or less disables the gap rather
				// than dividing by it.
				noNagleMinDelayUs = (long) (1000 * (maxmss + NioServer.TCP_HEADERS_SIZE) / sendRateKBps);
			} else {
				noNagleMinDelayUs = 0;
			}
		} else {
			noNagleMinDelayUs = 0;
		}
	}

	private void checkChannelStillValid() throws IOException {
		if (closed) {
			throw new ClosedChannelException();
		}
		if (asynchException != null) {
			IOException ioe = new IOException("Asynchronous failure: " + asynchException.getMessage());
			ioe.initCause(asynchException);
			throw ioe;
		}
	}

	@Override
	public int read(final ByteBuffer dst) throws IOException {
		checkChannelStillValid();

		// No application data exists before the handshake finishes, so 0 means "try later", not
		// EOF.
		if (initialHandshake) {
			return 0;
		}

		if (engine.isInboundDone()){
			return -1;
		}

		// readAndUnwrap() expects peerAppData to be drained, so the engine is driven only after
		// every buffered plaintext byte has been handed out.
		if (peerAppData.hasRemaining() == false) {
			int appBytesProduced = readAndUnwrap();
			if (appBytesProduced == -1) { //if invoked both during handshaking and after, the synch just read might have been non-productive, but still might have been OK
				return -1; //EOF reached
			} else if (appBytesProduced == 0) {
				return 0;
			}
		} 

		remOPT1src = peerAppData.remaining();
		remOPT2dst = dst.remaining();
		int i;
		// dst.put(ByteBuffer) throws when dst is smaller than the source, so a short dst is filled
		// byte by byte. The rest of peerAppData stays for the next read().
		if (remOPT2dst < remOPT1src) { 
			for (i = 0; i < remOPT2dst; ++i) {
				dst.put(peerAppData.get());
			}
			return remOPT2dst;
		} else {
			dst.put(peerAppData);
			return remOPT1src;
		}
	}

	@SuppressWarnings("unused")
	private int readAndUnwrapOriginal() throws IOException {

		if (peerAppData.hasRemaining()) {
			log4j.warn("SSLChannel.readAndUnwrap() was called but peerAppData still has some bytes remaining. This should not have happened normally. Please report this message to the dev team.");
		}
		int bytesRead = sc.read(peerNetData);
		if (NioServer.isTraceEnabled) {
			log4j.trace("Read from socket: " + bytesRead);
		}
		if (bytesRead == -1) {
			try {
				engine.closeInbound();
			} catch (SSLException ex) {
				netData.position(netData.limit());
				log4j.warn("A truncation attack was detected. Details: ", ex); //this failure is part of shutdown checking, will be also checked on application layer, the protocol layer here does not need to care
				try {
					sc.close();
				} catch (IOException ioe2) {
					//not much to do here
				}
				return -1; // return -1 so app logic can immediately handle this peer as dead without delay
			}
			//apparently the main enigne buffer is ready to take some data, but there is nothing more coming from the peer app, so we can just return -1.
			if(peerNetData.position() == 0 || status == Status.BUFFER_UNDERFLOW) {
				return -1;
			}
		}

		peerAppData.clear();
		peerNetData.flip();

		SSLEngineResult res;

		do {
			res = engine.unwrap(peerNetData, peerAppData);
			if (NioServer.isTraceEnabled) {
				log4j.trace("Unwrapping:\n" + res);
			}
		} while (res.getStatus() == Status.OK && res.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP && res.bytesProduced() == 0);

		if (res.getHandshakeStatus() == HandshakeStatus.FINISHED) {
			finishInitialHandshake();
		}
		
		// One more unwrap is tried when the first pass ended a handshake without producing
		// plaintext but records remain buffered.
		if (peerAppData.position() == 0 && res.getStatus() == Status.OK && peerNetData.hasRemaining()) {
            res = engine.unwrap(peerNetData, peerAppData);

			if (NioServer.isTraceEnabled) {
				log4j.trace("Unwrapping:\n" + res);
			}
        }
		
		status = res.getStatus();
		hsStatus = res.getHandshakeStatus();

		assert status != Status.BUFFER_OVERFLOW : "Buffer should not overflow: " + res.toString();

		if (status == Status.CLOSED) {
			if(NioServer.isInfoEnabled)
				log4j.info("SSLChannel: Connection is being closed by peer.");
			shutdown = true;
			doShutdown();
			return -1;
		}

		peerNetData.compact();
		peerAppData.flip();

		if (hsStatus == HandshakeStatus.NEED_TASK || hsStatus == HandshakeStatus.NEED_WRAP || hsStatus == HandshakeStatus.FINISHED) {
			if(NioServer.isInfoEnabled)
				log4j.info("Rehandshaking...");
			if (doHandshake() == -1) {
				throw new IOException("SSL Handshake could not be finished. The connection was reset in the middle of the handshake.");
			}
		}

		return peerAppData.remaining();
	}

	private int readAndUnwrapOPT() throws IOException {

		if (rAU_1() < 0) {
			return -1;
		}
		
		rAU_2();
		return rAU_3();
	}

	public int getLastSSLBytesReadValue() {
		return allBytesRead;
	}
	
	private int readAndUnwrap() throws IOException {

		if (peerAppData.hasRemaining()) {
			log4j.fatal("SSLChannel.readAndUnwrap() was called but peerAppData still has some bytes remaining. This should not have happened normally. Please report this message to the dev team.");
		}
		rau1_bytesRead = sc.read(peerNetData);
		allBytesRead += rau1_bytesRead;
		if (rau1_bytesRead == -1) {
			try {
				engine.closeInbound();
			} catch (SSLException ex) {
				netData.position(netData.limit());
				log4j.warn("A truncation attack was detected. Details: ", ex); //this failure is part of shutdown checking, will be also checked on application layer, the protocol layer here does not need to care
				try {
					sc.close();
				} catch (IOException ioe2) {
					//not much to do here
				}
				return -1; // return -1 so app logic can immediately handle this peer as dead without delay
			}
			//apparently the main engine buffer is ready to take some data, but there is nothing more coming from the peer app, so we can just return -1.
			if(peerNetData.position() == 0 || status == Status.BUFFER_UNDERFLOW) {
				return -1;
			}
		}

		// peerNetData is kept in write mode between calls. It is flipped here for unwrap and
		// compacted back below, so a partial record carries over to the next socket read.
		peerAppData.clear();
		peerNetData.flip();

		// Handshake records that produce no plaintext are consumed in a loop. This way one socket
		// read can advance several handshake messages.
		do {
			if (peerAppData.position() > 0) {
				log4j.fatal("SSLChannel.readAndUnwrap() is about to call engine.unwrap() but peerAppData already has some bytes written to it. This should not have happened normally. Please report this message to the dev team.");
			}
			rau2_res = engine.unwrap(peerNetData, peerAppData);
			if(NioServer.isDebugEnabled && myHNDPhase < 10) { 
				
				if(initialHandshake) {
					if(myHNDPhase == 1) {
						myHNDPhase = 2;
					} else if(myHNDPhase == 3){
						myHNDPhase = 4;
					}
				} else if(myHNDPhase < 10) { //to be used by the first app-level usage of this channel after its creation
					myHNDPhase++;
				}

				log4j.debug("Unwrapping in readAndUnwrap(1):\n" + rau2_res);

				if(NioServer.isDebugEnabled) {
					log4j.debug("Currently operating in myPhase=" + myHNDPhase);
				}
			}
			status = rau2_res.getStatus();
			hsStatus = rau2_res.getHandshakeStatus();

		} while (hsStatus == HandshakeStatus.NEED_UNWRAP && status == Status.OK && rau2_res.bytesProduced() == 0); 
		
		if (hsStatus == HandshakeStatus.FINISHED) {
			if(!NioServer.USE_ENCRYPTION && peerNetData.hasRemaining() && NioServer.isDebugEnabled) {
				log4j.debug("Teleiwsa to handshake kai parolo pou den kanw katholou encryption, exw akoma data sto peerNetData.remaining()=" + peerNetData.remaining()+ ".");
			}
			if(NioServer.isDebugEnabled) {
				log4j.debug("Calling finishInitialHandshake() from readAndUnwrap():" + Arrays.toString(Thread.currentThread().getStackTrace()));
			}
			finishInitialHandshake();
		}

		// A peer close_notify starts our own close reply. -1 is returned before the buffers are
		// compacted or flipped.
		if (status == Status.CLOSED) {
			if(NioServer.isInfoEnabled)
				log4j.info("SSLChannel: Connection is being closed by peer.");
			shutdown = true;
			doShutdown();
			return -1;
		}

		peerNetData.compact();
		peerAppData.flip();
		
		// Any state other than NOT_HANDSHAKING or NEED_UNWRAP (task, wrap, finished) is driven at
		// once by doHandshake(). A mid-handshake EOF becomes an exception rather than -1.
		if (hsStatus != HandshakeStatus.NOT_HANDSHAKING && hsStatus != HandshakeStatus.NEED_UNWRAP) {
			if(NioServer.isInfoEnabled)
				log4j.info("Rehandshaking...1");
			int rehand = doHandshake(); 
			if (rehand== -1) {
				throw new IOException("SSL Handshake could not be finished. The connection was reset in the middle of the handshake.");
			}
		}
		return peerAppData.remaining();
	}

	
	///// EXTRACTION OPT

	private int rAU_1() throws IOException { 

		rau1_bytesRead = sc.read(peerNetData);
		if (rau1_bytesRead == -1) {
			try {
				engine.closeInbound();
			} catch (SSLException ex) {
				netData.position(netData.limit());
				log4j.warn("A truncation attack was detected. Details: ", ex); //this failure is part of shutdown checking, will be also checked on application layer, the protocol layer here does not need to care
				try {
					sc.close();
				} catch (IOException ioe2) {
					//not much to do here
				}
				return -1; // return -1 so app logic can immediately handle this peer as dead without delay
			}
			//apparently the main enigne buffer is ready to take some data, but there is nothing more coming from the peer app, so we can just return -1.
			if(peerNetData.position() == 0 || status == Status.BUFFER_UNDERFLOW) {
				return -1;
			}
		}

		peerAppData.clear();
		peerNetData.flip();
		return 0;
	}

	
	//this is the optimized version!
	private void rAU_2() throws IOException { 

		do {
			rau2_res = engine.unwrap(peerNetData, peerAppData);
			status = rau2_res.getStatus();
			hsStatus = rau2_res.getHandshakeStatus();

		} while (hsStatus == HandshakeStatus.NEED_UNWRAP && status == Status.OK && rau2_res.bytesProduced() == 0); 


		if (hsStatus == HandshakeStatus.FINISHED) {
			finishInitialHandshake();
		}
		
		// One more unwrap is tried when the first pass ended a handshake without producing
		// plaintext but records remain buffered.
		if (peerAppData.position() == 0 && status == Status.OK && peerNetData.hasRemaining()) {
			rau2_res = engine.unwrap(peerNetData, peerAppData);
			status = rau2_res.getStatus();
			hsStatus = rau2_res.getHandshakeStatus();

		}
	}


	private int rAU_3() throws IOException { 

		if (status == Status.CLOSED) {
			if(NioServer.isInfoEnabled)
				log4j.info("SSLChannel: Connection is being closed by peer.");
			shutdown = true;
			doShutdown();
			return -1;
		}

		peerNetData.compact();
		peerAppData.flip();

		if (hsStatus != HandshakeStatus.NOT_HANDSHAKING && hsStatus != HandshakeStatus.NEED_UNWRAP) {
			if(NioServer.isInfoEnabled)
				log4j.info("Rehandshaking...2");
			int rehand = doHandshake(); 
			if (rehand == -1) {
				throw new IOException("SSL Handshake could not be finished. The connection was reset in the middle of the handshake.");
			}
		}
		return peerAppData.remaining();
	}


	////// EXTRACTEND


	public int getLastWrapOutputLen() {
		return lastWrapOutputLen;
	}

	
	@Override
	public int write(ByteBufferArrayReactor srcReactor, long nowUs) throws IOException { // @nowUs is the time in microsecons which is used in minNoNagleLogic
		
		checkChannelStillValid();

		if (initialHandshake) {
			if(NioServer.isDebugEnabled)
				log4j.debug("Writing (SSLChannel.write()) was attempted before handshake completion. This is not allowed, will try to write() again later.");
			return 0;
		}

		if(NioServer.isTraceEnabled)
			{
			log4j.trace("Trying to write");
			}
		
		int rem = 0;

		// netData still holds unsent bytes from the last wrap. Without the no-Nagle mode nothing
		// new is wrapped until handleWrite() drains it, and 0 tells the caller no plaintext was
		// consumed.
		if ( netData.hasRemaining() ) {
			if (!useMyNoNagle || minNoNagleActive == false) { 
				// no unsent data anyway for noNagle or 
				//the current call won't make the leftover buffer any bigger because it won't have enough previuos leftovers (below maxmss) to allow a wrapping to happen
				return 0;
			}

			rem = netData.remaining();
			
			// Once a full segment is already waiting, wrapping more could not change what the next
			// flush sends.
			if(rem >= maxmss) { // no change to adding anything more to this one in the current call in case of noNagle
				return 0;
			}
		} 
		
		// clear() when empty. Otherwise compact() keeps the held-back bytes at the front so that
		// the new record follows them in order.
		if (rem == 0) {
			netData.clear();
		}else{
			netData.compact();
		}

		SSLEngineResult res = null;
		int maxElementsToWrite = srcReactor.markAllByteLength();

		try {
			res = engine.wrap(srcReactor.getByteBufferArray(), srcReactor.getElementOffset(), maxElementsToWrite, netData);
			
		}  catch(SSLException sslEx) {
			// The reactor's limit must be restored on both paths, or its buffers stay truncated
			// after a failed wrap.
			srcReactor.updateAndRestoreLimit();
			throw sslEx;
		}

		srcReactor.updateAndRestoreLimit();

		if(NioServer.isDebugEnabled && myHNDPhase < 10) {
			log4j.debug("Wrapping in write():\n" + res);
		}

		netData.flip();
		flushData(nowUs);
		
		lastWrapOutputLen = res.bytesProduced();

		// The return value counts plaintext consumed. The ciphertext length is kept separately in
		// lastWrapOutputLen.
		return res.bytesConsumed();
	}
	
	private void doShutdown() throws IOException {

		assert !netData.hasRemaining() : "Buffer was not empty."; //checks if called accidentally when there is still data to send

		// After closeOutbound(), wrapping the empty dummy buffer produces the close_notify record.
		// Once outbound is done, or after a failure, the socket is simply closed.
		if (asynchException == null && engine.isOutboundDone() == false) {
			// Begin socket close
			netData.clear();
			SSLEngineResult res;
			try {
				res = engine.wrap(dummy, netData);
			} catch (SSLException e) {
				//this means that the client connection went silent in the middle of the SSL closing, during the time that the server was trying to send the closing message, which is never going to be received by the client...
				log4j.warn("SSLChannel: Error during shutdown. The socket is probably dead, will now close the socket and forget about it. Details: ", e);
				try {
					sc.close();
				} catch (IOException e2) {
					//do nothing - we don't care
				}
				return;
			}
			if(NioServer.isInfoEnabled)
				log4j.info("Wrapping in doShutdown():\n" + res);
			netData.flip();
						
			flushData(System.nanoTime() / 1000);
		} else {
			if(NioServer.isInfoEnabled)
				log4j.info("SSLChannel: Outbound is done. Closing socket");
			try {
				sc.close();
			} catch (IOException e2) {
				
			}

			
		}
	}

	private void close() throws IOException {
		if(NioServer.isInfoEnabled)
			log4j.info("Shutting down SSL Channel");

		if (shutdown) {
			if(NioServer.isInfoEnabled)
				log4j.info("Shutdown already in progress");
		}else{
			shutdown = true;
			closed = true;
			asynchException = null;
			engine.closeOutbound();
			// When bytes are still queued, doShutdown() is not called here. It is left to the
			// write path, because doShutdown() expects netData to be empty.
			if(netData.hasRemaining()){ // pending data is left to flushData before the close notice can be sent
				if(NioServer.isInfoEnabled)
					log4j.info("SSLChannel.close(): There is some data left to be sent. Waiting for " + netData.remaining() + " bytes to be sent before closing.");
			}else{
				doShutdown();	
			}
		}
	}

	public void closeNow() throws IOException { //it will also ditch all unsent ssl data, which does not currently take into account remaining netData, as doShutdown does in close()
		if(NioServer.isInfoEnabled)
			log4j.info("Shutting down BROKEN SSL Channel" + ":" + lSpecs.getName() + " (" + "remote:" + (((InetSocketAddress)socketChannelContext.getSocketChannel().getRemoteAddress()).getHostString() + ")"));

		try {
			sc.close();
		} catch (IOException e2) {

		}
	}

	private void finishInitialHandshake() throws IOException {
		initialHandshake = false;
		
		if(NioServer.isInfoEnabled)
			log4j.info("Negotiated Cipher Suite:" + engine.getSession().getCipherSuite() + ". Protocol:" + engine.getSession().getProtocol());
		if (handShakingNeedsMoreWriting) {
			handShakingNeedsMoreWriting = false;
			log4j.warn("finishInitialHandshake() DROPPED MOREWRITING FLAG");
		}
		server.finishHandshake(socketChannelContext);
	}
	
	public boolean doesHandShakingNeedMoreWriting() {
		return handShakingNeedsMoreWriting;
	}
	
	// returns -1 only when an EOF was read from the other end, 1 otherwise
	private int doHandshake() throws IOException {

		// The loop ends only on FINISHED, a pending wrap flush, a wrap that now needs peer data,
		// or an unwrap. NEED_TASK loops again after the tasks have run.
		while (true) {
			if(NioServer.isDebugEnabled) {
				log4j.debug(hsStatus.toString());
			}
			
			switch (hsStatus) {
			case NOT_HANDSHAKING:
				assert(false) : "doHandshake() should never reach the NOT_HANDSHAKING state";
				return -1;
			case FINISHED:
				if (initialHandshake) {
					if(NioServer.isDebugEnabled) {
						log4j.debug("Calling finishInitialHandshake() from doHandShake():" + Arrays.toString(Thread.currentThread().getStackTrace()));
					}
					finishInitialHandshake();
				}
				return 1;
			case NEED_TASK:
				doTasks(); 
				break;
			case NEED_WRAP:
				// Handshake output is produced only into an empty netData. Pending bytes must be
				// flushed first by handleWrite().
				if (netData.hasRemaining()) {
					return 1; // Data to be sent already exists - leave it for flushData to take care of it
				}
				netData.clear();
				SSLEngineResult res = engine.wrap(dummy, netData); 

				if(NioServer.isDebugEnabled) {
					log4j.debug("Wrapping in doHandshake():\n" + res);

					if(initialHandshake && myHNDPhase == 2){
						myHNDPhase = 3;
					}
				}

				assert res.bytesProduced() != 0 : "No net data produced during handshake wrap.";
				assert res.bytesConsumed() == 0 : "App data consumed during handshake wrap.";
				hsStatus = res.getHandshakeStatus();
				netData.flip();

				int flushRes = flushData(System.nanoTime() / 1000);
				// A partial flush leaves the rest in netData and raises the flag, so the caller
				// keeps write interest until handleWrite() sends it.
				if (flushRes != ALLSENT) {
					if (!initialHandshake) {
						log4j.error("ERROR - FATAL THA SHKWSW TO MOREWRITING FLAG GIA RE-HANDSHAKE - OXI INITIAL HANDSHAKE - INVESTIGATE!");
					}
					handShakingNeedsMoreWriting = true; // cleared once the pending handshake data has been fully flushed or the handshake finishes
					log4j.warn("RAISED MOREWRITING FLAG");
					return 1;
				}

				if (hsStatus == HandshakeStatus.NEED_UNWRAP) {
					return 1;
				}
				break;
			case NEED_UNWRAP:
				int hnd_res = readAndUnwrap();
				// The flag is dropped only once a later flush has sent everything.
				if (initialHandshake && handShakingNeedsMoreWriting && lastFlushDataResult == ALLSENT) { // the pending handshake data has meanwhile been fully flushed
					handShakingNeedsMoreWriting = false;
					log4j.warn("doHandshake() DROPPED MOREWRITING FLAG" + ", hnd_res=" + hnd_res + ", hsStatus=" + hsStatus);						
				}
				// Only an EOF maps to -1. Every other outcome, including no progress, returns 1
				// and waits for the next read or write event.
				return (hnd_res == -1)? -1 : 1; 
			default:
				break;
			}
		}
	}

	public static enum HandleReadResult {
		READMORE, READNOMORE, EOF
	};
	
	public HandleReadResult handleRead() throws IOException {
		
		checkChannelStillValid();

		try {
			// While the initial handshake runs, a read event only drives the handshake.
			// Application data is never returned before it finishes.
			if (initialHandshake) {
				int hnd_res = doHandshake();
				return (hnd_res == -1)? HandleReadResult.EOF : HandleReadResult.READNOMORE; 
			}

			if (shutdown) {
				doShutdown();
				return HandleReadResult.READNOMORE;
			}
			
			// Plaintext that did not fit the last read()'s buffer is handed out before readAndUnwrap() clears it.
			int bytesUnwrapped = peerAppData.hasRemaining() ? peerAppData.remaining() : readAndUnwrap(); 
			
			if(bytesUnwrapped == -1) {
				assert engine.isInboundDone() : "End of stream but engine inbound is not closed";
				// returns if received FIN (clean shutdown). 
				return HandleReadResult.EOF; 
			}
			
			if(bytesUnwrapped == 0) {
				return HandleReadResult.READNOMORE;
			}
		} catch (IOException e) {
			// Storing the exception makes every later read or write fail in
			// checkChannelStillValid() with this cause.
			handleAsynchException(e);
			throw e;
		}

		return HandleReadResult.READMORE;
	}

	public void setLastWBL(int newWbl) {
		lastWriteBufLeftovers = newWbl;
	}

	public int getLastWBL() {
		return lastWriteBufLeftovers;
	}
	
	public int getNoNagleLeftoversSize() {
		return lastFlushDataResultLeftovers;
	}
	
	public void minNoNagleActive(boolean active) {
		minNoNagleActive = active;
	}

	public boolean isMinNoNagleActive() {
		return minNoNagleActive;
	}

	/**
	 * Reading the counter resets it, so each call returns the bytes written since the previous
	 * call.
	 */
	public long getResetWrittenBytesAcc() {
		long value = writtenBytesAcc;
		writtenBytesAcc = 0;
		return value;
	}

	public void setInititalWBefWriteValue(int wBefWrite) {
		this.wBefWrite = wBefWrite;  
	}
	
	public void resetWrittenBytesInThisNioServerWriteInvokationAcc() {
		writtenBytesInThisNioServerWriteInvokationAcc = 0;
	}

	// returns ALLSENT, ALLNONAGLE (only small noNagle leftovers kept back), FULLBUF (socket buffer full) or MYFULLBUF (line buffer space exhausted)
	private int flushData(long nowUs) throws IOException {
		assert netData.hasRemaining() : "Trying to write but netData buffer is empty";

		int ypol = 0;
		boolean restrictToMaxBytes = false;
		int maxBytes = 0;

		int remains = netData.remaining();
		
		int bufferSpaceRemaining = lSpecs.getBufferSpaceRemaining(wBefWrite + writtenBytesInThisNioServerWriteInvokationAcc);  
		
		if(bufferSpaceRemaining <= 0) {
			lastFlushDataResult = MYFULLBUF;
			return lastFlushDataResult;
		}
		
		// Rounding up means one flush may exceed the line's free space by up to maxmss - 1 bytes.
		// For example, 3000 free with maxmss 1448 gives 3 packets, so maxBytes is 4344.
		int maxPackets = (int) Math.ceil( ((double)bufferSpaceRemaining)/((double)maxmss));
		maxBytes = maxPackets*maxmss;   

		if (remains > maxBytes) {
			restrictToMaxBytes = true;
		} 

		if(useMyNoNagle && minNoNagleActive) {
			// A tail shorter than one segment is held back only while the previous flush ended
			// ALLNONAGLE and its delay has not run out. After any other result the timer reads
			// NOT_SET and the whole tail goes out now.
			if (remains < maxmss) {
				long expiredUs = getTimeToExpireNagleLeftovers(nowUs);
				if (expiredUs != NO_NAGLE_TIMEOUT_NOT_SET &&  expiredUs > 0) { // not expired yet
					lastFlushDataResult = ALLNONAGLE;
					return lastFlushDataResult;
				}
				ypol = 0;
			} else { // remains >= mss
				// restrict to bufferspace
				if (restrictToMaxBytes) {
					ypol = remains - maxBytes; 
				} else { // restrict to mss
					// Only whole segments are sent. For example, 3500 bytes with maxmss 1448 hold
					// back 604 and send 2896.
					ypol = remains % maxmss;
				}
			}
			if (ypol > 0) {
				// Lowering the limit hides the held-back tail from sc.write(). The limit is raised
				// by the same ypol once the write returns.
				netData.limit(netData.limit() - ypol);
			}	
		} else { // either not noNagle or inactive noNagle, restricted check
			if (restrictToMaxBytes) {
				ypol = remains - maxBytes; 
				netData.limit(netData.limit() - ypol);
			}
		}
			
		int written;

		try {
			written = sc.write(netData);
		} catch (IOException ioe) {
			// Marking netData empty on failure keeps later calls from resending a partial record.
			// The pending bytes are dropped.
			netData.position(netData.limit());
			throw ioe;
		}

		//restore
		
		if (restrictToMaxBytes || (useMyNoNagle && minNoNagleActive && ypol > 0)) {
			netData.limit(netData.limit() + ypol);
		}
		
		if(NioServer.isTraceEnabled) {
			log4j.trace("Written to socket: " + written);
		}
		
		writtenBytesInThisNioServerWriteInvokationAcc += written;
		
		if (useMyNoNagle && written > 0) { 
			writtenBytesAcc += written;
			// The hold-back window restarts only when bytes actually left. A zero-byte write keeps
			// the old deadline.
			lastWriteOperationNoNagleExpirationUs = nowUs + noNagleMinDelayUs; 
		} 
		
		lastFlushDataResultLeftovers = netData.remaining(); 

		if(NioServer.chartSampler.isCPActive()) {
			NioServer.chartSampler.sample(lSpecs.getName() + "@NoNagleLeftovers", getNoNagleLeftoversSize());
		}
		
		if (netData.hasRemaining()) {
			if (restrictToMaxBytes) {
				lastFlushDataResult = MYFULLBUF;
				return lastFlushDataResult;
			} else if (useMyNoNagle && minNoNagleActive) {
				// The socket took less than was offered, so the leftover is more than the
				// deliberately held-back tail.
				if (written < remains-ypol) {
					lastFlushDataResult = FULLBUF;
					return lastFlushDataResult;
				}
				lastFlushDataResult = ALLNONAGLE;
				return lastFlushDataResult;
			} else {
				lastFlushDataResult = FULLBUF;
				return lastFlushDataResult;
			}
			
		}
		lastFlushDataResult = ALLSENT;
		return lastFlushDataResult;
	}

	public int getLastFlushDataResult() {
		return lastFlushDataResult;
	}

	/**
	 * Returns false only when the flush completed and no handshake or shutdown step followed.
	 * Every other outcome returns true.
	 */
	public boolean handleWrite(long nowUs) throws IOException {

		checkChannelStillValid();

		try {
			int flushReturnValue = flushData(nowUs);

			if(flushReturnValue == ALLSENT || flushReturnValue == ALLNONAGLE) {
				if (initialHandshake) {
					if (doHandshake() == -1) {
						throw new IOException("SSL Handshake could not be finished. The connection was reset in the middle of the handshake.");
					}
					return true;
				}
				if (shutdown) {
					doShutdown();
					return true;
				}
			} else if (flushReturnValue == FULLBUF || flushReturnValue == MYFULLBUF) {
				return true; // stop flushing here, handleWrite will be called again when there is space to write
			} else {
				log4j.warn("SSLChannel.handleWrite(): flushData() returned an unexpected value:#" + flushReturnValue + "#. This should not have happened normally. Please report this message to the dev team.");
				return true;
			}

		} catch (IOException e) {
			handleAsynchException(e);
			throw e;
		}
		return false;
	}

	private void handleAsynchException(IOException e) {
		asynchException = e;
		if(log4j.isInfoEnabled())
			log4j.info("About to call engine.closeOutBound() in handleAsynchException().");
		engine.closeOutbound();
	}

	private void doTasks() {
		Runnable task;
		while ((task = engine.getDelegatedTask()) != null) {
			task.run(); // delegated tasks are run synchronously
		}
		// The status is refreshed because running the tasks changes what the engine needs next.
		hsStatus = engine.getHandshakeStatus();
	}

	//CP methods
	public boolean nagleLeftoversHaveExpired(long nowUs) { //@nowUs is in microseconds

		// Held-back bytes count as expired once the deadline is reached, or at once when the
		// minimum delay is switched off.
		if(lastFlushDataResult == ALLNONAGLE && (!minNoNagleActive || nowUs >= lastWriteOperationNoNagleExpirationUs) ) {
			return true;
		}
		return false;
	}
	
	public long getTimeToExpireNagleLeftovers(long nowUs) {  // @nowUs is in microseconds
		
		if(lastFlushDataResult == ALLNONAGLE) {
			// A negative result means the held-back bytes may go now. NO_NAGLE_TIMEOUT_NOT_SET
			// means none are being held back.
			return minNoNagleActive? (lastWriteOperationNoNagleExpirationUs - nowUs) : -1; // -1 means eternity if no minDelay config is enabled
		}
		return NO_NAGLE_TIMEOUT_NOT_SET; 
	}

	public boolean haveBigLeftovers() {

		if (lastFlushDataResultLeftovers >= maxmss) {
			return true;
		}
		return false;
	}
	
	/**
	 * In the active no-Nagle mode small leftovers are left to the timer instead of being reported
	 * here.
	 */
	public boolean haveAndCareAboutSmallLeftovers() {

		if(useMyNoNagle && minNoNagleActive) {
			return false; //These should be dealt with by the timer immediately, when they arrive
		}
		
		if (lastFlushDataResultLeftovers > 0) {
			return true;
		}
		return false;
	}

	public void setLastFlushDataResult(int state) {
		lastFlushDataResult = state;
	}

	public boolean getMinNoNagleActive() {
		return minNoNagleActive;
	}

	public void incrWrittenBytesAcc(int bytesWritten) {
		writtenBytesAcc += bytesWritten;
	}

	public long getNoNagleMinDelayUs() {
		return noNagleMinDelayUs;
	}

	public void setLastWriteOperationNoNagleExpirationUs(long newExpirationUs) {
		lastWriteOperationNoNagleExpirationUs = newExpirationUs; 	
	}

	public void setLastFlushDataResultLeftovers(int leftovers) {
		lastFlushDataResultLeftovers = leftovers;
	}

	/**
	 * peerNetData is in write mode here, so any position above zero means bytes have been received
	 * but not yet consumed.
	 */
	public boolean peerNetDataHasMoreData() {

		if (peerNetData.position() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * This copies raw peerNetData bytes without the engine, from a buffer that must be in write
	 * mode. Bytes that do not fit in dst are compacted back for the next call.
	 */
	public int readFirstPlaintextDataFromPeerNetData(ByteBuffer dst) {
		peerNetData.flip();
		
		int srcSize = peerNetData.remaining();
		int dstFreeSpace = dst.remaining();
		
		
		if(dstFreeSpace < srcSize) {
			for (int i = 0; i < dstFreeSpace; ++i) {
				dst.put(peerNetData.get());
			}
			peerNetData.compact();
			if(NioServer.isDebugEnabled) {
				log4j.debug("Hey hey I just read " + dstFreeSpace + " bytes directly from the peerNetData! AND there are still " + peerNetData.position() + "bytes in perrNetData waiting to be read!");
			}
			return dstFreeSpace;
		} else {
			dst.put(peerNetData);
			peerNetData.clear();
		}
		if(NioServer.isDebugEnabled) {
			log4j.debug("Hey hey I just read " + srcSize + " bytes directly from the peerNetData!");
		}
		return srcSize;
	
	}
	
	public SSLSession getSession() {
		return engine.getSession();
	}

	public long getTotalLeftoverBytes() {
		return leftoversCalculator.getTotalLeftoverBytes();
	}

}
