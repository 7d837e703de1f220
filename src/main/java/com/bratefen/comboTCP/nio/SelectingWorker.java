/*
 * Runs one selector thread that owns a set of bonded TCP legs. It listens on each assigned leg's
 * port and accepts one connection per listening socket, or completes an outgoing connect, then
 * hands the socket to an SSLChannel for the handshake. After that it reads framed chunks into a
 * queue for the S2F worker and writes queued packets out for the F2S worker. Other threads never
 * touch the selector keys directly: they post ChangeRequest objects to pendingChanges, which the
 * loop applies before each select, and they collect add/remove and handshake notices from queues
 * this class fills. Role levels are shared by all instances through static state: a handshake on a
 * lower role lowers currentRoleLevel and makes every selector drain legs above it, and losing the
 * last leg at that level raises it again. Periodic tasks check handshake, read, drain and
 * pending-connect deadlines, service reconnect requests and switch the adaptive minimum no-Nagle
 * mode per channel.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.connRequesting.ConnectionRequestManager;
import com.bratefen.comboTCP.nio.connRequesting.ServerConnectionRequestManager;
import com.bratefen.comboTCP.nio.debug.KMPMatch;
import com.bratefen.comboTCP.nio.exceptions.InvalidChunkLenException;
import com.bratefen.comboTCP.nio.latency.LatencyProbe;
import com.bratefen.comboTCP.nio.latency.LatencyProbeSession;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.comboTCP.nio.sslPack.ssl.SSLChannel;
import com.bratefen.comboTCP.nio.sslPack.ssl.SSLChannelFactory;
import com.bratefen.comboTCP.socketUtils.ByteBufferArrayReactor;
import com.bratefen.comboTCP.socketUtils.NativeSocketOpts;
import com.bratefen.combox.authority.utils.AuthUtils;
import com.bratefen.commonUtils.IPv4Utils;
import com.bratefen.commonUtils.TextFileUtils;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import javax.naming.InvalidNameException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Runnable, so a dedicated thread runs the loop in run(). Work from other threads reaches the loop
 * through the concurrent queues and wakeupSelector, not through the selector's keys.
 */
public class SelectingWorker implements Runnable {

	private static final AsyncLogger log4j = AsyncLogger.getRootLogger();

	/**
	 * Receives one-line summaries of leg lifecycle events, alongside the detailed root log.
	 */
	private static final AsyncLogger bondingSummaryLogger = AsyncLogger.getLogger("bondingSummaryLogger");

	
	/**
	 * Static and volatile, so one flag is seen by every worker thread; the shown code only reads
	 * it, through isNowForwarding.
	 */
	protected static volatile boolean nowForwarding = false;

	/**
	 * Contexts of connected legs that have not yet been torn down. handleBrokenConnection uses
	 * membership here to run its teardown once per context, and closeActiveSocketChannels closes
	 * whatever is left on stop.
	 */
	private final HashSet<SocketChannelContext> activeSlowSockets = new HashSet<>();
	
	
	
	// Counters per role for keeping tab of active connections
	protected static final HashMap<Integer, LongAdder> roleToActiveConnectionCounts = new HashMap<>();
	/**
	 * Process-wide counters shared by all instances, bumped through incPacketsDropped and
	 * incPacketsMarked; LongAdder keeps concurrent increments from many threads cheap.
	 */
	protected static final LongAdder packetsDropped = new LongAdder();
	protected static final LongAdder packetsMarked = new LongAdder();
	
	/**
	 * Lowest role number among legs allowed to stay up, shared by every worker and starting at -1.
	 * Legs with a role above it are drained and closed, and reconnects are only requested for
	 * roles at or below it. roleToActiveConnectionCounts above counts handshake-completed legs per
	 * role and must already hold an entry for every role, since its get() results are used without
	 * a null check.
	 */
	protected static volatile int currentRoleLevel = -1;

	// Debug counters for empty reads/writes (the "tzoufia" reports)
	private static final LongAdder tzoufiaReads = new LongAdder();
	/**
	 * Counts of read and write passes that moved no bytes, summed over all workers; each hit is
	 * logged and the running total is appended to a file.
	 */
	private static final LongAdder tzoufiaWrites = new LongAdder();
	

	/**
	 * Bumped by requestRoleLevelReviewForAllSelectors. Each worker compares it with its own copy,
	 * so any number of bumps between two loop passes leads to one review per worker.
	 */
	private static final AtomicInteger requestForGracefulDisconnectionsGlobalUpdateNumber = new AtomicInteger(0);
	/**
	 * Legs handed to this worker, kept only to build the thread name in setThreadName.
	 */
	private final List<LineSpecs> selectorAssignedLegs = new ArrayList<>();
	/**
	 * Filled by assignLeg from any thread and drained on the selector thread, which alone touches
	 * selectorAssignedLegs and the selector.
	 */
	private final ConcurrentLinkedQueue<LineSpecs> newLegAssignmentRequests = new ConcurrentLinkedQueue<>();
	
	// The selector we'll be monitoring
	private final Selector selector;

	/**
	 * Interest-set changes from any thread, applied only by updateInterests on the selector
	 * thread. It is a deque so that parked requests that are not yet due can be put back ahead of
	 * newer ones.
	 */
	private final ConcurrentLinkedDeque<ChangeRequest> pendingChanges = new ConcurrentLinkedDeque<ChangeRequest>();
	/**
	 * Outgoing connects that have not finished; checkPendingConnectionsTimeouts closes entries
	 * past their expiration, and finishConnection or any teardown removes them.
	 */
	private final HashSet<SocketChannelContext> pendingConnectionsList = new HashSet<SocketChannelContext>();
	/**
	 * Line spec of the latest channel per port, used for logging and for the pending-connect
	 * timeout lookup. accept and initSlowClient remove an older entry with the same port before
	 * adding, so the map holds one channel per port.
	 */
	private final HashMap<SocketChannel, LineSpecs> lastSlowSocketChannelLineSpecs = new HashMap<SocketChannel, LineSpecs>();
	/**
	 * Legs marked by requestGracefulDisconnectionForBackupChannels because their role is above
	 * currentRoleLevel. finishConnection and finishHandshake close these instead of bringing them
	 * up, and handleBrokenConnection removes them.
	 */
	private final HashSet<SocketChannelContext> channelsToGracefullyDisconnect = new HashSet<SocketChannelContext>();
	/**
	 * UDP latency probe sessions keyed by the leg's port; an entry is added when a handshake
	 * completes and removed when that leg breaks.
	 */
	private final HashMap<Integer, LatencyProbeSession> activeProbeSessions = new HashMap<Integer, LatencyProbeSession>();
	/**
	 * Listening channels still waiting for their one connection; accept removes the channel it
	 * closes, and stop closes the rest.
	 */
	private final ArrayList<ServerSocketChannel> slowServerSocketChannelList = new ArrayList<>();
	
	
	/**
	 * Add/remove notices for the primary selector. finishConnection, accept and
	 * handleBrokenConnection put the same request object on all three notice queues, and each
	 * consumer drains its own through a populateListWith method.
	 */
	private final ConcurrentLinkedQueue<ActiveSlowSocketUpdateRequest> primarySelectorSlowSocketUpdates = new ConcurrentLinkedQueue<>();

	/**
	 * Notice queues for the two worker threads, filled alongside primarySelectorSlowSocketUpdates
	 * and each followed by a notify call to its worker.
	 */
	private final ConcurrentLinkedQueue<ActiveSlowSocketUpdateRequest> s2FBekhoSlowSocketUpdates = new ConcurrentLinkedQueue<>();
	private final ConcurrentLinkedQueue<ActiveSlowSocketUpdateRequest> f2SBekhoSlowSocketUpdates = new ConcurrentLinkedQueue<>();
	/**
	 * Contexts whose handshake has completed, drained by the F2S worker through
	 * populateListWithF2SBekhoHandshakeUpdates.
	 */
	private final ConcurrentLinkedQueue<SocketChannelContext> f2SBekhoHandshakeCompletedUpdates = new ConcurrentLinkedQueue<>();
	/**
	 * Decoded chunks produced by readFromSlowSSL and taken one at a time through getDecapsedChunk.
	 */
	private final ConcurrentLinkedQueue<ChunkDataEvent> decapsedChunksQueue = new ConcurrentLinkedQueue<>();
	
	/**
	 * Queues and paces reconnect requests: scheduleReconnects submits to it, markReconnectSucceded
	 * clears a request, and serviceConnectionRequests runs each period.
	 */
	private final ConnectionRequestManager connReqMan;


	/**
	 * This worker's copy of the global update number; a mismatch triggers
	 * requestGracefulDisconnectionForBackupChannels.
	 */
	private int  requestForGracefulDisconnectionsCurrentSelectorUpdateNumber = 0;

	/**
	 * Next ms time the adaptive no-Nagle check may run.
	 */
	private long nextMinNoNagleAdaptiveCheckExpiration = 0L;
	/**
	 * Time of the last adaptive check, used as the start of the rate period. It is zero before the
	 * first check, so the first rate is spread over the whole monotonic clock value.
	 */
	private long lastMinNoNagleAdaptiveCheckMs = 0L;
	
	
	/**
	 * Four-byte direct buffers, one probe value each, reused for every probe since only the
	 * selector thread touches them.
	 */
	private final ByteBuffer probesReadBuffer;
	private final ByteBuffer probesWriteBuffer;

	
	/**
	 * Holds the reactor of the channel being written in the current writeToSlowSSL pass.
	 */
	private ByteBufferArrayReactor writeBBufReactor;

	private final int id;
	protected final SelectorDirector director;
	private static final String THREAD_NAME_PREFIX = "Sel";
	/**
	 * Placeholder name until the constructor sets the prefix plus id; setThreadName later appends
	 * the sorted leg ids.
	 */
	private String threadName = THREAD_NAME_PREFIX + "x#a,b,c";
	/**
	 * Set from any thread by requestServiceStop and checked once at the top of each loop pass, so
	 * a stop takes effect within one pass.
	 */
	private volatile boolean serviceStopRequested = false;
	/**
	 * Next ms deadline for runPeriodicTasks; starting at construction time makes the first
	 * periodic run happen on the first pass after that millisecond.
	 */
	private long nextOlaOPPeriodicCheckExpiration = 0;
	
	/**
	 * Set when stopService finishes or when select or key handling throws IOException; read by
	 * others through isServiceTerminated.
	 */
	private volatile boolean serviceTerminated = false;
	
	/**
	 * Supplies reusable ChunkDataEvent objects to each channel's chunk reader.
	 */
	private final ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator;
	
	
	protected final S2FBekhoWorker s2FWorker;
	protected final F2SBekhoWorker f2SWorker;
	
	/**
	 * Holds requests taken from pendingChanges that are not yet due during one updateInterests
	 * call; they are moved back or dropped before that call returns, unless a bad key stops the
	 * drain.
	 */
	private final ArrayDeque<ChangeRequest> updateInterestsInternalQueue = new ArrayDeque<>();
	/**
	 * Which read branch the last readFromSlowSSL pass took: 0 none, 1 plaintext left in the SSL
	 * channel, 2 a direct socket read; only logged.
	 */
	private int dbgReadPathTaken;
	/**
	 * Trace text from the end of the previous writeToSlowSSL call, printed when a later call finds
	 * the reactor empty.
	 */
	private StringBuffer lastSb = new StringBuffer();
	
	/**
	 * Monitor used by writeToSlowSSL for channels that have no queue.
	 */
	private Object noQueueLock = new Object();
	
	/**
	 * Last µs time a zero-byte write was described in detail; with the 5,000,000 µs constant, such
	 * detail is built at most once every 5 s per worker.
	 */
	private long tzfsbLastReportedUs = 0L;
	private static final long MINTZFSBREPORTINTERNVALUS = 5_000_000L;
	
	
	// Constructor
	public SelectingWorker(	SelectorDirector 								director,
							S2FBekhoWorker 									s2FWorker,
							F2SBekhoWorker 									f2SWorker,
							ReusableObjectAllocator<ChunkDataEvent> 		chunkDataEventAllocator,
							int 											id) 						throws IOException {
		
		// Stores the collaborators; opening the selector is the only step that can throw, and its
		// IOException reaches the caller unchanged.
		this.director 				= director;
		this.s2FWorker 				= s2FWorker;
		this.f2SWorker 				= f2SWorker;

		try {
			this.selector = SelectorProvider.provider().openSelector();
		} catch (IOException e) {
			throw e;
		}

		
		// Name is the prefix plus id, e.g. id 3 gives Sel3#, until legs are assigned.
		this.threadName = THREAD_NAME_PREFIX + id + "#";
		this.id = id;
		
		long nowms = System.nanoTime()/1_000_000L;
		this.nextOlaOPPeriodicCheckExpiration = nowms;
		
		
		// Server side connection request handling
		this.connReqMan = new ServerConnectionRequestManager(this);


		// Probe datagrams carry exactly one 4-byte int holding a sequence id and a hold time.
		this.probesReadBuffer = ByteBuffer.allocateDirect(4);
		this.probesWriteBuffer = ByteBuffer.allocateDirect(4);

		this.chunkDataEventAllocator = chunkDataEventAllocator;
	}

	public int getId() {
		return this.id;
	}
	
	/**
	 * Loop of the selector thread: each pass checks for a stop, runs handed-over tasks, runs
	 * periodic tasks when due, applies interest changes, selects and dispatches ready keys, and
	 * finally throttles reading if the decoded backlog is too large. It returns only after a stop
	 * request.
	 */
	public void run() {
		Thread.currentThread().setName(threadName);

		// Set my thread priority based on the STPRIO Parameter
		int SETPRIO = NioServer.STPRIO;
		if (NioServer.isInfoEnabled) log4j.info("Setting " + Thread.currentThread().getName() + " thread's priority to " + SETPRIO + ".");
		// STPRIO must lie in Thread's 1 to 10 range, or setPriority throws
		// IllegalArgumentException.
		Thread.currentThread().setPriority(SETPRIO);


		// setDefaultUncaughtExceptionHandler is static, so this handler covers every thread in the
		// JVM that has none of its own, and each worker that starts replaces it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				log4j.fatal("An uncaught exception has been thrown in Thread " + t.getName() + ":\n", e);
			}			
		});

		long nowms = 0L;
		long nowUs = 0L;
		boolean reuseNowms = true;
		
		while (true) {
			if (serviceStopRequested) {
				stopService();
				return;
			}

			runConditionalTasks();

			nowUs = System.nanoTime()/1_000L;
			nowms = nowUs/1_000L;
			
			// false means periodic tasks ran and may have taken time, so nowms is read again.
			reuseNowms = checkPeriodicTasks(nowms);
			if (!reuseNowms) {
				//Some codepath took long time...
				nowms = System.nanoTime()/1_000_000L;
			}

			// Update Interests.
			long minNoNagleTimeoutUs = updateInterests(nowUs);

			// Wait for events.			
			doSelect(minNoNagleTimeoutUs);

			//Restrict FastQueueSize if needed
			restrictFastQueueSize();
		}
	}

	/**
	 * Work handed over by other threads, run at the top of every pass before any select.
	 */
	protected void runConditionalTasks() {
		runCommonConditionalTasks();
		runNonPrimaryConditionalTasks();
	}

	/**
	 * Both steps act only when their input changed: the leg queue is non-empty, or the global
	 * update number moved.
	 */
	protected void runCommonConditionalTasks() {
		serviceLegAssignmentRequests();			// Processing newly assigned legs (Bekho->Selector)
		processGracefulDisconectionUpdates();	// Processing higher currentRoleLevel updates (Director->Selector).
	}

	/**
	 * Does nothing in this class.
	 */
	private void runNonPrimaryConditionalTasks() {
		// NOP at Plain Selectors
	}
	
	/**
	 * Runs the periodic tasks when nowms is past the deadline and moves the deadline
	 * PERIOD_INTERVAL ahead of now rather than of the old deadline, so a late pass does not cause
	 * a burst of catch-up runs. Returns true when nothing ran.
	 */
	private boolean checkPeriodicTasks(long nowms) {
		if (nowms > nextOlaOPPeriodicCheckExpiration) {
			nextOlaOPPeriodicCheckExpiration = nowms + NioServer.PERIOD_INTERVAL;
			runPeriodicTasks(nowms);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Hook that subclasses override to add tasks; here it runs only the simple selector tasks.
	 */
	protected void runPeriodicTasks(long nowms) {						// override-Polymorphism
		runSimpleSelectorPeriodicTasks(nowms);
	}	
	
	/**
	 * Order: close timed-out connected legs, close timed-out pending connects, start queued
	 * reconnects, then recompute no-Nagle mode, so a connect closed in the second step can be
	 * picked up by the third in the same period.
	 */
	protected void runSimpleSelectorPeriodicTasks(long nowms) {
		checkSocketTimeouts(nowms);
		checkPendingConnectionsTimeouts(nowms);		
		processPendingConnections(nowms);
		calculateMinNoNagleActive(nowms);
	}
	
	// Change request ops OP_NO_READ, OP_NO_WRITE and OP_NO_CONNECT clear the READ, WRITE and CONNECT interest respectively.
	@SuppressWarnings("unused")
	private long updateInterests(long nowUs) {
		// Applies pendingChanges on the selector thread, where interestOps changes do not race
		// with select. Requests not yet due are parked, and the shortest wait until one is due is
		// returned in µs, or -1 when none is waiting. Null sockets, missing keys and invalid keys
		// are logged and skipped.
		long minNoNagleTimeoutUs = -1L;
		
		if (pendingChanges.isEmpty()) {
			return minNoNagleTimeoutUs;
		}
		
		ChangeRequest change;
		while (true) {
			if (pendingChanges.isEmpty()) {
				// Runs once pendingChanges is empty: pollLast plus addFirst puts parked requests
				// back in their original order, e.g. parked a,b,c return as a,b,c ahead of
				// anything queued later. A parked request is dropped when its key already has
				// OP_WRITE, and the first null socket, missing key or invalid key ends the drain
				// with the rest left parked for the next call.
				while (!updateInterestsInternalQueue.isEmpty()) {
					change = updateInterestsInternalQueue.pollLast();
					if (change.socket == null) {
						log4j.warn("Avoided catastrophical null pointer exceptions. Checkpoint-30.");
						return minNoNagleTimeoutUs;
					}
					SelectionKey key = ((SelectableChannel) change.socket).keyFor(selector);
					if (key == null) {
						log4j.warn("Avoided catastrophical null pointer exceptions. Checkpoint-32.");
						return minNoNagleTimeoutUs;
					}
					if (!key.isValid()) {
						log4j.warn("PROSOXH PROSOXH INVALID KEY STO CHANGEREQUESTS Checkpoint-30 WOW *****");
						return minNoNagleTimeoutUs;
					}
					if ((key.interestOps() & SelectionKey.OP_WRITE) != SelectionKey.OP_WRITE) {
						// Re-queue the deferred change while the write interest is off
						pendingChanges.addFirst(change);
					}
				}
				
				return minNoNagleTimeoutUs;
			}
			
			change = pendingChanges.poll();
			
			// Keeps the smallest remaining wait: with two parked requests due in 800 µs and 300
			// µs, 300 is returned.
			if (!change.isDueUs(nowUs)) {
				long howLongToDueDateUs = change.howLongToDueDateUs(nowUs);
				if (minNoNagleTimeoutUs < 0L || minNoNagleTimeoutUs > howLongToDueDateUs) {
					minNoNagleTimeoutUs = howLongToDueDateUs;
				}
				updateInterestsInternalQueue.add(change);
				continue;
			}

			switch (change.type) {
			case CHANGEOPS:
				if (change.socket == null) {
					log4j.warn("Avoided catastrophical null pointer exceptions. Checkpoint-1.");
					continue;
				}
				SelectionKey key = ((SelectableChannel) change.socket).keyFor(selector);
				if (key == null) {
					log4j.warn("Avoided catastrophical null pointer exceptions. Checkpoint-2.");
					continue;
				}
				if (!key.isValid()) {
					log4j.warn("PROSOXH PROSOXH INVALID KEY STO CHANGEREQUESTS WOW *****");
					continue;
				}
				// OP_NO_READ, OP_NO_WRITE and OP_NO_CONNECT clear one bit, and OP_READ and OP_WRITE set one
				// bit. Any other value replaces the whole interest set.
				if (change.ops == ChangeRequest.OP_NO_READ) {
					key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
				} else if (change.ops == SelectionKey.OP_READ) {
					key.interestOps(key.interestOps() | SelectionKey.OP_READ);
				} else if (change.ops == ChangeRequest.OP_NO_WRITE) {
					key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
				} else if (change.ops == SelectionKey.OP_WRITE) {
					key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
				} else if (change.ops == ChangeRequest.OP_NO_CONNECT) {
					key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
				} else {
					key.interestOps(change.ops);
				}
				break;

			case MASSCHANGEOPS:
				// Only SocketChannel keys change, so listeners and UDP probe channels keep their
				// interests. Only OP_NO_READ and OP_READ are acted on here.
				Set<SelectionKey> allKeys = selector.keys();
				for (SelectionKey keyIt : allKeys) {
					key = keyIt;
					if (key == null) {
						log4j.warn("Avoided catastrophical null pointer exceptions. Checkpoint-20.");
						continue;
					}
					if (!key.isValid()) {
						log4j.warn("PROSOXH PROSOXH INVALID KEY STO CHANGEREQUESTS Checkpoint-20 WOW *****");
						continue;
					}
					// Ops values other than OP_NO_READ and OP_READ pass over every key without
					// changing anything.
					if (change.ops == ChangeRequest.OP_NO_READ) {
						if (key.channel() instanceof SocketChannel) {
							key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
						}
					} else if (change.ops == SelectionKey.OP_READ) {
						if (key.channel() instanceof SocketChannel) {
							key.interestOps(key.interestOps() | SelectionKey.OP_READ);
						}
					}
				}
				break;
			// Registration is queued rather than done by the caller, so register runs on the
			// thread that selects; the attachment is the SocketChannelContext.
			case REGISTER:
				try {
					((SocketChannel) change.socket).register(selector, change.ops, change.getAttachment());
				} catch (ClosedChannelException cce) {
					// change.getAttachment() is the SocketChannelContext
					SocketChannelContext socketChannelContext = (SocketChannelContext) change.getAttachment();
					SocketChannel sc = socketChannelContext.getSocketChannel();
					LineSpecs ls = socketChannelContext.getLineSpecs();
					SelectionKey oldKey = sc.keyFor(selector);
					// A connect whose channel closed before registration is retried only if its
					// role is still wanted; in both cases the pending entry is removed and the
					// channel closed.
					if (ls.getRole() <= currentRoleLevel) {
						scheduleReconnects(ls);
					}
					handleBrokenUnfinishedConnection(oldKey);
				}
				break;
			}
		}
	}
	
	
	
	/**
	 * Timeout in ms for a select with nothing pending; protected so subclasses can change it.
	 */
	protected long getSelectTimeout() {
		return 500L;
	}
	
	
	/**
	 * Waits for ready keys, then handles each one by readiness: connect completion, accept, read,
	 * then write. An IOException from select or from handling a key marks the worker terminated
	 * and ends this pass, while a CancelledKeyException is logged by channel type and the channel
	 * torn down.
	 */
	private void doSelect(long minNoNagleTimeoutUs) {
		// Wait for an event one of the registered channels
		minNoNagleTimeoutUs = 1L;
		
		try {
			// With the parameter set to 1 just above, each select waits at most 1 ms, so queued
			// and parked changes are looked at roughly every millisecond even without a wakeup.
			if (minNoNagleTimeoutUs < 0L) {
				this.selector.select(getSelectTimeout());
			} else {
				this.selector.select(1L);
			}
		} catch (ClosedSelectorException e) {
			// The most probable reason is that we just issued a selector.close()
			log4j.warn("Closed Selector Exception while Selecting. Details: ", e);
			this.serviceTerminated = true;
			return;
		} catch (IOException e) {
			log4j.warn("IOException while Selecting. Details: ", e);
			this.serviceTerminated = true;
			return;
		}
		
		
		// Iterate over the set of keys for which events are available
		Iterator<SelectionKey> selectedKeysIter = selector.selectedKeys().iterator();
		while (selectedKeysIter.hasNext()) {
			SelectionKey key = selectedKeysIter.next();
			// Removed from the selected set before handling, so a key is only seen again when a
			// later select reports it ready.
			selectedKeysIter.remove();

			try{
				// Keys cancelled after the select ran are logged with their remote port and
				// skipped.
				if (!key.isValid()) {
					SelectableChannel selChan = key.channel();
					if (selChan instanceof SocketChannel) {
						log4j.error("Invalid key for socketChannel:" + ((SocketChannel)selChan).socket().getPort());
					} else {
						log4j.error("Invalid key for DatagramChannel:" + ((DatagramChannel)selChan).socket().getPort());
					}
					continue;
				}


				// Listening and probe channels are registered without an attachment, so this is
				// null for them; casting null succeeds and the accept branch does not use it.
				SocketChannelContext socketChannelContext = (SocketChannelContext)key.attachment();
				// Check what event is available and deal with it
				if (key.isConnectable()) {
					// true means the key was closed inside finishConnection, so no read or write
					// is tried on it.
					boolean reConnectReq = finishConnection(key, socketChannelContext);
					if (reConnectReq) {
						continue;
					}

				} else if (key.isAcceptable()) {
					accept(key);
					continue;
				}

				// Readiness alone is not enough; the key must also still have the operation in its
				// interest set.
				if (key.isReadable() && (key.interestOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
					// A broken connection has already had its key cancelled, so the write step is
					// skipped.
					boolean connectionBroken = read(key, socketChannelContext);
					if (connectionBroken) {
						continue;
					}
				}

				if (key.isWritable() && (key.interestOps() & SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE) {
					write(key, socketChannelContext);
				}		

			} catch (CancelledKeyException ceX) {
				// The LineSpecs lookup differs by type: socket channels by channel in
				// lastSlowSocketChannelLineSpecs, listeners and probe channels by local port in
				// NioServer.lineHashTable.
				String errorMsg;
				Channel channel = key.channel();
				if (channel instanceof SocketChannel) {
					LineSpecs ls = lastSlowSocketChannelLineSpecs.get(key.channel());
					errorMsg = "Caught CancelledKeyException for socketChannel " + (ls==null? "null" : ls.getName()) + ". Will now try to close channel properly.";
					if (NioServer.isInfoEnabled) log4j.info(errorMsg);
					bondingSummaryLogger.info(errorMsg);
				} else if (channel instanceof ServerSocketChannel) {
					int port = ((ServerSocketChannel)channel).socket().getLocalPort();
					LineSpecs ls = NioServer.lineHashTable.get(port);
					errorMsg = "Caught CancelledKeyException for serverSocketChannel " + (ls==null? "null" : ls.getName() + ":");
					if (NioServer.isInfoEnabled) log4j.info(errorMsg + ceX);
					bondingSummaryLogger.info(errorMsg);
				} else if (channel instanceof DatagramChannel) {
					int port = ((DatagramChannel)channel).socket().getLocalPort();
					if (port >= 0) {
						LineSpecs ls = NioServer.lineHashTable.get(port);
						errorMsg = "Caught CancelledKeyException for DatagramChannel " + (ls==null? "null" : ls.getName()) + ". Will now try to close channel properly.";
						if (NioServer.isInfoEnabled) log4j.info(errorMsg);
						bondingSummaryLogger.info(errorMsg);
					} else {
						errorMsg = "Caught CancelledKeyException for a DatagramChannel we could not determine...";
						log4j.warn(errorMsg);
						bondingSummaryLogger.warn(errorMsg); 
					}
				} else {
					errorMsg = "Caught CancelledKeyException for a channel of this unexpected class: " + channel.getClass().getCanonicalName();
					log4j.warn(errorMsg);
					bondingSummaryLogger.warn(errorMsg);
				}
				// handleBrokenConnection acts only on SocketChannel keys; for listener and
				// datagram keys this call does nothing.
				handleBrokenConnection(key);

			} catch (IOException e) {
				log4j.warn("IOException while processing SelectedKeys. Details: ", e);
				this.serviceTerminated = true;
				return;
			}
		}
	}

	/**
	 * Completes an outgoing connect and brings the leg up: announces it to the other threads,
	 * applies socket options, creates the SSLChannel and queues the interest changes for the
	 * handshake. Returns true when the key was closed and must not be used further, and false
	 * otherwise, including when finishConnect is not done yet.
	 */
	private boolean finishConnection(SelectionKey key, SocketChannelContext socketChannelContext) throws IOException {
		boolean needWriteInterestAsWell = false;
		boolean waitForHandshake = false;
		
		SocketChannel socketChannel = socketChannelContext.getSocketChannel();
		LineSpecs ls = socketChannelContext.getLineSpecs();
		// A leg marked for graceful disconnection while still connecting is closed here and its
		// request marked as succeeded, so the connection manager does not retry it.
		if (channelsToGracefullyDisconnect.contains(socketChannelContext)) {
			// No point in handshaking a channel that the role level will shut down right after
			log4j.info("Manually Shutting Down Backup line: " + ls.getName() + " before even connecting (in finshConnection())");
			handleBrokenUnfinishedConnection(key);
			connReqMan.markReconnectSucceded(ls);
			return true;
		}

		try {
			// false leaves the connect pending; the key keeps OP_CONNECT and the selector reports
			// it again later.
			if (!socketChannel.finishConnect()) {
				log4j.warn("FinishConnect returned FALSE!!!");
				return false;
			}
		} catch (IOException e) {
			if (NioServer.isInfoEnabled) {
				String msg = "Connection attempt failed for channel:" + ls.getName() + ". Reason: ";

				// Routine failures get a one-line log, anything else the stack trace.
				if ((e.getMessage().contains("No route to host")) || (e.getMessage().contains("Connection refused"))) {
					log4j.info(msg + e.getMessage());
				} else {
					log4j.info(msg, e);
				}
			}

			// Only legs whose role is still wanted are retried; others are just closed.
			if (ls.getRole() <= currentRoleLevel) {
				scheduleReconnects(ls);
			}
			handleBrokenUnfinishedConnection(key);
			return true;
		}


		// The connection operation pending on this socket has finished.
		pendingConnectionsList.remove(socketChannelContext);
		connReqMan.markReconnectSucceded(ls);

		// The live rates are reset to the configured ones for this port, so values changed during
		// an earlier connection on the leg start over.
		ls.setOutRateKbps(NioServer.originalLineHashTable.get(ls.getDestPort()).getOutRateKbps());
		ls.setInRateKbps(NioServer.originalLineHashTable.get(ls.getDestPort()).getInRateKbps());
		int sockfd = socketChannelContext.getFileDescriptor();
		String sockInfo = NativeSocketOpts.getSocketStats(sockfd);

		String[] sockInfoParts = sockInfo.split(",");
		// getSocketStats returns comma-separated numbers: field 6 is read as the max MSS, fields 2
		// and 3 as rtt and rttvar, and writeToSlowSSL reads field 1 as unacked packets.
		int tmp_maxmss = Integer.parseInt(sockInfoParts[6]);
		ls.setMaxmss(tmp_maxmss);

		if (NioServer.isInfoEnabled) {
			log4j.info(	"Completed outgoing connection to port:" + ls.getDestPort() + " (" + ls.getName() + ")." +
					" Connection maxmss=" + tmp_maxmss);
		}
		if (NioServer.isDebugEnabled) {
			log4j.debug(	"Initial Measurement on " + ls.getName() + " connection establishment." +
					" rtt=" + sockInfoParts[2] +
					" ,rttvar=" + sockInfoParts[3]);
		}

		// The chunk reader must exist before the handshake, since readFromSlowSSL passes every
		// read through it.
		socketChannelContext.initializeChunkReader(f2SWorker, chunkDataEventAllocator);
		
		// Added before the notices go out, so a break during the rest of setup finds the context
		// and sends the matching REMOVE.
		activeSlowSockets.add(socketChannelContext);
						
		{
			// One request object goes to all three consumers, each woken right after its queue is
			// filled.
			ActiveSlowSocketUpdateRequest 
				newRequest = 
					new ActiveSlowSocketUpdateRequest(ActiveSlowSocketUpdateRequest.Operation.ADD, socketChannelContext);  
			
			primarySelectorSlowSocketUpdates.add(newRequest);
			this.director.getPrimarySelector().wakeupSelector();
			
			s2FBekhoSlowSocketUpdates.add(newRequest);
			this.s2FWorker.notifyS2FBekho();
			
			f2SBekhoSlowSocketUpdates.add(newRequest);
			this.f2SWorker.notifyF2SBekho();
		}

		// With automatic TCP buffers off the send buffer is set from the leg's specs; a positive
		// FIXED_RCVBUFSIZE fixes the receive buffer.
		if (!NioServer.AUTO_TCP_BUFFERS) {
			socketChannelContext.setSlowSocketTcpSendBufferSize();
		}
		
		if (NioServer.FIXED_RCVBUFSIZE > 0) {
			socketChannel.socket().setReceiveBufferSize(NioServer.FIXED_RCVBUFSIZE);
		}
		
		
		if (NioServer.isInfoEnabled) {
			log4j.info("Connection established " + ls.getName());
		}

		socketChannelContext.setCongestionAlgorithm();

		// The handshake must finish within HANDSHAKE_TIMEOUT ms from now, or checkTimeouts closes
		// the leg.
		socketChannelContext.setHandshakeTimer(System.nanoTime()/1_000_000L + NioServer.HANDSHAKE_TIMEOUT);
		waitForHandshake = true;

		SSLChannel sslChannel = null;
		try {
			// The third argument is true unless custom no-Nagle is configured off; any failure
			// here closes the leg and returns true.
			sslChannel = NioServer.sslChannelFactory.createChannel(socketChannelContext, this, NioServer.USE_MY_NO_NAGLE != NioServer.NONAGLE_STATUS.NONAGLE_FALSE);
		} catch (Exception ex) {
			log4j.warn(ex);
			bondingSummaryLogger.warn("Failed to create channel for " + ls.getName());
			handleBrokenConnection(key);
			return true;
		}

		// The sslChannel will handle the handshake from now on
		socketChannelContext.setSslChannel(sslChannel);


		// If the SSL side already has handshake bytes to send, write interest is requested as
		// well.
		if (sslChannel.doesHandShakingNeedMoreWriting()) {
			needWriteInterestAsWell = true;
		}


		boolean stopReading = false;
		if (!waitForHandshake) {
			stopReading = true;
			
			socketChannelContext.setHandshakeDone();
			f2SBekhoHandshakeCompletedUpdates.add(socketChannelContext);
			this.f2SWorker.notifyF2SBekho();
		}


		// Drop the connect interest
		pendingChanges.add(new ChangeRequest(socketChannel, ChangeRequest.RequestType.CHANGEOPS, ChangeRequest.OP_NO_CONNECT));
		// Changes are applied in this order, so the key ends with read interest, plus write if
		// needed, and no connect interest.
		if (stopReading) {
			pendingChanges.add(new ChangeRequest(socketChannel, ChangeRequest.RequestType.CHANGEOPS, ChangeRequest.OP_NO_READ));
		} else {
			pendingChanges.add(new ChangeRequest(socketChannel, ChangeRequest.RequestType.CHANGEOPS, SelectionKey.OP_READ));
		}
		if (needWriteInterestAsWell) {
			pendingChanges.add(new ChangeRequest(socketChannel, ChangeRequest.RequestType.CHANGEOPS, SelectionKey.OP_WRITE));
		}
		
		return false;
	}

	/**
	 * Accepts the single connection a leg's listener waits for, then closes that listener so no
	 * second peer can connect on the port until the leg breaks and resumeListening binds it again.
	 * The rest mirrors finishConnection, except that the key is registered for read at once and
	 * TCP_NODELAY is applied here.
	 */
	private void accept(SelectionKey key) throws IOException {
		boolean needWriteInterestAsWell = false;
		boolean waitForHandshake = false;

		// For an accept to be pending the channel must be a server socket channel.
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel)key.channel();
		// accept returns null when no connection is actually pending; the listener stays open in
		// that case.
		SocketChannel socketChannel = serverSocketChannel.accept();
		if (socketChannel == null) {
			return;
		}
		
		slowServerSocketChannelList.remove(serverSocketChannel);
		key.cancel();
		serverSocketChannel.close();

		// Make sure to configure non-blocking I/O
		socketChannel.configureBlocking(false);

		// Let's figure out which socket we got, based on local port of the socketAddress
		int port = socketChannel.socket().getLocalPort();
		// The listener was bound to a port taken from the leg, so the local port finds its
		// LineSpecs in lineHashTable.
		LineSpecs ls = NioServer.lineHashTable.get(port);


		SocketChannelContext socketChannelContext = new SocketChannelContext(socketChannel, ls);
		socketChannelContext.initializeChunkReader(f2SWorker, chunkDataEventAllocator);
		// Register the new SocketChannel with our Selector, with its socketChannelContext attached
		SelectionKey connectedKey = socketChannel.register(selector, SelectionKey.OP_READ, socketChannelContext);

		// Store the line-specs to aid in logging purposes
		Iterator<SocketChannel> scIt =  lastSlowSocketChannelLineSpecs.keySet().iterator();
		// Drops an older channel mapped to this port, then maps the new one, keeping one entry per
		// port; the loop stops at the first match since there is at most one.
		while(scIt.hasNext()){
			SocketChannel tmpSc = scIt.next();
			if (lastSlowSocketChannelLineSpecs.get(tmpSc).getDestPort() == port){
				lastSlowSocketChannelLineSpecs.remove(tmpSc);
				break;
			}
		}
		lastSlowSocketChannelLineSpecs.put(socketChannel, ls);

		ls.setOutRateKbps(NioServer.originalLineHashTable.get(port).getOutRateKbps());
		ls.setInRateKbps(NioServer.originalLineHashTable.get(port).getInRateKbps());

		// The descriptor is read natively here, while outgoing connects store it in
		// initSlowClient; either way the context keeps it for later native calls.
		int sockfd = NativeSocketOpts.getSocketFD(socketChannel.socket());
		String sockInfo = NativeSocketOpts.getSocketStats(sockfd);
		String[] sockInfoParts = sockInfo.split(",");
		int tmp_maxmss = Integer.parseInt(sockInfoParts[6]);
		ls.setMaxmss(tmp_maxmss);
		
		String acceptedConnectionMsg = "Accepted incoming connection to port:" + port + " (" + ls.getName() + ") from:" + socketChannel.socket().getInetAddress().getHostAddress() +
				". Connection maxmss=" + tmp_maxmss;
		
		if (NioServer.isInfoEnabled) {
			log4j.info(acceptedConnectionMsg);
		}
		bondingSummaryLogger.info(acceptedConnectionMsg);
		
		// Stored only after the stats call, which used the local sockfd.
		socketChannelContext.setFileDescriptor(sockfd);
		
		// Added before the notices, as in finishConnection, so a later break sends the matching
		// REMOVE.
		activeSlowSockets.add(socketChannelContext);
				
		{
			ActiveSlowSocketUpdateRequest 
				newRequest = 
					new ActiveSlowSocketUpdateRequest(ActiveSlowSocketUpdateRequest.Operation.ADD, socketChannelContext);  
			
			primarySelectorSlowSocketUpdates.add(newRequest);
			this.director.getPrimarySelector().wakeupSelector();
			
			s2FBekhoSlowSocketUpdates.add(newRequest);
			this.s2FWorker.notifyS2FBekho();
			
			f2SBekhoSlowSocketUpdates.add(newRequest);
			this.f2SWorker.notifyF2SBekho();
		}
		
		if (!NioServer.AUTO_TCP_BUFFERS) {
			socketChannelContext.setSlowSocketTcpSendBufferSize();
		}
		
		if (NioServer.FIXED_RCVBUFSIZE > 0) {
			socketChannel.socket().setReceiveBufferSize(NioServer.FIXED_RCVBUFSIZE);
		}
		
		// TCP_NODELAY only turns off the kernel's Nagle delay; the no-Nagle mode in writeToSlowSSL
		// is separate.
		if (NioServer.TCP_NODELAY) {
			socketChannel.socket().setTcpNoDelay(true);
		}

		socketChannelContext.setCongestionAlgorithm();

		//this is the expiration of the handshake period
		socketChannelContext.setHandshakeTimer(System.nanoTime()/1_000_000L + NioServer.HANDSHAKE_TIMEOUT);
		waitForHandshake = true;


		SSLChannel sslChannel = null;
		try {
			sslChannel = NioServer.sslChannelFactory.createChannel(socketChannelContext, this, NioServer.USE_MY_NO_NAGLE != NioServer.NONAGLE_STATUS.NONAGLE_FALSE);
		} catch (Exception ex) {
			log4j.warn(ex);
			bondingSummaryLogger.warn("Failed to create channel for " + ls.getName());
			handleBrokenConnection(connectedKey);
			return;
		}

		// The sslChannel will handle the handshake from now on
		socketChannelContext.setSslChannel(sslChannel);


		if (sslChannel.doesHandShakingNeedMoreWriting()) {
			needWriteInterestAsWell = true;
		}


		if (!waitForHandshake) {
			// Stop reading
			pendingChanges.add(new ChangeRequest(socketChannel, ChangeRequest.RequestType.CHANGEOPS, ChangeRequest.OP_NO_READ));
			
			socketChannelContext.setHandshakeDone();
			f2SBekhoHandshakeCompletedUpdates.add(socketChannelContext);
			this.f2SWorker.notifyF2SBekho();
		}

		if (needWriteInterestAsWell) {
			pendingChanges.add(new ChangeRequest(socketChannel, ChangeRequest.RequestType.CHANGEOPS, SelectionKey.OP_WRITE));
		}
	}

	/**
	 * Probe datagrams and TCP legs share this dispatch; only the TCP path can report a broken
	 * connection.
	 */
	private boolean read(SelectionKey key, SocketChannelContext socketChannelContext) throws IOException {
		Channel channel = key.channel();
		if (channel instanceof DatagramChannel) {
			readFromProbeChannel(key);
			return false;
			
		}
		return readFromSlowSSL(key, socketChannelContext);
	}

	/**
	 * Reads one 4-byte probe. The first datagram on an unconnected channel is accepted only from
	 * the IP of the TCP leg it belongs to, after which the channel is connected to that sender and
	 * read directly. The decoded sequence id is stored on the session, and the leg's write path
	 * sends the reply.
	 */
	private void readFromProbeChannel(SelectionKey key) throws IOException {
		DatagramChannel probeChannel;
		long combinedValue;
		short seq_Id;
		int holdUs;

		probesReadBuffer.clear();

		probeChannel = (DatagramChannel)key.channel();
		if (!probeChannel.isConnected()) {
			try {
				SocketAddress unverifiedAddr = probeChannel.receive(probesReadBuffer);
				LatencyProbeSession lps = activeProbeSessions.get(probeChannel.socket().getLocalPort());
				
				InetAddress authenticatedAddr = lps.getRelatedSocketChannelContext().getSocketChannel().socket().getInetAddress();
				
				// The TCP leg's peer IP is the reference; a datagram from any other IP is dropped
				// and the channel stays unconnected.
				if (!((InetSocketAddress)unverifiedAddr).getAddress().equals(authenticatedAddr)) {
					log4j.warn("Received a UDP Probe from the unknown source IP:"+((InetSocketAddress)unverifiedAddr).getAddress().getHostAddress()+"!!! Ignoring packet...");
					return;
				}
				// A connected DatagramChannel only receives from that peer, so read() can be used
				// from now on.
				probeChannel.connect(unverifiedAddr);
			} catch (IOException ioex) {
				log4j.warn("Exception thrown while receiving/connecting from the UDP LatencyProbeChannel. Details:", ioex);
				return;
			}
		} else {			
			try {
				probeChannel.read(probesReadBuffer);
			} catch (IOException ioex) {
				log4j.warn("Exception thrown while reading from the UDP LatencyProbeChannel. Details:", ioex);
				return;
			}
		}		

		probesReadBuffer.flip();
		if (probesReadBuffer.remaining() < 4) {
			return;
		}
		// Subtracting Integer.MIN_VALUE as a long maps the signed int onto 0 to 2^32−1, undoing
		// the offset added in sendLatencyProbe. The mask keeps the hold time below bit 24 and the
		// shift by 24 leaves the sequence id, e.g. 3·2^24 + 500 decodes to hold 500 and id 3.
		combinedValue = probesReadBuffer.getInt() - (long) Integer.MIN_VALUE;
		holdUs = (int)(combinedValue & LatencyProbeSession.TWO_RAISED_TO_THE_POWER_OF_24_MINUS_ONE);
		seq_Id = (short)((combinedValue - holdUs) >> 24);
	
		// Records the request with the current µs time; checkForProbeRequests answers it on the
		// leg's next write pass.
		LatencyProbeSession lps = activeProbeSessions.get(probeChannel.socket().getLocalPort());
		lps.setProbeRequested(seq_Id, System.nanoTime()/1_000L);
	}

	
	/**
	 * Reads all currently available data from a TCP leg and turns it into chunks. Before the
	 * handshake, or always when encryption is on, bytes pass through the SSLChannel; after the
	 * handshake with encryption off, plaintext the SSL layer still holds is taken first and then
	 * the socket is read directly. Returns true only when the connection was torn down.
	 */
	private boolean readFromSlowSSL(SelectionKey key, SocketChannelContext socketChannelContext) throws IOException {
		SocketChannel sc = socketChannelContext.getSocketChannel();
		SSLChannel sslChannel = socketChannelContext.getSslChannel();
		
		
		int totalRead = 0;
		int loops = 0;
		dbgReadPathTaken = 0; // debug only
		boolean do_decrypt;
		
		LineSpecs ls = socketChannelContext.getLineSpecs();

		long nowns = System.nanoTime();
		// Snapshot of the SSL byte count, so a pass that read only handshake bytes is not counted
		// as empty below.
		int sslBytesReadInitial = sslChannel.getLastSSLBytesReadValue();

		ByteBuffer readBuffer = ls.getReadBuf();
		ChunkReader chunkReader = socketChannelContext.getChunkReader();
		
		// Each iteration reads once into the leg's read buffer and then pulls every complete chunk
		// out of it; it stops at a zero-byte read, or after MAX_READ_PACKETS_PER_LOOP iterations
		// when that limit is positive.
		while (true) {
			int numRead = 0;
			try {
				do_decrypt = true;
				boolean do_readPlaintext = false;
				if (!NioServer.USE_ENCRYPTION && socketChannelContext.isHandshakeDone()) {
					do_decrypt = false;
				}

				if (do_decrypt) {
					if (sslChannel == null) {
						handleBrokenConnection(key);
						return true;
					}

					SSLChannel.HandleReadResult noMoreReading;
					try {
						noMoreReading = sslChannel.handleRead();

						// READMORE copies application data into the buffer. READNOMORE leaves
						// numRead at 0, which ends the loop below, after asking for write interest
						// if the handshake has bytes to send.
						switch (noMoreReading) {
						case READMORE:
							numRead = sslChannel.read(readBuffer);
							break;
						case READNOMORE:
							if (sslChannel.doesHandShakingNeedMoreWriting()) {
								pendingChanges.add(new ChangeRequest(sc, ChangeRequest.RequestType.CHANGEOPS, SelectionKey.OP_WRITE));
							}
							break;
						case EOF:
							String EOFMsg = "EOF detected trying to read from SSLChannel. Closing channel: " + ls.getName();
							if (NioServer.isInfoEnabled) log4j.info(EOFMsg);
							bondingSummaryLogger.info(EOFMsg);
							handleBrokenConnection(key);
							return true;
						}

					} catch (IOException sslE) {
						if (NioServer.isInfoEnabled) log4j.info("IOException successfully caught and handled in SSL-read(). Details:", sslE);
						bondingSummaryLogger.info("IOException while reading from " + ls.getName() + ". Closing channel...");
						handleBrokenConnection(key);
						return true;
					}
					
					
					// Right after the handshake ends in unencrypted mode, the SSL layer may still
					// hold peer plaintext; it is taken in the same iteration.
					if (!NioServer.USE_ENCRYPTION && socketChannelContext.isHandshakeDone() && sslChannel.peerNetDataHasMoreData()) {
						do_readPlaintext = true;
					}
				} else {
					do_readPlaintext = true;
				}

				if (do_readPlaintext) {
					if (sslChannel.peerNetDataHasMoreData()) {
						dbgReadPathTaken = 1; // debug only
						numRead = sslChannel.readFirstPlaintextDataFromPeerNetData(readBuffer);
					} else {
						dbgReadPathTaken = 2; // debug only
						numRead = sc.read(readBuffer);
					}
					if (NioServer.isTraceEnabled) log4j.trace("Just so you know, readFromSlowSSL just read "+numRead+" bytes");
				}
			} catch (IOException e) {
				if (NioServer.isInfoEnabled) log4j.info("Connection reset by peer. will now cancel key:slowChannel");
				bondingSummaryLogger.info("Connection reset by peer: " + ls.getName() + ". Closing channel...");
				handleBrokenConnection(key);
				return true;
			}

			// -1 is an orderly close by the peer; the leg is torn down like any other failure.
			if (numRead == -1) {
				String cleanShutdownMsg = "Connection shut down \"cleanly\" by remote peer. Will now cancel key for socketChannel:" + ls.getName();
				if (NioServer.isInfoEnabled) log4j.info(cleanShutdownMsg);
				bondingSummaryLogger.info(cleanShutdownMsg);
				handleBrokenConnection(key);
				return true;
			}

			totalRead += numRead;

			// Zero bytes ends the pass; the selector reports the channel again when more data
			// arrives.
			if (numRead == 0) {
				break;
			}

			// Only the first successful read resets the read timeout, using the time taken at
			// entry; later iterations would set nearly the same value.
			if (loops == 0) {
				//we have read data, so reset the read timeout
				QueueImpl q = socketChannelContext.getQueueImpl();	
				if (q != null) {
					q.resetReadTimeout(nowns/1_000_000L);
				}
			}

			boolean packetEnqueuedInBekho = false;
			boolean loopAgain = true;
			// Drains every complete chunk the reader can form, leaving a partial chunk in the
			// buffer for the next read; an invalid chunk length closes the leg.
			while (loopAgain) {
				ChunkDataEvent chunkDataEvent;
				
				try {
					chunkDataEvent = chunkReader.readChunkGetPacket(this);
				}catch(InvalidChunkLenException e) {
					String xalasmenaDataMsg = "XALASMENA DEDOMENA STO " + ls.getName() + ". Shutting down connection...";
					log4j.error(xalasmenaDataMsg);
					bondingSummaryLogger.error(xalasmenaDataMsg);
					handleBrokenConnection(key);
					return true;
				}
				
				if (chunkDataEvent == null) {
					loopAgain = false;
				} else {
					packetEnqueuedInBekho = true;
					if (NioServer.isTraceEnabled) {
						log4j.trace("SW readFromSlowSSL adding a packet of " + chunkDataEvent.getDataLength() + " bytes to the decapsedChunksQueue.");
					}
					
					decapsedChunksQueue.add(chunkDataEvent);
					this.s2FWorker.increaseSlowQueue_decapsBytes(chunkDataEvent.getDataLength());
				}
			}
			// One notify per read iteration, not per chunk.
			if (packetEnqueuedInBekho)	this.s2FWorker.notifyS2FBekho();

			loops++;

			if (loops >= NioServer.MAX_READ_PACKETS_PER_LOOP && NioServer.MAX_READ_PACKETS_PER_LOOP > 0) {
				break;
			}
		}

		if (NioServer.chartSampler.isCPActive()) {
			NioServer.chartSampler.sampleMean(ls.getName()+"Down", totalRead);
		}
		if (NioServer.isTraceEnabled) log4j.trace("(slowChannel)Read " + totalRead + " bytes.");

		// A pass is empty when no bytes came in and the SSL layer's byte count did not move
		// either.
		if (totalRead <= 0 && sslChannel.getLastSSLBytesReadValue()==sslBytesReadInitial) {
			final String TZOUF_PATH = "/dev/shm/tzoufiaR";
			tzoufiaReads.increment();
			log4j.info("HEY HEY HEY tzoufiaReads++="+tzoufiaReads.sum()+". channel="
				+ ls.getName()+"/"+ls.getDestPort()
				+". loops="+loops
				+". do_decrypt="+do_decrypt
				+". isHandshakeDone()="+socketChannelContext.isHandshakeDone()
				+". dbgReadPathTaken="+dbgReadPathTaken
				+" key.isReadable()="+key.isReadable());
			
			try {
				TextFileUtils.writeToFile(TZOUF_PATH, String.valueOf(tzoufiaReads.sum()), true);
			} catch (FileNotFoundException e) {
				log4j.warn("Could not write to " + TZOUF_PATH + ". Details:", e);
			}
		}
		
		if (NioServer.DEV_DEBUG_202509) {
			if (loops >= 10) {
				long endns = System.nanoTime();
				log4j.info("Time spent in readFromSlowSSL() for loops=" + loops +": " + (endns-nowns) + "ns, total bytes read:" + totalRead);
			}
		}
		
		return false;
	}

	private void write(SelectionKey key, SocketChannelContext socketChannelContext) throws IOException {
		writeToSlowSSL(key, socketChannelContext);
	}
		

	/**
	 * Moves queued packets for one leg into its write reactor and sends them, through the
	 * SSLChannel when encrypting or straight from the reactor with a gathering write otherwise.
	 * The unencrypted path caps each write by the space left in the kernel send queue and, in
	 * no-Nagle mode, holds back less than one MSS until a hold time expires. At the end it drops
	 * write interest once nothing is left, schedules a delayed OP_WRITE for held-back bytes, and
	 * records queue and sampling figures.
	 */
	private void writeToSlowSSL(SelectionKey key, SocketChannelContext socketChannelContext) throws IOException {
		
		SocketChannel sc = socketChannelContext.getSocketChannel();
		
		int sockfd = socketChannelContext.getFileDescriptor();
		
		// Bytes still in the kernel send queue before this pass; the probe check, the unencrypted
		// space budget and the statistics all use it.
		int writeQueueBytesNow = NativeSocketOpts.getWriteQueueBytesIntFromIoctl(sockfd);
		int cwndNow = -1;
		if (NioServer.USE_MIN_CWND) {
			cwndNow = NativeSocketOpts.getCongestionWindowInt(sockfd);
		}
		
		LineSpecs ls = socketChannelContext.getLineSpecs();
		
		// Lets the F2S worker see queue and congestion-window values taken at write time; cwnd
		// stays -1 unless USE_MIN_CWND is set.
		f2SWorker.updateIntervalWriteQueueBytesCwnd(socketChannelContext, writeQueueBytesNow, cwndNow);

		if (NioServer.chartSampler.isCPActive()) {
			String channelName = ls.getName();
			NioServer.chartSampler.sample(channelName+"@WbefWRITE", writeQueueBytesNow);
			NioServer.chartSampler.sample(channelName+"@CWNDbefWRITE", cwndNow);
			String sockInfo = NativeSocketOpts.getSocketStats(sockfd);
			String[] sockInfoParts = sockInfo.split(",");
			int unackedPacketsNow = Integer.parseInt(sockInfoParts[1]);
			NioServer.chartSampler.sample(channelName+"@UbefWRITE", unackedPacketsNow);
		}

		// Server side: serve pending latency probe requests first
		boolean goOnWithWriting = checkForProbeRequests(sc, ls, writeQueueBytesNow);
		// A pending probe reply goes first; if the send queue is too full for it, normal data
		// waits as well.
		if (!goOnWithWriting) {
			return;
		}
		
		if (NioServer.CALC_SEND_RATES_IN_WRITE) {
			this.f2SWorker.getLegPerformanceMetricsSource().calculateAndProcessOutRate(socketChannelContext);
		}

		// wbl tracks the reactor's remaining bytes locally and is cross-checked against the
		// reactor after each write.
		writeBBufReactor = socketChannelContext.getWriteBBufReactor();
		int wbl = writeBBufReactor.remaining();
		int len = 0;
		
		if (sc.socket().isInputShutdown()) {
			log4j.fatal("Attempted to write on a channel with isInputShutdown()==true. This is quite crazy. " +
				"Exceptions are expected to follow. Check it out please.");
		}
	
		
		boolean 	flushNoNagleOrHandshake = false;
		SSLChannel sslChannel;
		

		sslChannel = socketChannelContext.getSslChannel();
		if (sslChannel == null) {
			handleBrokenConnection(key);
			return;
		}

		boolean do_encrypt = true;
		int bufferSpaceRemaining = 0, initialBufferSpaceRemaining=0, maxBytes=0;
		int maxmss = ls.getMaxmss();

		// Encryption is skipped only after the handshake; until then handshake records always go
		// through the SSL layer.
		if (!NioServer.USE_ENCRYPTION && socketChannelContext.isHandshakeDone()) {
			do_encrypt = false;
		}
		
		//One timestamp for the whole roundup
		long nowUs = System.nanoTime()/1_000L;
		
		// flushNoNagleOrHandshake becomes true when handshake bytes must go out, or when no-Nagle
		// mode is active and its held-back leftovers have expired.
		if (do_encrypt) {
			sslChannel.setInititalWBefWriteValue(writeQueueBytesNow);
			if (sslChannel.doesHandShakingNeedMoreWriting()) {
				flushNoNagleOrHandshake = true; //to indicate that a handShake needs completion
			} else if (NioServer.USE_MY_NO_NAGLE != NioServer.NONAGLE_STATUS.NONAGLE_FALSE) {
				if (sslChannel.isMinNoNagleActive() && sslChannel.nagleLeftoversHaveExpired(nowUs)) {
					flushNoNagleOrHandshake = true;
				}
			}
		} else {
			// Space the unencrypted path may fill in this pass, from the leg's limits and the
			// current send-queue size.
			initialBufferSpaceRemaining = ls.getBufferSpaceRemaining(writeQueueBytesNow);
			if (NioServer.USE_MY_NO_NAGLE != NioServer.NONAGLE_STATUS.NONAGLE_FALSE) {
				if (sslChannel.isMinNoNagleActive() && sslChannel.nagleLeftoversHaveExpired(nowUs)) {
					flushNoNagleOrHandshake = true;
				}
			}
		}



		QueueImpl queueImpl;
		ConcurrentLinkedQueue<ChunkDataEvent> queue = null;
		
		
		queueImpl = socketChannelContext.getQueueImpl();
		queue = queueImpl==null? null : queueImpl.getQueue();
		// A channel without a queue should only get here for a handshake or leftover flush;
		// otherwise the missing queue is logged.
		if (queue == null && !flushNoNagleOrHandshake) {
			log4j.fatal("#########################POYTSA OEOEOE POYTSA MESTONKOLO TOY JOHN DOE PROSOXH EDW PAIZEI TRELO PROBLHMA gia to channel "+ls.getName());
		}

		
		
		StringBuffer sb = null;
		if (NioServer.isTraceEnabled) {
			sb = new StringBuffer();
			sb.append("About to start a writeToSlowSSL loop with writeBBufReactor.remaining()=" + writeBBufReactor.remaining() + 
					" and sslChannel.getLastFlushDataResult()=" + sslChannel.getLastFlushDataResult() + "\n"); 
			
		}

		
		boolean sl;
		boolean bl;
		boolean qne;
		boolean noMoreWriting = false;
		boolean qne2 = false;
		int wbl0 = wbl;
		int lfdr;
		int bytesWritten;
		int loops 			= 0;
		int innerloops 		= 0;
		StringBuffer tzfsb 	= new StringBuffer();
		// Each outer iteration re-reads leftover flags and queue state and ends once nothing is
		// left to send; an inner write that can keep going restarts it through continue outerLoop.
		outerLoop:
		while(true) {
			sl = sslChannel.haveAndCareAboutSmallLeftovers();
			bl = sslChannel.haveBigLeftovers();
			if (queue==null) {
				qne = false;
			} else {
				qne = !queue.isEmpty();
			}
			if (NioServer.isTraceEnabled) {
				sb.append("Outer loop #" + (loops+1) + ", check values: " +
					"sl=" + sl + ", bl=" + bl + ", flush=" + flushNoNagleOrHandshake +
					", queue=" + queue + ", qne=" + qne + ", wbl=" + wbl + "\n");
			}

			// Nothing left to write: no leftovers, no flush, empty queue and empty reactor
			if (!sl && !bl && !flushNoNagleOrHandshake && !qne && wbl<=0) {
				break;
			}
			
			if (loops > 0) {
				//The first iteration uses the outer timestamp; later ones refresh it.
				nowUs = System.nanoTime()/1_000L;
			}
			loops++;
			
			// With no real data, a pure handshake or leftover flush is done through handleWrite
			// and the method returns; write interest is dropped unless the handshake still has
			// bytes to send.
			if (do_encrypt && flushNoNagleOrHandshake) {
				if (queue==null || (queue.isEmpty() && wbl==0)) {	//no real data, only handshake or leftovers
					try {
						sslChannel.handleWrite(nowUs);
					} catch (SSLException sslE) {
						if (NioServer.isInfoEnabled) log4j.info("SSLException successfully caught and handled in write() WHILE TRYING TO FLUSH MY_NO_NAGLE LEFTOVERS. Details:", sslE);
						bondingSummaryLogger.info("SSLException while writing to " + ls.getName() + ". Closing channel...");
						handleBrokenConnection(key);
						return;
					} catch (IOException ioEx) {
						if (NioServer.isInfoEnabled) log4j.info("IOException successfully caught and handled in write() WHILE TRYING TO HANDSHAKE/FLUSH MY_NO_NAGLE LEFTOVERS. Details:", ioEx);
						bondingSummaryLogger.info("IOException while writing to " + ls.getName() + ". Closing channel...");
						handleBrokenConnection(key);
						return;
					}
	
					// Data arrived during the flush, so the outer loop runs again with the flush
					// flag still set.
					if (queue != null && !queue.isEmpty()) {
						continue;
					}
					if (!sslChannel.doesHandShakingNeedMoreWriting()) {
						pendingChanges.add(new ChangeRequest(sc, ChangeRequest.RequestType.CHANGEOPS, ChangeRequest.OP_NO_WRITE));
					}
					sslChannel.resetWrittenBytesInThisNioServerWriteInvokationAcc();
					return;
				}
				// With data to send, the flush happens as part of the normal write below.
				flushNoNagleOrHandshake = false;
			}
	
			// The flush flag is not used by the unencrypted path past this point.
			if (!do_encrypt)
				flushNoNagleOrHandshake = false;
	
			//inner loop: move queued packets into the reactor, then write it out
			innerloops = 0;
			// Alternates between moving one packet from the queue into the reactor and, once the
			// queue is empty, writing the reactor out.
			while(true) {
				innerloops++;
				qne2 = !queue.isEmpty();
				if (NioServer.isTraceEnabled) sb.append("innerloop #"+ innerloops + ", qne=" + qne2);
			
				if (qne2) {
					// A null packet while the queue looked non-empty is logged and the check
					// repeated.
					ChunkDataEvent packet = queueImpl.removeReduceQueue();

					if (packet==null) {
						log4j.error("##########POUTSA_POUTSA_POUTSA_POUTSA_POUTSA##########-CheckPoint-1: socket:" + ls.getName());
						continue;
					}

					if (NioServer.chartSampler.isCPActive()) {
						if (packet.getPacketFace().getNanoTimeEnqueued() > 0) {
							NioServer.chartSampler.sample("EncFirstFinalDeqAttemptDelay", System.nanoTime() - packet.getPacketFace().getNanoTimeEnqueued());
						}
					}
					
					if (NioServer.isTraceEnabled) log4j.trace("Now writing to socket packet.getDataLength="+packet.getDataLength());
	
					int dataLength = packet.getDataLength();
					// The reactor takes the packet's buffer and wbl grows by its length, e.g. 1200
					// bytes added to 300 pending gives 1500.
					writeBBufReactor.add(packet);
					wbl += dataLength;
					sslChannel.setLastWBL(wbl);
					
					if (NioServer.isTraceEnabled) sb.append(", added " + dataLength + " bytes to reactor, new wbl=" + wbl + "\n");
				}
				else {
					bytesWritten = 0;
					if (do_encrypt) {
						try {
							// Keeps trying until some bytes go out or handleWrite reports it can
							// write no more; with an empty reactor and handleWrite still willing,
							// it stops without writing.
							while (!noMoreWriting && bytesWritten == 0) {

								if (wbl > 0) {
									bytesWritten = sslChannel.write(writeBBufReactor, nowUs);
								}
								if (bytesWritten == 0) {
									noMoreWriting = sslChannel.handleWrite(nowUs);
									if (!noMoreWriting && wbl==0) {
										
										break;
									}
								} else {
									wbl -= bytesWritten;
									sslChannel.setLastWBL(wbl);
									
									if (NioServer.chartSampler.isCPActive()) {
										NioServer.chartSampler.sample(ls.getName()+"@WriteBufferLeftovers", wbl);
									}

									lfdr = sslChannel.getLastFlushDataResult();

									// A full buffer, reported by the SSL layer as FULLBUF or
									// MYFULLBUF, ends writing for this pass.
									if (lfdr == SSLChannel.FULLBUF || lfdr==SSLChannel.MYFULLBUF) {
										noMoreWriting = true;
									}

									if (NioServer.chartSampler.isCPActive()) {
										NioServer.chartSampler.sample("EncryptedLenUp", sslChannel.getLastWrapOutputLen());
										NioServer.chartSampler.sample("EncryptedLenDown", bytesWritten);
										NioServer.chartSampler.sample("EncryptionOverhead%", 100*(((double)sslChannel.getLastWrapOutputLen())/bytesWritten-1));
									}
								}
							}
						} catch (SSLException sslE) {
							if (NioServer.isInfoEnabled) log4j.info("SSLException successfully caught and handled in write(). Details:", sslE);
							bondingSummaryLogger.info("SSLException while writing to " + ls.getName() + ". Closing channel...");
							handleBrokenConnection(key);
							return;
						} catch (IOException ioEx) {
							if (NioServer.isInfoEnabled) log4j.info("IOException successfully caught and handled in write(). Details:", ioEx);
							bondingSummaryLogger.info("IOException while writing to " + ls.getName() + ". Closing channel...");
							handleBrokenConnection(key);
							return;
						}
					} else {	//unencrypted pass, writing straight from the writeBBufReactor
						int maxBytesToWrite = 0;
						boolean restrictToMaxBytesToWrite = false;
						
						// len counts bytes already sent in this pass, so the budget shrinks with
						// each write: 6000 bytes of space with 4000 sent leaves 2000.
						bufferSpaceRemaining = initialBufferSpaceRemaining - len;
						// Out of space stops writing, except for the first write of the pass on a
						// key the selector just reported writable, which may still send one MSS.
						if (bufferSpaceRemaining <= 0 && (len!=0 || !key.isWritable())) {	//still allow a write when len==0
							sslChannel.setLastFlushDataResult(SSLChannel.MYFULLBUF);
							noMoreWriting = true;
						} else {
							int maxPackets = 1;
							if (bufferSpaceRemaining <= 0) {
								log4j.info("tzoufiaW Avoidance Algorithm In Action ---(_!*!_)--- " + ls.getName() + ": len==" + len + ", key.isWritable()=" + key.isWritable() + 
										" and bufferSpaceRemaining==" + bufferSpaceRemaining + ", writeQueueBytesNow==" + writeQueueBytesNow + ", WishValue==" + ls.getWishValue() + " (maxmss==" + maxmss + ")");
							} else {
					        	// The budget is rounded up to whole segments: 3000 bytes of space
					        	// with maxmss 1448 gives 3 segments, so up to 4344 bytes may be
					        	// written.
					        	maxPackets = (int) Math.ceil(((double)bufferSpaceRemaining)/maxmss);
							}
							maxBytes = maxPackets * maxmss;
							maxBytesToWrite = wbl;
							if (wbl > maxBytes) {
								restrictToMaxBytesToWrite = true;
							}

							boolean doWrite = true;
							
							
							// In no-Nagle mode, less than one MSS is held while its hold time
							// runs; NO_NAGLE_TIMEOUT_NOT_SET or an expired time lets it go out.
							if (NioServer.USE_MY_NO_NAGLE != NioServer.NONAGLE_STATUS.NONAGLE_FALSE && sslChannel.getMinNoNagleActive()) {
								if (wbl < maxmss) {
									long expiredUs = sslChannel.getTimeToExpireNagleLeftovers(nowUs);
									
									// NO_NAGLE_TIMEOUT_NOT_SET is the "nothing pending" value, the same one
									// checked near the end of this method. A positive value is
									// time still left on the hold.
									if (expiredUs != SSLChannel.NO_NAGLE_TIMEOUT_NOT_SET) {
										if (expiredUs > 0) {
											// Hold the small leftovers until they expire
											sslChannel.setLastFlushDataResult(SSLChannel.ALLNONAGLE);
											doWrite = false;
										}
									}
								} else { // wbl >= maxmss
									if (restrictToMaxBytesToWrite) {
										maxBytesToWrite = maxBytes;
									} else {
										// Otherwise only whole segments are sent and the rest
										// waits: 5000 bytes with maxmss 1448 sends 4344 and keeps
										// 656.
										maxBytesToWrite = wbl/maxmss*maxmss;
									}
								}
							} else {
								if (restrictToMaxBytesToWrite) {
									maxBytesToWrite = maxBytes;
								}
							}

							if (doWrite) {		
								if (!writeBBufReactor.hasRemaining()) {
									log4j.fatal("Oriste na edw pera tha fame ta exceptions tou aiwna na poume. Ma kala ki emeis pame na kanoume write me adeiona reactora? Pws tin patisame etsi re paidia? Let's have a look at some debug details:");
									if (NioServer.isTraceEnabled) {
										log4j.fatal(sb.toString());
										log4j.fatal(lastSb.toString());
									}
								}
								
								// markMaxByteLength limits the reactor to maxBytesToWrite and
								// returns how many buffers that spans; updateAndRestoreLimit
								// undoes the limit and is called on both the success and the
								// IOException path.
								int maxElementsToWrite = writeBBufReactor.markMaxByteLength(maxBytesToWrite);

					        	try {
									int offset = writeBBufReactor.getElementOffset();
									ByteBuffer[] srcs = writeBBufReactor.getByteBufferArray();
									bytesWritten = (int) sc.write(writeBBufReactor.getByteBufferArray(), writeBBufReactor.getElementOffset(), maxElementsToWrite);
									
									if (bytesWritten <= 0) {
										boolean reportTZFSB = false;
										

										// Detail for a zero-byte write is built at most once per 5
										// s, keeping log volume bounded.
										if (nowUs > tzfsbLastReportedUs + MINTZFSBREPORTINTERNVALUS) {
											tzfsbLastReportedUs = nowUs;
											reportTZFSB = true;
										}
										if (reportTZFSB) {
											
											tzfsb.append("tzoufiaW debug info for " + ls.getName() + ": bytesWritten==" + bytesWritten + ", key.isWritable()=" + key.isWritable() + 
													" and bufferSpaceRemaining==" + bufferSpaceRemaining + ", writeQueueBytesNow==" + writeQueueBytesNow + ", WishValue==" + ls.getWishValue() + " (maxmss==" + maxmss + ")");
											tzfsb.append(", Reactor stuff: offset=" + offset + ", maxReactorWriteBytes=" + maxBytesToWrite + ", maxElementsToWrite=" + maxElementsToWrite + ". ");
											// Walks one element past the marked range so the log
											// also shows what follows it.
											for (int i = 0; i < maxElementsToWrite+1; i++) {
												int index = i+offset;
												String order = (i+1) + "th";
												
												if (index >= srcs.length) {
													tzfsb.append("NO LAST+1 ELEMENT.");
												} else if (srcs[index] == null) {
													if (i == maxElementsToWrite) {
														tzfsb.append("LAST+1 ELEMENT IS NULL (normal).");
													} else {	
														tzfsb.append("ERROR DETECTED NULL ELEMENT at srcs[" + index + "] (i==" + i + ").");
													}
												} else {
													if (i == maxElementsToWrite - 1) {
														order = "Last";
													} else if (i == maxElementsToWrite) {
														order = "Last+1";
													} else if (i==0) {
														order = "1st";
													} else if (i==1) {
														order = "2nd";
													} else if (i==2) {
														order = "3rd";
													}
													tzfsb.append(order + " ByteBuffer: index=" + index + ", remaining=" + srcs[index].remaining() + ". ");
												}
											}
										}
									}
				        		} catch (IOException ioex) {
	            	        		if (NioServer.isInfoEnabled) log4j.info("IOException successfully caught and handled in unencrypted write(). Details:", ioex);
	            	        		bondingSummaryLogger.info("IOException while unencrypted writing to " + ls.getName() + ". Closing channel...");
	            	        		writeBBufReactor.updateAndRestoreLimit();
	            	        		handleBrokenConnection(key);
			            	        return;
	            	        	}
				        		
					        	writeBBufReactor.updateAndRestoreLimit();					        		
	
					        	if (NioServer.isTraceEnabled) log4j.trace("Written to socket: "+bytesWritten);
					    		
					    		wbl -= bytesWritten;
					    		sslChannel.setLastWBL(wbl);
								sslChannel.setLastFlushDataResultLeftovers(wbl);

								// Classifies what is left: the budget ran out (MYFULLBUF), the
								// kernel took less than offered (FULLBUF), or in no-Nagle mode all
								// offered whole segments went out and only a sub-MSS tail waits
								// (ALLNONAGLE, writing continues).
								if (wbl > 0) {
									if (restrictToMaxBytesToWrite) {
										sslChannel.setLastFlushDataResult(SSLChannel.MYFULLBUF);
										noMoreWriting = true;
									} else if (NioServer.USE_MY_NO_NAGLE != NioServer.NONAGLE_STATUS.NONAGLE_FALSE && sslChannel.getMinNoNagleActive()) {
										if (bytesWritten < maxBytesToWrite) {
											sslChannel.setLastFlushDataResult(SSLChannel.FULLBUF);
											noMoreWriting = true;
										} else {	//bytesWritten == maxBytesToWrite
											sslChannel.setLastFlushDataResult(SSLChannel.ALLNONAGLE);
										}
									} else {
										sslChannel.setLastFlushDataResult(SSLChannel.FULLBUF);
										noMoreWriting = true;
									}
								} else {
					        		sslChannel.setLastFlushDataResult(SSLChannel.ALLSENT);
								}
								
								// Each write that sent bytes restarts the no-Nagle hold: leftovers
								// become due getNoNagleMinDelayUs after now.
								if (bytesWritten>0) {
									   if (NioServer.USE_MY_NO_NAGLE != NioServer.NONAGLE_STATUS.NONAGLE_FALSE) {
										   sslChannel.incrWrittenBytesAcc(bytesWritten);
										   sslChannel.setLastWriteOperationNoNagleExpirationUs(nowUs + sslChannel.getNoNagleMinDelayUs());
									   }
								   
								   	if (NioServer.chartSampler.isCPActive()) {
										NioServer.chartSampler.sample(ls.getName()+"@WriteBufferLeftovers", wbl);
									}
								}
							}
						}
					}
					len += bytesWritten;
					
					// Cross-check only; a mismatch is logged and writing continues.
					if (writeBBufReactor.hasRemaining()) {
						int tmp_wbl = writeBBufReactor.remaining();
						if (wbl != tmp_wbl) {
							log4j.error("writeToSlowSSL(): PROSOXH cross-check wbl==tmp_wbl FAILED! CHECK IT OUT! " +
								"wbl=" + wbl + ", tmpwbl=" + tmp_wbl);
						}
					} else {
						if (wbl > 0) {
							log4j.error("writeToSlowSSL(): PROSOXH cross-check wbl==0 FAILED! CHECK IT OUT! " +
								"wbl=" + wbl + ", by the way bytesWritten=" + bytesWritten);
						}
					}
						
					// Notifies the F2S worker after every write attempt, whether or not bytes went
					// out.
					this.f2SWorker.notifyF2SBekho();
					
					// Stopping ends both loops through the break after the inner loop; otherwise
					// the outer loop evaluates everything again.
					if (noMoreWriting) {
						break;
					} else {
						continue outerLoop;
					}
					
				}
			}
			break;
		}
		
		if (NioServer.chartSampler.isCPActive()) {
			NioServer.chartSampler.sampleMean(ls.getName()+"Up", len);
		}

		boolean qe = (queue==null)? true : queue.isEmpty();
		lfdr = sslChannel.getLastFlushDataResult();
		if (NioServer.isTraceEnabled) {
			lastSb = new StringBuffer();
			lastSb.append("qe=" + qe + ", wbl=" + wbl + ", noMoreWriting=" + noMoreWriting +
				", do_encrypt=" + do_encrypt + ", lfdr=" + lfdr + "\n");
		}
		// Write interest is dropped when the queue is empty and either all bytes went out without
		// a full buffer, or an unencrypted pass is only holding a sub-MSS tail.
		if (qe && ((wbl==0 && !noMoreWriting) || (!do_encrypt && wbl<maxmss && lfdr==SSLChannel.ALLNONAGLE))) {
			if (NioServer.isTraceEnabled) {
				lastSb.append("Entered conditional clause first check!\n");
			}
			
			// Remaining hold time, read before taking the lock and used to schedule the next
			// OP_WRITE.
			long nonaglemindelayUs = sslChannel.getTimeToExpireNagleLeftovers(nowUs);

			// noQueueLock exists only so the synchronized block has a monitor when this channel has no
			// queue yet.
			Object lock = (queue==null)? noQueueLock : queue;
			
			// Re-check under the queue lock before dropping the write interest
			synchronized(lock) {
				// putInQueue adds a packet and posts OP_WRITE while holding the same queue lock,
				// so either the packet is seen here and interest is kept, or its OP_WRITE is
				// queued after this OP_NO_WRITE and applied last.
				qe = (queue==null)? true : queue.isEmpty();
				if (qe && ((wbl==0 && !noMoreWriting) || (!do_encrypt && wbl<maxmss && lfdr==SSLChannel.ALLNONAGLE))) {
					if (NioServer.isTraceEnabled) {
						lastSb.append("Entered conditional clause second check!\n");
					}
					pendingChanges.add(new ChangeRequest(sc, ChangeRequest.RequestType.CHANGEOPS, ChangeRequest.OP_NO_WRITE));

					if (NioServer.USE_MY_NO_NAGLE != NioServer.NONAGLE_STATUS.NONAGLE_FALSE) {
						if (NioServer.isTraceEnabled) {
							lastSb.append("Inside the clause: nonaglemindelayUs=" + nonaglemindelayUs + "\n");
						}
						
						// A positive hold time schedules an OP_WRITE due at now plus that time,
						// bringing the leg back to send its tail; zero or less asks for write
						// interest on the next apply.
						if (nonaglemindelayUs != SSLChannel.NO_NAGLE_TIMEOUT_NOT_SET) {	// nothing is pending
							if (nonaglemindelayUs>0) {
								pendingChanges.add(new ChangeRequest(sc, ChangeRequest.RequestType.CHANGEOPS, SelectionKey.OP_WRITE, nowUs + nonaglemindelayUs));
							} else if (nonaglemindelayUs<=0) {
								pendingChanges.add(new ChangeRequest(sc, ChangeRequest.RequestType.CHANGEOPS, SelectionKey.OP_WRITE));
							}
						}
					}
				}
			}
		}

		int writeQueueBytes = -1;
		// In WQB_AFT mode both the before and after send-queue sizes feed the leg's wqbArea; in
		// WQB_BEF mode only the before value does, though the queue is still read.
		if (NioServer.WQB_AREA_MODE == NioServer.WQBCalculation.WQB_AFT) {
			writeQueueBytes = NativeSocketOpts.getWriteQueueBytesIntFromIoctl(sockfd);
			ls.wqbArea.submit(writeQueueBytesNow, writeQueueBytes);
		} else if (NioServer.WQB_AREA_MODE == NioServer.WQBCalculation.WQB_BEF) {
			writeQueueBytes = NativeSocketOpts.getWriteQueueBytesIntFromIoctl(sockfd);
			ls.wqbArea.submit(writeQueueBytesNow);
		}
	
		if (NioServer.chartSampler.isCPActive()) {
			if (writeQueueBytes == -1) {
				writeQueueBytes = NativeSocketOpts.getWriteQueueBytesIntFromIoctl(sockfd);
			}
			NioServer.chartSampler.sample(ls.getName()+"@WaftWRITE", writeQueueBytes);
			
			String sockInfo = NativeSocketOpts.getSocketStats(sockfd);
			String[] sockInfoParts = sockInfo.split(",");
			int unackedPacketsNow = Integer.parseInt(sockInfoParts[1]);
			NioServer.chartSampler.sample(ls.getName()+"@UaftWRITE", unackedPacketsNow);
			
			NioServer.chartSampler.sample(ls.getName()+"@"+"KERNEL_SET_SENDBUFFER", sc.socket().getSendBufferSize());
		}

		// Resets the SSL channel's per-invocation byte counter so the next pass starts from zero.
		if (do_encrypt)
			sslChannel.resetWrittenBytesInThisNioServerWriteInvokationAcc();
		
		
		// A pass that sent nothing counts as empty unless it only held back new no-Nagle
		// leftovers, that is wbl grew and the result is ALLNONAGLE.
		if (len<=0 && !(sslChannel.getLastFlushDataResult()==SSLChannel.ALLNONAGLE && wbl > wbl0)) {
			final String TZOUF_PATH = "/dev/shm/tzoufiaW";
			tzoufiaWrites.increment();
			log4j.info("HEY HEY HEY tzoufiaWrites++="+tzoufiaWrites.sum()+". channel="
				+ ls.getName()+"/"+ls.getDestPort()+". len="+len+". wbl="+wbl+". wblo0="+wbl0+". loops="+loops+
				". innerloops="+innerloops+
				". maxmss="+maxmss+". minNoNagleActive="+sslChannel.getMinNoNagleActive()+
				". sl="+sl+". bl="+bl+". flushNoNagleOrHandshake="+flushNoNagleOrHandshake+
				". qne="+qne+". qne2="+qne2+". lastFlushDataResultLeftovers="+sslChannel.getNoNagleLeftoversSize()+
				". writeQueueBytesNow="+writeQueueBytesNow+". WishValue="+ls.getWishValue()+". SetValue="+ls.getSetValue()
				+". do_encrypt="+do_encrypt
				+(tzfsb.length()>0? ". tzfsb:#"+tzfsb+"#" : ""));
			
			try {
				TextFileUtils.writeToFile(TZOUF_PATH, String.valueOf(tzoufiaWrites.sum()), true);
			} catch (FileNotFoundException e) {
				log4j.warn("Could not write to " + TZOUF_PATH + ". Details:", e);
			}
		}
	}


	/**
	 * Returns false when a probe is pending but the send queue holds more than the leg's EFBL
	 * bytes; then write interest is cleared and asked for again 1000 µs later, and no data is
	 * written this pass. Otherwise any pending probe is sent and its request cleared before normal
	 * writing goes on.
	 */
	private boolean checkForProbeRequests(Channel channel, LineSpecs ls, int writeQueueBytesNow) {
		LatencyProbeSession lps = activeProbeSessions.get(ls.getDestPort());	//if it is there we look at it
		if (lps!=null && lps.getRequestedSeq_Id() > LatencyProbeSession.NO_REQUEST) {
			if (writeQueueBytesNow<=ls.getEFBL()) {
				//send now
				short requestedSeq_Id = lps.getRequestedSeq_Id();
				if (requestedSeq_Id==LatencyProbeSession.INITIAL_REQUEST) {
					//Initial Request. Use a brand new id
					assert false;
					sendLatencyProbe(lps, true, (short) 0);
					lps.setProbeRequested(LatencyProbeSession.NO_REQUEST, 0L);
				} else {
					//we're on reply to received probe
					sendLatencyProbe(lps, false, requestedSeq_Id);
					lps.setProbeRequested(LatencyProbeSession.NO_REQUEST, 0L);
				}
			} else {
				// Write queue still too full: drop the write interest and request it again shortly
				pendingChanges.add(new ChangeRequest(channel, ChangeRequest.RequestType.CHANGEOPS, ChangeRequest.OP_NO_WRITE));
				long nowUs = System.nanoTime()/1_000L;
				pendingChanges.add(new ChangeRequest(channel, ChangeRequest.RequestType.CHANGEOPS, SelectionKey.OP_WRITE, nowUs+1_000L));
				//So, I don't write normal data this turn...
				return false;
			}
		}
		return true;
	}

	/**
	 * Packs the sequence id and hold time into one int offset by Integer.MIN_VALUE and sends it on
	 * the session's UDP channel. A reply carries the id it answers and the µs elapsed since that
	 * request was received; a new request takes the next id and is registered with its send time.
	 */
	private void sendLatencyProbe(LatencyProbeSession lps, boolean isInitialRequest, short requestSeq_id) {
		DatagramChannel probeChannel = lps.getProbeChannel();
		short seq_IdToUse;
		int  bytesWritten, combinedValue, holdUs = 0;

		if (isInitialRequest) {
			seq_IdToUse = lps.getNextSeq_Id();
		} else {
			//echo reply: same seq_Id, plus the time the request was held here
			seq_IdToUse = requestSeq_id;
			// An id of -1 is sent with a hold time of 0.
			if (requestSeq_id != -1) {
				holdUs = (int)((System.nanoTime()/1_000L)-lps.getDateReceivedLastRequestUs());
			}
		}
		probesWriteBuffer.clear();		
		
		// E.g. id 3 and hold 500 give Integer.MIN_VALUE + 3·2^24 + 500, which readFromProbeChannel
		// turns back into 3 and 500.
		combinedValue = Integer.MIN_VALUE + (seq_IdToUse * LatencyProbeSession.TWO_RAISED_TO_THE_POWER_OF_24) + holdUs;
		probesWriteBuffer.putInt(combinedValue);
		probesWriteBuffer.flip();

		try {
			bytesWritten = probeChannel.write(probesWriteBuffer);
			if (bytesWritten != 4) {
				LineSpecs ls = lps.getLineSpecs();
				log4j.error("Writing latency probe " + (isInitialRequest?"(request)":"(reply)") + " to channel port:" + ls.getDestPort() + " only wrote " + bytesWritten + " bytes! Check it out!" );
			}

			// Only requests are registered, and only after the write did not throw.
			if (isInitialRequest) {
				lps.registerNewLatencyProbe(new LatencyProbe(seq_IdToUse, System.nanoTime()/1_000L));
			}
		} catch (IOException e) {
			log4j.error("Could not write latency probe " + (isInitialRequest?"(request)":"(reply)") + " for channel port:" + lps.getLineSpecs().getDestPort() + ". Details:", e);
		}
	}

	/**
	 * Runs after every select; while the decoded backlog is above MAX_DECAPS_QUEUES_BYTES it posts
	 * a mass OP_NO_READ each pass, and reading resumes only through restartSlowReading.
	 */
	private void restrictFastQueueSize() {
		if (this.s2FWorker.getDecapsQueuesBytes() > NioServer.MAX_DECAPS_QUEUES_BYTES) {
			stopSlowReading();
		}
	}
	
	
	/**
	 * Clears read interest on every TCP key of this selector at the next updateInterests;
	 * listeners and probe channels keep their interests.
	 */
	public void stopSlowReading() {
		pendingChanges.add(new ChangeRequest(null, ChangeRequest.RequestType.MASSCHANGEOPS, ChangeRequest.OP_NO_READ));
	}

	
	/**
	 * Wakes the selector so the mass OP_READ is applied without waiting for select to time out.
	 */
	protected void restartSlowReading() {
		pendingChanges.add(new ChangeRequest(null, ChangeRequest.RequestType.MASSCHANGEOPS, SelectionKey.OP_READ));
		this.selector.wakeup();
	}
	
	public static void incPacketsDropped() {
		packetsDropped.increment();
	}
	
	public static void incPacketsMarked() {
		packetsMarked.increment();
	}
	
	/**
	 * Samples the filtered RTT and, when the leg self-tunes and the value differs from its current
	 * latency, hands the change to the F2S worker instead of changing the leg here.
	 */
	public void processLatencyUpdateRequest(SocketChannelContext socketChannelContext, int setLatencyMs) {
		LineSpecs ls = socketChannelContext.getLineSpecs();
		if (NioServer.chartSampler.isCPActive()) {
			NioServer.chartSampler.sample(ls.getName()+"_LatencyProbeFilteredRtt", setLatencyMs);
		}
		
		if (ls.selfTuneLatency() && setLatencyMs != ls.getLatencyms()) {
			if (NioServer.isDebugEnabled) log4j.debug("@@@@@ Updating " + ls.getName() + "'s Latency to " + setLatencyMs + "ms after receiving "
					+ "CMD_SETLATENCY from the Client. @@@@@");
			f2SWorker.enqueueLatAndRateUpdateRequest(new LatRateAndPLUpdateRequest(socketChannelContext, setLatencyMs, null, null, null, null));
		}
	}
	
	/**
	 * Compares the shared counter with the local copy and runs one review per change; e.g. if two
	 * other selectors bumped it from 4 to 6, this worker reviews once and stores 6.
	 */
	protected void processGracefulDisconectionUpdates() {
		int globalNumberSnapshot = requestForGracefulDisconnectionsGlobalUpdateNumber.get();
		if (requestForGracefulDisconnectionsCurrentSelectorUpdateNumber != globalNumberSnapshot) {
			requestForGracefulDisconnectionsCurrentSelectorUpdateNumber = globalNumberSnapshot;
			requestGracefulDisconnectionForBackupChannels();
		}
	}

	
	/***
	 * 	Checks all connected socket channels for expired handshakes, read timeouts,
	 * 	idle writing and expired draining, and shuts down the broken connections.
	 * 
	 * @param nowms
	 */
	private void checkSocketTimeouts(long nowms) {
		SocketChannel socketChannel;
		SocketChannelContext socketChannelContext;
		SelectionKey key;
		Set<SelectionKey> allKeys;
		Iterator<SelectionKey> it;
		Channel channel;
		
		boolean runAgain = true;
		
		
		// Teardown cancels a key and resumeListening registers a new listener in this selector, so
		// the scan starts over with a fresh iterator after each removal; it ends when a full scan
		// removes nothing.
		while (runAgain) {
			runAgain =  false;			//restart the scan after a key was removed to avoid concurrent modification
			
			allKeys = selector.keys();
			it = allKeys.iterator();
			while (it.hasNext()) {
				key = it.next();
				
				if (key.isValid()) {
					channel = key.channel();
					if (channel instanceof SocketChannel) {
						socketChannel = (SocketChannel)channel;
						
						if (socketChannel.isConnected()) {
							socketChannelContext = (SocketChannelContext) key.attachment();
							
							runAgain = checkTimeouts(key, socketChannelContext, nowms);
							if (runAgain) {
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Checks one connected leg in this order: handshake deadline, then, once a queue exists, idle
	 * writing, read timeout and drain expiry. Returns true when the leg was torn down so the
	 * caller restarts its scan.
	 */
	private boolean checkTimeouts(SelectionKey key, SocketChannelContext socketChannelContext, long nowms) {
		QueueImpl aQimpl;
		LineSpecs ls;
		
		//Expired handshake
		if (!socketChannelContext.isHandshakeDone()) {
			if (nowms > socketChannelContext.getHandshakeTimer()) {
				String handshakeTimeoutMsg = "HANDSHAKE TIMEOUT!!! gia to " + socketChannelContext.getLineSpecs().getName();
				if (NioServer.isInfoEnabled) log4j.info(handshakeTimeoutMsg);
				bondingSummaryLogger.info(handshakeTimeoutMsg);
				handleBrokenConnection(key);
				return true;
			}
		}

		aQimpl = socketChannelContext.getQueueImpl();
		if (aQimpl != null) {

			//nothing written for a while: request a heartbeat
			if (aQimpl.writingHasBeenIdle(nowms)) {
				// resetWritingIdle restarts the idle clock, so one heartbeat is requested per idle
				// period.
				f2SWorker.requestHeartBeatInjection(socketChannelContext);
				aQimpl.resetWritingIdle(nowms);
			}
			
			
			//No read action within the timeout period
			if (aQimpl.readTimeout(nowms)) {
				String readTimeoutMsg = "READ TIMEOUT!!! gia to " + socketChannelContext.getLineSpecs().getName();
				if (NioServer.isInfoEnabled) log4j.info(readTimeoutMsg);
				bondingSummaryLogger.info(readTimeoutMsg);
				handleBrokenConnection(key);
				return true;
			}
			
			
			// A draining leg that has not finished within its time is closed, as asked for by a
			// role review.
			if (aQimpl.isDraining()) {
				if (aQimpl.hasDrained()) {
				}
				if (aQimpl.drainingHasExpired(nowms)) {
					
					ls = ((SocketChannelContext)key.attachment()).getLineSpecs();
					String shutBackupMsg = "Manually Shutting Down Backup line: " + ls.getName() + " (in olaOP())";
					if (NioServer.isInfoEnabled) log4j.info(shutBackupMsg);
					bondingSummaryLogger.info(shutBackupMsg);
					handleBrokenConnection(key);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Teardown for a channel that never finished connecting: no notices, counters or listener
	 * restart, only close and cancel, with close errors ignored.
	 */
	private void handleBrokenUnfinishedConnection(SelectionKey key) {
		SocketChannelContext socketChannelContext = (SocketChannelContext) key.attachment();
		pendingConnectionsList.remove(socketChannelContext);
		try {
			socketChannelContext.getSocketChannel().close();
		} catch (IOException e) {}
		key.cancel();
	}
		
	/**
	 * Full teardown of a TCP leg that may be called repeatedly: the first call finds the context
	 * in activeSlowSockets and does the work, later calls return early. It reports the leg down,
	 * publishes a REMOVE notice, closes the probe session, updates role counts and
	 * currentRoleLevel, closes the channel, clears the write reactor and listens on the leg's port
	 * again. Keys of other channel types are ignored.
	 */
	private void handleBrokenConnection(SelectionKey key) {
		int initialRoleLevel = currentRoleLevel;
		
		LineSpecs brokenLine;
		SocketChannelContext socketChannelContext;
		SocketChannel sc;
		
		if (key.channel() instanceof SocketChannel) {
			socketChannelContext = (SocketChannelContext) key.attachment();
			sc = (SocketChannel) key.channel();

			pendingConnectionsList.remove(socketChannelContext);
			
			brokenLine = socketChannelContext.getLineSpecs();

			if (!activeSlowSockets.contains(socketChannelContext)) {
				if (NioServer.isDebugEnabled) {
					log4j.debug("handleBrokenConnection() was called again for an already removed channel(" + this.lastSlowSocketChannelLineSpecs.get(sc).getName() + "). Don't Worry.");
					log4j.debug("Stacktrace: ", new Exception());
				}
				return;
			}
			if (NioServer.isDebugEnabled) {
				log4j.debug("handleBrokenConnection() was called and will now remove the broken channel (" + this.lastSlowSocketChannelLineSpecs.get(sc).getName() + "). Don't Worry.");
				log4j.debug("Stacktrace: ", new Exception());
			}
            
            
            // Statistics are taken before the context is marked inactive.
            f2SWorker.getLegPerformanceMetricsSource().statNowOnlyForBrokenConnections(socketChannelContext, false, false);
            
            socketChannelContext.setActive(false);
			
            
            if (channelsToGracefullyDisconnect.contains(socketChannelContext)) {
            	channelsToGracefullyDisconnect.remove(socketChannelContext);
            }
			activeSlowSockets.remove(socketChannelContext);
			
			
			
			{				
				ActiveSlowSocketUpdateRequest 
					newRequest = 
						new ActiveSlowSocketUpdateRequest(ActiveSlowSocketUpdateRequest.Operation.REMOVE, socketChannelContext);  
				
				primarySelectorSlowSocketUpdates.add(newRequest);
				this.director.getPrimarySelector().wakeupSelector();
				
				s2FBekhoSlowSocketUpdates.add(newRequest);
				this.s2FWorker.notifyS2FBekho();
				
				f2SBekhoSlowSocketUpdates.add(newRequest);
				this.f2SWorker.notifyF2SBekho();
			}

			int role = brokenLine.getRole();
			boolean handshakeWasCompleted = false;
			// Probe sessions and role counts exist only for legs that finished the handshake, so
			// only those are cleaned up.
			if (socketChannelContext.isHandshakeDone()) {
				handshakeWasCompleted = true;
				try {
					LatencyProbeSession lps = activeProbeSessions.remove(brokenLine.getDestPort());
					if (lps != null) {
						lps.closeChannel();	
					}
				} catch (IOException e) {
					if (NioServer.isInfoEnabled) log4j.info("Exception in handleBrokenConnection. SlowChannel:" + brokenLine.getName() + " - CheckPoint-33 (close UDP probeChannel). Details: ", e);
				}
			}
			
			StringBuilder 	legDownLogMsg = new StringBuilder();
			legDownLogMsg.append("Leg #" + brokenLine.getLegId() + " (" + brokenLine.getName() + ") was disconnected");
			if (handshakeWasCompleted) {
				legDownLogMsg.append(" after having finished the ssl handshake.");
				legDownLogMsg.append(" Leg role: " + brokenLine.getRoleStr() + ".");
			} else {
				legDownLogMsg.append(" without completing the ssl handshake.");
			}
			bondingSummaryLogger.info(legDownLogMsg);
			
			// The snapshot comes from the primary selector and so covers legs of all workers; the
			// broken leg is left out by leg id, since the primary may not yet have handled its
			// REMOVE.
			List<LineSpecs> snapshot = this.director.getPrimarySelector().getAllActiveSlowSocketsSnapshot();
			Collections.sort(snapshot, Comparator.comparing(LineSpecs::getLegId));
			
			StringBuilder 	activeLegReportMsg = new StringBuilder();
			activeLegReportMsg.append("Remaining currently active legs:");
			
			boolean once = false;
			LineSpecs nextLeg;
			for (int i = 0; i < snapshot.size(); i++) {
				nextLeg = snapshot.get(i);
				
				if (brokenLine.getLegId() != nextLeg.getLegId()) {
					if (!once) once = true;
					else activeLegReportMsg.append(", ");
					
					activeLegReportMsg.append(nextLeg.getName());
				}
			}
			if (once) activeLegReportMsg.append(".");
			
			bondingSummaryLogger.info(activeLegReportMsg);
			
			if (handshakeWasCompleted) {
				roleToActiveConnectionCounts.get(role).decrement();
				// Losing the last leg at the current level sets the level to the last entry of
				// rolesList, so roles up to that entry are wanted again; a later handshake on a
				// lower role lowers it in finishHandshake.
				if (currentRoleLevel == role && roleToActiveConnectionCounts.get(role).sum() == 0) {
					currentRoleLevel = NioServer.rolesList.get(NioServer.rolesList.size()-1);
					
					String roleLevelUpdateMsg = "Current role level update (while handlingBrokenConnection). Set: " + currentRoleLevel + ", as the currentRoleLevel.";
					if (log4j.isInfoEnabled()) log4j.info(roleLevelUpdateMsg);
					bondingSummaryLogger.info(roleLevelUpdateMsg);
					
				} else if (roleToActiveConnectionCounts.get(role).sum() < 0) {
					log4j.error("For role=" + role + ", ActiveConnectionsCount=" + roleToActiveConnectionCounts.get(role).sum());
				} else if (currentRoleLevel > role) {
					String roleLevelMsg = 	"While currentRoleLevel=" + currentRoleLevel + ", a channel with role=" + role + " was disconnected!";
					if (log4j.isInfoEnabled()) log4j.info(roleLevelMsg);
					bondingSummaryLogger.info(roleLevelMsg);
				}
			}
			
			SSLChannel sslChannel = socketChannelContext.getSslChannel();
			
			try {
				// The key is cancelled first; closeNow on the SSL channel handles the socket, and
				// without one the socket is closed directly.
				key.cancel();
				if (sslChannel!=null){
					sslChannel.closeNow();
				} else{
					log4j.warn("WARNING sslChannel was null when i tried to close() it!");
					sc.close();
				}
			} catch (IOException e) {	//usually not fatal
				if (NioServer.isInfoEnabled) log4j.info("Exception in handleBrokenConnection. SlowChannel:" + brokenLine.getName() + " - CheckPoint-1 (close). Details: ", e);
			}

			// Outgoing data still buffered for the dead leg is discarded, not resent.
			socketChannelContext.getWriteBBufReactor().cleanUpAllData();

			// Legs come back by listening again on the same port.
			resumeListening(brokenLine);
		}
	}
	
	
	/**
	 * A bind failure is handed to the connection manager through scheduleReconnects instead of
	 * being retried here.
	 */
	public void resumeListening(LineSpecs ls) {
		try {
			initSlowServer(ls.getDestPort());
		} catch (IOException e) {
			if (NioServer.isInfoEnabled) log4j.info("Exception in handleBrokenConnection. SlowChannel:" + ls.getName() + " - CheckPoint-2 (reconnect). Will try again in a while. Details: ", e);
			scheduleReconnects(ls);	//reconnect
		}
	}
	
	/**
	 * Opens a non-blocking listener on FAST_SERVER_IP and the given port with SO_REUSEADDR, so the
	 * port can be bound again right after the previous connection closes. A failed bind closes the
	 * channel and rethrows; on success the listener is registered for OP_ACCEPT without attachment
	 * and tracked for shutdown.
	 */
	private void initSlowServer(int port) throws IOException {
		if (NioServer.isInfoEnabled) log4j.info("Attempting to Bind on IP:" + NioServer.FAST_SERVER_IP + ", port:" + port);
		
		ServerSocketChannel serverChannel = ServerSocketChannel.open();
		serverChannel.configureBlocking(false);

		InetSocketAddress isa = new 	InetSocketAddress(
				InetAddress.getByAddress(
						IPv4Utils.stringToRawIPAddress(NioServer.FAST_SERVER_IP)),
						port);
		
		try {
			serverChannel.socket().setReuseAddress(true);
			serverChannel.socket().bind(isa);
		} catch (IOException e) {
			serverChannel.close();
			throw e;
		}
		
		//Set the congestion algorithm on the listening socket as well
		int sockfd = NativeSocketOpts.getServerSocketFD(serverChannel.socket());
		SocketChannelContext.setServerSocketCongestionAlgorithm(sockfd);
		
		serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		slowServerSocketChannelList.add(serverChannel);

	}

	
	/**
	 * Requests from this class are never immediate; the manager decides when to retry.
	 */
	protected void scheduleReconnects(LineSpecs ls) {
		scheduleReconnects(ls, false);
	}

	private void scheduleReconnects(LineSpecs ls, boolean immediately) {
		connReqMan.submitConnectionRequest(ls, immediately);
	}

	/**
	 * Callable from any thread; the leg is taken up on the selector thread in
	 * serviceLegAssignmentRequests, and the wakeup ends a select in progress.
	 */
	public void assignLeg(LineSpecs ls) {
		newLegAssignmentRequests.add(ls);
		wakeupSelector();
	}
	
	/**
	 * For each new leg: record it, rename the thread, start listening on its port.
	 */
	private void serviceLegAssignmentRequests() {
		while (!newLegAssignmentRequests.isEmpty()) {
			LineSpecs ls = newLegAssignmentRequests.poll();
			
			selectorAssignedLegs.add(ls);
			
			setThreadName();
			
			resumeListening(ls);
		}
	}
	
	/**
	 * Builds the name from the prefix, id and leg ids in ascending order: id 2 with legs 5 and 1
	 * gives Sel2#1,5. The sort reorders selectorAssignedLegs itself.
	 */
	private void setThreadName() {
		StringBuilder sb = new StringBuilder(THREAD_NAME_PREFIX+this.id+"#");
		
		Collections.sort(this.selectorAssignedLegs, new Comparator<LineSpecs>() {
			@Override
			public int compare(LineSpecs a, LineSpecs b) {
				return a.getLegId() - b.getLegId();
			}
		});
		
		for (int i = 0; i < this.selectorAssignedLegs.size(); i++) {
			sb.append((i!=0?",":"") + this.selectorAssignedLegs.get(i).getLegId());
		}
		
		this.threadName = sb.toString();
		Thread.currentThread().setName(this.threadName);
	}
	
	public void wakeupSelector() {
		selector.wakeup();
	}


	//Scans the pending connections and drops the ones whose connection deadline has expired
	private void checkPendingConnectionsTimeouts(long nowms) {
		if (pendingConnectionsList.isEmpty()) {
			return;
		}
		Iterator<SocketChannelContext> pcIt;
		SocketChannel sc;
		SelectionKey key;
		LineSpecs tmp;
		pcIt =  pendingConnectionsList.iterator();
		while(pcIt.hasNext()) {
			SocketChannelContext socketChannelContext = pcIt.next();
			// An entry past its expiration is retried only if its role is still wanted; otherwise
			// its request is marked succeeded so the manager does not keep it open. The iterator's
			// remove keeps the scan valid while the set shrinks.
			if (nowms > socketChannelContext.getPendingConnectionExpiration()) {
				sc = socketChannelContext.getSocketChannel();
				tmp = lastSlowSocketChannelLineSpecs.get(sc);
				if (tmp.getRole() <= currentRoleLevel) {
					log4j.info("Connection Timeout (10000ms)" + " for channel " + tmp.getName() + ". Requesting reconnection...");
					scheduleReconnects(tmp);
				} else {
					log4j.info("Connection Timeout (10000ms)" + " for channel " + tmp.getName() +
						". We will NOT request a reconnection due to this channel's role level=" + tmp.getRole() + " being more than the currentRoleLevel=" + currentRoleLevel);
					connReqMan.markReconnectSucceded(tmp);
				}
				
				pcIt.remove();
				key = sc.keyFor(selector);
				key.cancel();
				try {
					sc.close();
				} catch (IOException e) {}
			}
		}
	}
	
	//------------------------------Periodic tasks---BEGIN
	private void processPendingConnections(long nowms) {
		// Lets the connection manager start any reconnects whose time has come.
		connReqMan.serviceConnectionRequests(nowms);
	}
	
	/**
	 * Every MINNONAGLEADAPTIVE_INTERVAL ms in adaptive mode, turns the minimum no-Nagle mode on
	 * for each connected leg whose data rate over the last period reached
	 * noNagleAdaptiveThresholdFactor times its configured out rate, and off otherwise.
	 */
	private void calculateMinNoNagleActive(long nowms) {		
		if (NioServer.USE_MY_NO_NAGLE == NioServer.NONAGLE_STATUS.NONAGLE_ADAPTIVE && nowms > nextMinNoNagleAdaptiveCheckExpiration) {
			nextMinNoNagleAdaptiveCheckExpiration = nowms + NioServer.MINNONAGLEADAPTIVE_INTERVAL;
			
			Set<SelectionKey> allKeys;
			Iterator<SelectionKey> it;
			SelectionKey key;
			Channel channel;
			
			SocketChannelContext socketChannelContext;
			SSLChannel sslChannel;
			LineSpecs lineSpecs;

			allKeys = selector.keys();
			it = allKeys.iterator();
			while (it.hasNext()) {
				key = it.next();
				
				if (key.isValid()) {
					channel = key.channel();
					if (channel instanceof SocketChannel) {
						if (((SocketChannel)channel).isConnected()) {
							socketChannelContext = (SocketChannelContext) key.attachment();
							sslChannel = socketChannelContext.getSslChannel();
							lineSpecs = socketChannelContext.getLineSpecs();
							if (sslChannel == null) {
								log4j.debug("To sslChannel den brethike (einai null");
							}
							
							long bytesWrittenDuringLastPeriod = sslChannel.getResetWrittenBytesAcc();
							// Bytes per ms equal kilobytes per second: 600,000 bytes over 1,000 ms
							// is 600, and with factor 0.5 and out rate 1000 the threshold is 500,
							// so the mode goes on.
							double rateKBpsDuringLastPeriod = ((double)bytesWrittenDuringLastPeriod)/(nowms-lastMinNoNagleAdaptiveCheckMs);
							long outRate = lineSpecs.getOutRateKbps();
							if (rateKBpsDuringLastPeriod>=(NioServer.noNagleAdaptiveThresholdFactor*outRate)) {
								sslChannel.minNoNagleActive(true);
							} else {
								sslChannel.minNoNagleActive(false);
							}
							
							if (NioServer.chartSampler.isCPActive()) {
								String channelName = lineSpecs.getName();
								NioServer.chartSampler.sample(channelName+"_PureDataSpeed", rateKBpsDuringLastPeriod);
								
								if (rateKBpsDuringLastPeriod >= (NioServer.noNagleAdaptiveThresholdFactor*outRate)) {
									NioServer.chartSampler.sample(channelName+"_MinNoNagleActive", 1.0);
								} else {
									NioServer.chartSampler.sample(channelName+"_MinNoNagleActive", 0.0);
								}
							}
						}
					}
				}
			}
			
			lastMinNoNagleAdaptiveCheckMs  = nowms;
		}
	}

	/**
	 * For each probe session past its next probe time, marks an initial request and clears expired
	 * sequence ids; the probe itself is sent from checkForProbeRequests on the leg's next write
	 * pass.
	 */
	private void initiateLatencyProbes(long nowms) {
		LatencyProbeSession lps;
		Set<Integer> allActiveProbeSessionPorts;
		Iterator<Integer> aPSPit;

		allActiveProbeSessionPorts = activeProbeSessions.keySet();
		aPSPit =  allActiveProbeSessionPorts.iterator();
		while(aPSPit.hasNext()) {
			int aPort = aPSPit.next();
			
			lps = activeProbeSessions.get(aPort);
			if (nowms > lps.getNextProbeDateMs()) {
				//REQUEST PROBE
				lps.setProbeRequested(LatencyProbeSession.INITIAL_REQUEST, 0L);
				lps.clearExpiredSeq_Ids();
			}
		}
	}
	//------------------------------Periodic tasks---END

	public static boolean isNowForwarding() {
		return nowForwarding;
	}
	
	/**
	 * Completes a leg after its SSL handshake: checks the peer certificate's organization and
	 * common name, drops legs marked for graceful disconnection, counts the leg under its role and
	 * lowers currentRoleLevel if its role is lower, opens the leg's UDP probe channel, then stops
	 * reading and hands the leg to the F2S worker. Any rejection tears the leg down through
	 * handleBrokenConnection.
	 */
	@SuppressWarnings("unused")
	public void finishHandshake(SocketChannelContext socketChannelContext) throws IOException {
		SocketChannel sc = socketChannelContext.getSocketChannel();
		SSLChannel sslChannel = socketChannelContext.getSslChannel();
		LineSpecs ls = socketChannelContext.getLineSpecs();
    	
        String peerOrganizationActual = null;
        
        try {
        	// A failed lookup leaves the value null, which the verify step rejects.
        	peerOrganizationActual = AuthUtils.getOrganization(sslChannel.getSession());
		} catch (SSLPeerUnverifiedException  spuex) {
			log4j.warn("Could not determine peer's Organization from SSLSession:", spuex);
		} catch (InvalidNameException  iex) {
			log4j.warn("Invalid Distinguished Name extracted from SSLSession: ", iex);
		}
		
        if (!verifyPeerOrganization(peerOrganizationActual)) {
			bondingSummaryLogger.info("Failed to complete handshake for " + ls.getName());
        	handleBrokenConnection(sc.keyFor(selector));
        	return;
        }
        
        
        String peerCommonNameActual = null;
        
        try {
        	peerCommonNameActual = AuthUtils.getCommonName(sslChannel.getSession());
		} catch (SSLPeerUnverifiedException  spuex) {
			log4j.warn("Could not determine peer's Distinguished Name from SSLSession:", spuex);
		} catch (InvalidNameException  iex) {
			log4j.warn("Invalid Distinguished Name extracted from SSLSession: ", iex);
		}
        
        if (!verifyPeerCommonName(peerCommonNameActual)) {
			bondingSummaryLogger.info("Failed to complete handshake for " + ls.getName());
        	handleBrokenConnection(sc.keyFor(selector));
        	return;
        }


        if (channelsToGracefullyDisconnect.contains(socketChannelContext)) {
        	log4j.info("Manually Shutting Down Backup line: " + ls.getName() + " upon completing handshake but before creating a queue for this channel (in finishHandshake())");
			bondingSummaryLogger.info("Aborted handshake completion for " + ls.getName() + " due to role level update.");
        	sc.close();
        	handleBrokenConnection(sc.keyFor(selector));
        	return;
        }
        
		int role = ls.getRole();
		// The count rises before the level check; only the comparison and update of
		// currentRoleLevel are inside the lock.
		roleToActiveConnectionCounts.get(role).increment();

		String roleLevelUpdateMsg = null;
		// Lower role numbers win: a leg with role 1 while the level is 2 sets it to 1 and asks all
		// selectors to drain legs above 1.
		synchronized (roleToActiveConnectionCounts) {
			if (role < currentRoleLevel) {
				currentRoleLevel = role;
			
			roleLevelUpdateMsg = "Current role level update (while finshingHandshake). Set: " + role + ", as the currentRoleLevel.";
			
				requestRoleLevelReviewForAllSelectors();
			}
		}

		//Establish the corresponding UDP probe channel for latency probing
		DatagramChannel datagramChannel = DatagramChannel.open();
		// Bound to FAST_SERVER_IP and the same port number as the TCP leg and read by this
		// selector; on failure the channel is closed and the IOException goes to the caller.
		try {
			datagramChannel.configureBlocking(false);
			datagramChannel.socket().bind(new InetSocketAddress(
					InetAddress.getByAddress(
							IPv4Utils.stringToRawIPAddress(
									NioServer.FAST_SERVER_IP)),
									ls.getDestPort()));
			datagramChannel.register(selector, SelectionKey.OP_READ);
		} catch (IOException e) {
			datagramChannel.close();
			throw e;
		}

		// Keyed by port, which is how readFromProbeChannel, checkForProbeRequests and
		// handleBrokenConnection find it.
		activeProbeSessions.put(ls.getDestPort(), new LatencyProbeSession(datagramChannel, socketChannelContext));

		String handshakeSuccessfulMsg = "XXXXXXXXXXXXXXX SSL HANDSHAKE SUCCESSFUL FOR SOCKET " + ls.getName() +
				" (" + ls.getRoleStr() + "). " +
				"Client" + " cname:" + peerCommonNameActual +
				" XXXXXXXXXXXXXXXXX";
		bondingSummaryLogger.info(handshakeSuccessfulMsg);
		if (NioServer.isInfoEnabled) log4j.info(handshakeSuccessfulMsg);
		if (roleLevelUpdateMsg != null) {
			if (log4j.isInfoEnabled()) log4j.info(roleLevelUpdateMsg);
			bondingSummaryLogger.info(roleLevelUpdateMsg);
		}
		
		
		// Stop reading
		pendingChanges.add(new ChangeRequest(sc, ChangeRequest.RequestType.CHANGEOPS, ChangeRequest.OP_NO_READ));

		// From here the read and write paths skip encryption when USE_ENCRYPTION is off.
		socketChannelContext.setHandshakeDone();
		f2SBekhoHandshakeCompletedUpdates.add(socketChannelContext);
		this.f2SWorker.notifyF2SBekho();
	}
	
		
	/**
	 * Accepts only a non-null name contained in the expected common-name set.
	 */
	private static boolean verifyPeerCommonName(String peerCommonNameActual) {
		if (peerCommonNameActual != null && SSLChannelFactory.getExpectedPeerCommonName().contains(peerCommonNameActual)) {
			return true;
		}
		
		log4j.warn("An unauthorized peer CN=" + peerCommonNameActual + " has just finished handshaking. " +
				"This is forbidden. Shutting down connection...");
		return false;
	}
	
	/**
	 * Accepts only an organization equal to this side's own.
	 */
	private static boolean verifyPeerOrganization(String peerOrganizationActual) {
		if (peerOrganizationActual != null && SSLChannelFactory.getMyOrganization().equals(peerOrganizationActual)) {
			return true;
		}
		
		log4j.warn("An unauthorized peer Organization=" + peerOrganizationActual + " has just finished handshaking. " +
				"This is forbidden. Shutting down connection...");
		return false;
	}

	/**
	 * Logs session, local and peer certificate details; a failed peer lookup is logged, not
	 * thrown.
	 */
	@SuppressWarnings("unused")
	private static void debugSSLState(SocketChannelContext socketChannelContext) {
		SSLChannel sslChannel = socketChannelContext.getSslChannel();
		
		if (sslChannel == null) {
			log4j.error("OEOEOEO null sslChannel");
		} else {
			SSLSession sslSession = sslChannel.getSession();
			if (sslSession == null) {
				log4j.error("OEOEOEO null sslSession");
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("Here is a great SSLSession instance!!!");
				sb.append("Peer Host:" + sslSession.getPeerHost());
				sb.append("Peer port:" + sslSession.getPeerPort());
				sb.append("Application Buffer Size:" + sslSession.getApplicationBufferSize());
				sb.append("Cipher suite:" + sslSession.getCipherSuite());
				sb.append("Creation time:" + sslSession.getCreationTime());
				sb.append("Last Accessed time:" + sslSession.getLastAccessedTime());
				sb.append("Packet Buffer Size:" + sslSession.getPacketBufferSize());
				sb.append("Protocol:" + sslSession.getProtocol());
				sb.append("Now we'll try to access the local certs...");
				log4j.info(sb.toString());
				
				sb = new StringBuilder();
				X509Certificate[] certs = (X509Certificate[])sslSession.getLocalCertificates();
				if (certs != null) {
					for (int i=0; i<certs.length; i++) {
						sb.append("Subject DN:" + certs[i].getSubjectDN() + ", Issuer DN:" + certs[i].getIssuerDN());
					}
				} else {
					sb.append("NULL local certs were found!");
				}
				
				sb.append("Now we'll try to access the peer certs...");
				log4j.info(sb.toString());
				
				sb = new StringBuilder();
				try {
					javax.security.cert.X509Certificate[] certs2 = sslSession.getPeerCertificateChain();
					if (certs2 != null) {
						for (int i=0; i<certs2.length; i++) {
							sb.append("Subject DN:" + certs2[i].getSubjectDN() + ", Issuer DN:" + certs2[i].getIssuerDN());
						}
					} else {
						sb.append("NULL peer certs were found!");
					}
					
				} catch (SSLPeerUnverifiedException sslpuex) {
					log4j.error("Failed to retrieve peer certificate chain...", sslpuex);
				}	
				
				if (sb.length()>0) {
					log4j.info(sb.toString());
				}
			}
		}
	}
	
	/**
	 * Bumps the shared counter and wakes every selector so each runs
	 * processGracefulDisconectionUpdates on its next pass.
	 */
	public void requestRoleLevelReviewForAllSelectors() {
		requestForGracefulDisconnectionsGlobalUpdateNumber.incrementAndGet();
		this.director.wakeupAllSelectors();
	}
	
	
	
	/**
	 * Marks each open TCP leg whose role is above currentRoleLevel and starts draining its queue
	 * if it has one; unqueued legs are closed when they reach finishConnection or finishHandshake,
	 * drained ones when their drain time expires.
	 */
	public void requestGracefulDisconnectionForBackupChannels() {
		Set<SelectionKey> allKeys = selector.keys();
		Iterator<SelectionKey> it = allKeys.iterator();
		while (it.hasNext()) {
			SelectionKey key = it.next();
			
			if (key.isValid()) {
				Channel channel = key.channel();
				if (channel instanceof SocketChannel) {
					if (((SocketChannel)channel).isOpen()) {
						SocketChannelContext socketChannelContext = (SocketChannelContext) key.attachment();
						LineSpecs ls = socketChannelContext.getLineSpecs();
						if (ls.getRole() > currentRoleLevel) {
							channelsToGracefullyDisconnect.add(socketChannelContext);
							
							if (log4j.isInfoEnabled()) log4j.info("Requesting Graceful disconnection for channel: " + ls.getName());
							QueueImpl queueImpl = socketChannelContext.getQueueImpl();
							
							if (queueImpl != null) {
								this.f2SWorker.markAsDraining(queueImpl);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Starts a non-blocking outgoing connect for a leg unless a role review since the request made
	 * it unwanted. The channel is bound to the source IP when RUN_ON_ZS is set and gets its
	 * options and descriptor before connect() is issued; registration for OP_CONNECT is queued for
	 * updateInterests and a connect deadline is recorded.
	 */
	public void initSlowClient(LineSpecs lineSpecs) throws IOException {
		String 		destIp 	= lineSpecs.getDestIp();
		int 		destPort = lineSpecs.getDestPort();
		String		srcIp 	= lineSpecs.getSrcIp();

		if (lineSpecs.getRole() > currentRoleLevel) {
			log4j.info("Cancelled an old connection Request with: srcip=" + srcIp + ", dstip=" + destIp + ", dstport=" + destPort + 
					". Due to an increase of currentRoleLevel since the connectionRequest was issued.");
			
			connReqMan.markReconnectSucceded(lineSpecs);	//Needed for later and correct responses of the connectionRequestManager.
			return;
		}

		// Create a non-blocking socket channel
		SocketChannel socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		SocketChannelContext socketChannelContext = new SocketChannelContext(socketChannel, lineSpecs);

		long nowms;
		int sockfd = -1;

		// Kick off connection establishment
		InetSocketAddress dstAddr;
		dstAddr = new InetSocketAddress(InetAddress.getByAddress(IPv4Utils.stringToRawIPAddress(destIp)), destPort);

		try {
			if (NioServer.RUN_ON_ZS) {
				socketChannel.socket().bind(new InetSocketAddress(InetAddress.getByAddress(IPv4Utils.stringToRawIPAddress(srcIp)), 0));
			}
			if (NioServer.TCP_NODELAY) {
				socketChannel.socket().setTcpNoDelay(true);
			}

			// The descriptor is read before connect so the congestion algorithm is set before the
			// TCP handshake starts.
			sockfd = NativeSocketOpts.getSocketFD(socketChannel.socket());
			socketChannelContext.setFileDescriptor(sockfd);

			///Set the congestion algorithm here
			socketChannelContext.setCongestionAlgorithm();

			socketChannel.connect(dstAddr);
		} catch (IOException ioex) {
			log4j.warn(	
				"NETWORK SETUP ISSUE (Network Unreachable/Bind IP Unavailable). WILL KEEP TRYING THOUGH. " +
				"This error occurred while trying to connect() the socketChannel for line: " 
				+ lineSpecs.getName() + 
				". Error Details:", ioex);

			// Local setup failures are retried through the manager when the role is wanted; the
			// channel is closed either way.
			if (lineSpecs.getRole() <= currentRoleLevel) {
				scheduleReconnects(lineSpecs);
			}
			socketChannel.close();
			return;
		}
		pendingChanges.add(new ChangeRequest(socketChannel, ChangeRequest.RequestType.REGISTER, SelectionKey.OP_CONNECT, socketChannelContext));

		nowms = System.nanoTime()/1_000_000L;
		// checkPendingConnectionsTimeouts closes the connect if finishConnection has not removed
		// it by this deadline.
		socketChannelContext.setPendingConnectionExpiration(nowms + NioServer.CONNECTION_TIMEOUT);
		pendingConnectionsList.add(socketChannelContext);
		
		//So that even before the handshake we can identify the channel by its port number
		Iterator<SocketChannel> scIt =  lastSlowSocketChannelLineSpecs.keySet().iterator();
		while (scIt.hasNext()){
			SocketChannel tmpSc = scIt.next();
			if (lastSlowSocketChannelLineSpecs.get(tmpSc).getDestPort() == destPort) {
				lastSlowSocketChannelLineSpecs.remove(tmpSc);
				break;
			}
		}
		lastSlowSocketChannelLineSpecs.put(socketChannel, lineSpecs);
	}


	/**
	 * After close, select and key access on this selector throw ClosedSelectorException, which
	 * doSelect treats as termination.
	 */
	protected void stopSelector() {
		if (this.selector != null) {
			try {
				this.selector.close();
			} catch (IOException e) {
				log4j.fatal("Error while trying to close() selector in stopService(). Details: ", e);
			}
		}
	}

	/**
	 * Closes sockets directly, without the SSL close or the notices of handleBrokenConnection.
	 */
	protected void closeActiveSocketChannels() {
		for (SocketChannelContext socketChannelContext : activeSlowSockets) {
			try {
				socketChannelContext.getSocketChannel().close();
			} catch (IOException e) {
				if (NioServer.isDebugEnabled) log4j.debug("Exception while closing activeSocketChannels. Don't Worry. Details: ", e);
			}
		}
		activeSlowSockets.clear();
	}

	protected void closeServerSocketChannels() {
		Iterator<ServerSocketChannel> listeningServerSocketChannelsIterator = slowServerSocketChannelList.iterator();
		while(listeningServerSocketChannelsIterator.hasNext()) {
			ServerSocketChannel ssc = listeningServerSocketChannelsIterator.next();
			try {
				ssc.close();
			} catch (IOException e) {
				if (NioServer.isDebugEnabled) log4j.debug("Exception while closing all ServerSocketChannels. Don't Worry. Details: ", e);
			}
		}
		slowServerSocketChannelList.clear();
	}

	protected void closeUDPSockets() {
		LatencyProbeSession lps;
		Set<Integer> aPSKeys;
		Iterator<Integer> aPSKeysIt;
		aPSKeys = activeProbeSessions.keySet();
		aPSKeysIt =  aPSKeys.iterator();

		while(aPSKeysIt.hasNext()) {
			int aPort = aPSKeysIt.next();
			lps = activeProbeSessions.get(aPort);
			try {
				lps.closeChannel();
			} catch (IOException e) {
				if (NioServer.isDebugEnabled) log4j.debug("Exception while closing all UDPSockets (probeChannel, port:" + lps.getLineSpecs().getDestPort() + "). Don't Worry. Details: ", e);
			}
		}
		activeProbeSessions.clear();
	}



	@SuppressWarnings("unused")
	private void dbgReportSelectorContents(Selector aSelector) {
		Iterator<SelectionKey> keysIt = aSelector.keys().iterator();

		int counter = 1;

		while (keysIt.hasNext()) {

        	SelectionKey aKey = keysIt.next();
        	Channel chan = aKey.channel();

        	if (chan instanceof SocketChannel) {
        		SocketChannel sockChan = (SocketChannel)chan;
        		log4j.info("Key#" + counter + ": SocketChannel, local/remote: " + sockChan.socket().getLocalPort() + "/" + sockChan.socket().getPort() + ". " + ((aKey.isValid())?("Interest ops:" + aKey.interestOps()):("It has been cancelled.")));
        	} else if (chan instanceof ServerSocketChannel) {
        		ServerSocketChannel srvSockChan = (ServerSocketChannel)chan;
        		log4j.info("Key#" + counter + ": SocketChannel, local/remote: " + srvSockChan.socket().getLocalPort() + ". " + ((aKey.isValid())?("Interest ops:" + aKey.interestOps()):("It has been cancelled.")));
        	} else if (chan instanceof DatagramChannel) {
        		DatagramChannel dataChan = (DatagramChannel)chan;
        		log4j.info("Key#" + counter + ": DatagramChannel, local/remote: " + dataChan.socket().getLocalPort() + "/" + dataChan.socket().getPort() + ". " + ((aKey.isValid())?("Interest ops:" + aKey.interestOps()):("It has been cancelled.")));
        	} else {
        		log4j.info("Hey this is weird. What kind of key is this man?");
        	}
        	counter++;
		}
	}

	

	public boolean isServiceTerminated() {
		return serviceTerminated;
	}
	
	/**
	 * Moves every queued notice into the caller's deque in arrival order, including items added
	 * while the drain runs.
	 */
	public void populateListWithPrimarySelectorSlowSocketUpdates/*FOR PRIMARY SELECTOR ONLY*/(ArrayDeque<ActiveSlowSocketUpdateRequest> resultList) {
		while (!primarySelectorSlowSocketUpdates.isEmpty()) {
			resultList.add(primarySelectorSlowSocketUpdates.poll());
		}
	}	
	
	public void populateListWithS2FBekhoSlowSocketUpdates(ArrayDeque<ActiveSlowSocketUpdateRequest> resultList) {
		while (!s2FBekhoSlowSocketUpdates.isEmpty()) {
			resultList.add(s2FBekhoSlowSocketUpdates.poll());
		}
	}
	
	public void populateListWithF2SBekhoSlowSocketUpdates(ArrayDeque<ActiveSlowSocketUpdateRequest> resultList) {
		while (!f2SBekhoSlowSocketUpdates.isEmpty()) {
			resultList.add(f2SBekhoSlowSocketUpdates.poll());
		}
	}

	public void populateListWithF2SBekhoHandshakeUpdates(ArrayDeque<SocketChannelContext> resultList) {
		while (!f2SBekhoHandshakeCompletedUpdates.isEmpty()) {
			resultList.add(f2SBekhoHandshakeCompletedUpdates.poll());
		}
	}

	public boolean isDecapsedChunksQueueEmpty() {
		return decapsedChunksQueue.isEmpty();
	}
	
	/**
	 * Returns null when no decoded chunk is waiting.
	 */
	public ChunkDataEvent getDecapsedChunk() {
		return decapsedChunksQueue.poll();
	}
	
	public void requestServiceStop() {
		this.serviceStopRequested = true;
	}

	/**
	 * Runs on the selector thread from run(), so no other step of the loop uses the channels while
	 * they close.
	 */
	private void stopService() {
		closeActiveSocketChannels();
		closeServerSocketChannels();
		stopSelector();
		closeUDPSockets();
		this.serviceTerminated = true;
		this.director.notifyNioServer();
	}

	
	/**
	 * Entry point for other threads; no wakeup is sent, so the change is applied after the current
	 * select, which waits at most 1 ms.
	 */
	public void addToPendingChanges(ChangeRequest changeRequest) {
		pendingChanges.add(changeRequest);
	}
	
	/**
	 * Picks the best or second-best queue from qMan, appends the packet under that queue's lock
	 * and, unless all lines are down, posts an immediate OP_WRITE for its socket. Returns the
	 * chosen queue, or null when none is available; a missing best queue also sets the
	 * all-lines-down flag.
	 */
	public QueueImpl putInQueue(boolean best, QueuesManagerAbstract qMan, ChunkDataEvent packet, long nowms) {
		QueueImpl smallQ = null;
		if (best) {
			smallQ = qMan.getBestQueue();
			if (smallQ == null) {
				this.f2SWorker.setAllLinesDown(true);
			}
		} else {
			smallQ = qMan.getSecondBestQueue();
		}
		
		if (smallQ == null) {
			return null;
		}
		
		// Then enqueue it for sending, and set the relevant Write-Interest
		synchronized (smallQ.getQueue()) {
			smallQ.addToQueue(packet, nowms);
			
			if (NioServer.debug_TRACE_PACKETS && KMPMatch.indexOf(packet.getData(), packet.getDataLength(), NioServer.packetTracePattern) >= 0) {
				log4j.info("The configured Pattern was matched right after putInBestQueue (slow-write) with smallQ="+
						smallQ.getLineSpecs().getName()+".");
			}

			// When all lines are down no write interest is posted and the packet stays queued.
			if (!f2SWorker.getAllLinesDown()) {
				
				if (NioServer.chartSampler.isCPActive()) {
					if (packet.getPacketFace().getNanoTimeEnqueued() != null) {
						NioServer.chartSampler.sample(smallQ.getLineSpecs().getName()+"_Enq-Deq_DelayMs",
								(nowms-(packet.getPacketFace().getNanoTimeEnqueued()/1_000_000L)));
					}
				}

				pendingChanges.add(new ChangeRequest(smallQ.getSocketChannelContext().getSocketChannel(), ChangeRequest.RequestType.CHANGEOPS, SelectionKey.OP_WRITE, 0L));
			}
		}
		
		
		if (NioServer.chartSampler.isCPActive()) {
			NioServer.chartSampler.sample(smallQ.getLineSpecs().getName()+"###FullAfterSend", qMan.getTotalOutQueueSize(smallQ));
		}
		
		return smallQ;
	}

	
}
