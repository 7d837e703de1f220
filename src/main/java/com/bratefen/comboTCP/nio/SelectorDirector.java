/*
 * Creates a pool of SelectingWorker objects and spreads the lines in NioServer.lineHashTable
 * across them round-robin. It then acts as the one place other code uses to reach those workers.
 * initialize must run before startSelectors: it stores the collaborators, builds the workers and
 * assigns every line, recording both the line-to-worker index and each worker's list of lines.
 * Afterwards, lookups go through legToSelectorHash, and the fan-out methods loop over workers 0 to
 * selectorsListSize-1 to wake, stop, poll or drain them.
 */
package com.bratefen.comboTCP.nio;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;
import com.bratefen.softRefHolderPool.ReusableObjectAllocator;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Its main purpose it to create multiple selectors and assign legs to them. It should be single instanced.
 *
 */
public class SelectorDirector {
	static AsyncLogger log4j = AsyncLogger.getRootLogger();
	/**
	 * Upper bound on the worker count, applied in createSelectors together with the core count and
	 * the number of lines.
	 */
	public static int MAXIMUM_SELECTING_THREADS = 16;
	
	private static final int logicalCoresNumber = Runtime.getRuntime().availableProcessors();
	private static SelectorDirector singleInstance = null; 
	
	private final ArrayList<SelectingWorker> selectorsList = new ArrayList<SelectingWorker>();
	/**
	 * Kept equal to selectorsList.size() by createSelectors and cleanupDirector; every fan-out
	 * loop uses it as its bound.
	 */
	private int selectorsListSize = 0;
	/**
	 * Maps each line to its index in selectorsList; assignLegs fills it and getSelectorByLineSpecs
	 * reads it.
	 */
	private final HashMap<LineSpecs, Integer> legToSelectorHash = new HashMap<LineSpecs, Integer>();
	private final HashMap<Integer, List<LineSpecs>> selectorIdToLegListHash = new HashMap<Integer, List<LineSpecs>>();
	private S2FBekhoWorker s2FWorker;
	private F2SBekhoWorker f2SWorker;
	private TunHandler tunHandler;
	private NioServer nioServer;
	
	private SelectorDirector() throws IOException {
		// nothing to do...
	}
	
	/**
	 * Creates the sole instance on the first call, checking again under the class lock so that two
	 * racing callers cannot both construct one.
	 */
	public static SelectorDirector getInstance() throws IOException {
		// single instance (double-checked locking)
		if (singleInstance == null) {
			synchronized (SelectorDirector.class) {
				if (singleInstance == null) {
					singleInstance = new SelectorDirector();
				}
			}
		}
		return singleInstance;
	}

	/**
	 * The collaborators are stored before prepareSelectors runs because the factory receives the
	 * two Bekho workers when it builds each selecting worker.
	 */
	public void initialize(S2FBekhoWorker s2FWorker, F2SBekhoWorker f2SWorker, TunHandler tunHandler, ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator, NioServer nioServer) throws IOException {
		this.s2FWorker = s2FWorker;
		this.f2SWorker = f2SWorker;
		this.tunHandler = tunHandler;
		this.nioServer = nioServer;
		
		prepareSelectors(chunkDataEventAllocator);
	}
		
	private void createSelectors(ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) throws IOException {
		// Resetting the thread ids while clearing the list lets a rebuild number its workers from
		// the start again.
		this.selectorsList.clear();
		selectorsListSize = 0;
		SelectingThreadFactory.resetSelectingThreadIds();
		// The worker count is the smallest of cores, lines and MAXIMUM_SELECTING_THREADS; for
		// example, 8 cores and 3 lines give 3 workers, and no lines give none.
		int instances = Math.min(Math.min(logicalCoresNumber, NioServer.lineHashTable.size()), MAXIMUM_SELECTING_THREADS);
		for (int i = 0; i < instances; i++) {
			selectorsList.add(SelectingThreadFactory.createSelectingThread(this, s2FWorker, f2SWorker, chunkDataEventAllocator));
			selectorsListSize++;
		}		  
	}
	
	private void prepareSelectors(ReusableObjectAllocator<ChunkDataEvent> chunkDataEventAllocator) throws IOException {
		createSelectors(chunkDataEventAllocator);
		assignLegs();
	}
	
	public void startSelectors() {
		for (int i = 0; i < selectorsListSize; i++) {
			// Each worker runs on a fresh thread, so calling this twice would start a second
			// thread per worker.
			new Thread(this.selectorsList.get(i)).start();
		}
	}
	
	/**
	 * Drops the references held here; the workers themselves are not asked to stop.
	 */
	public void cleanupDirector() {
		// releasing the objects referred by this instance
		this.legToSelectorHash.clear();
		this.selectorIdToLegListHash.clear();
		this.selectorsList.clear();
		selectorsListSize = 0;
	}
	
	/**
	 * Method used for round-robin assignments of outgoing legs to selectors.
	 */
	public void assignLegs() {
		// Round-robin: with 3 workers and 5 lines, the lines go to workers 0, 1, 2, 0, 1 in the
		// map's iteration order.
		int selectorId = 0;
		for (LineSpecs ls: NioServer.lineHashTable.values()) {
			if (NioServer.isInfoEnabled)
				log4j.info(new StringBuilder("Assigning ").append(ls.getName()).append(" to selector #").append(selectorId).toString());
			// Assign the actual leg
			assignLegToSelector(ls, selectorId);
			// Maintain the leg-to-selector hash list
			legToSelectorHash.put(ls, selectorId);
			// Maintain the selector-to-legList hash list
			List<LineSpecs> legList = selectorIdToLegListHash.get(selectorId);
			// The first line given to a worker creates that worker's list; later lines append to
			// it.
			if (legList == null) {
				legList = new ArrayList<LineSpecs>();
				legList.add(ls);
				selectorIdToLegListHash.put(selectorId, legList);
			} else {
				legList.add(ls);
			}			
			selectorId = getNextSelectorIndex(selectorId);
		}
	}
	
	private void assignLegToSelector(LineSpecs ls, int selectorId) {
		SelectingWorker sw = selectorsList.get(selectorId);
		sw.assignLeg(ls);
	}
	
	private int getNextSelectorIndex(int index) {
		index = index + 1;
		// Wraps back to 0 once the index reaches the worker count, keeping it inside
		// selectorsList.
		if (index >= this.selectorsListSize) {
			index = 0;
		}
		return index;
	}
	
	public PrimarySelectingWorker getPrimarySelector() {
		// Relies on index 0 holding a PrimarySelectingWorker; otherwise the cast throws
		// ClassCastException.
		return (PrimarySelectingWorker) this.selectorsList.get(0);
	}
	
	public SelectingWorker getSelectorById(int id) {
		return this.selectorsList.get(id);
	}
	
	public SelectingWorker getSelectorByLineSpecs(LineSpecs ls) {
		Integer selectorId = this.legToSelectorHash.get(ls);
		// Returns null for a line that assignLegs never saw.
		if (selectorId == null) {
			return null;
		}
		return selectorsList.get(selectorId);
	}
	
	public void wakeupAllSelectors() {
		for (int i = 0; i < selectorsListSize; i++) {
			selectorsList.get(i).wakeupSelector();
		}
	}
	
	public void restartSlowReadingForAllSelectors() {
		for (int i = 0; i < selectorsListSize; i++) {
			selectorsList.get(i).restartSlowReading();
		}
	}
	
	public void scheduleReconnect(LineSpecs ls) {
		getSelectorByLineSpecs(ls).scheduleReconnects(ls);
	}
	
	public boolean areAllSelectorsTerminated() {
		// An empty pool reports false, so having no workers never counts as all terminated.
		if (selectorsList.size() == 0) {
			return false;
		}
		for (int i = 0; i < selectorsListSize; i++) {
			if (selectorsList.get(i).isServiceTerminated() == false) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Each worker appends its pending updates to this one reused deque, and every call returns the
	 * same instance. This class never empties it, so clearing it is left to the caller; the three
	 * getters below follow the same pattern.
	 */
	private final ArrayDeque<ActiveSlowSocketUpdateRequest> gPSSSUFASReusableResultList = new ArrayDeque<ActiveSlowSocketUpdateRequest>();
	public ArrayDeque<ActiveSlowSocketUpdateRequest> getPrimarySelectorSlowSocketsUpdatesFromAllSelectors() {
		for (int i = 0; i < selectorsListSize; i++) {
			selectorsList.get(i).populateListWithPrimarySelectorSlowSocketUpdates(gPSSSUFASReusableResultList);
		}
		return gPSSSUFASReusableResultList;
	}
	
	private final ArrayDeque<ActiveSlowSocketUpdateRequest> gS2FBSSUFASReusableResultList = new ArrayDeque<ActiveSlowSocketUpdateRequest>();
	public ArrayDeque<ActiveSlowSocketUpdateRequest> getS2FBekhoSlowSocketsUpdatesFromAllSelectors() {
		for (int i = 0; i < selectorsListSize; i++) {
			selectorsList.get(i).populateListWithS2FBekhoSlowSocketUpdates(gS2FBSSUFASReusableResultList);
		}
		return gS2FBSSUFASReusableResultList;
	}
	
	private final ArrayDeque<ActiveSlowSocketUpdateRequest> gF2SBSSUFASReusableResultList = new ArrayDeque<ActiveSlowSocketUpdateRequest>();
	public ArrayDeque<ActiveSlowSocketUpdateRequest> getF2SBekhoSlowSocketsUpdatesFromAllSelectors() {
		for (int i = 0; i < selectorsListSize; i++) {
			selectorsList.get(i).populateListWithF2SBekhoSlowSocketUpdates(gF2SBSSUFASReusableResultList);
		}
		return gF2SBSSUFASReusableResultList;
	}
	
	private final ArrayDeque<SocketChannelContext> gF2SBHFASReusableResultList = new ArrayDeque<SocketChannelContext>();
	public ArrayDeque<SocketChannelContext> getF2SBekhoHandshakesFromAllSelectors() {
		for (int i = 0; i < selectorsListSize; i++) {
			selectorsList.get(i).populateListWithF2SBekhoHandshakeUpdates(gF2SBHFASReusableResultList);
		}
		return gF2SBHFASReusableResultList;
	}
	
	/**
	 * Only places a stop request on each worker; completion is polled through
	 * areAllSelectorsTerminated.
	 */
	public void requestToStopAllSelectors() {
		for (int i = 0; i < selectorsListSize; i++) {
			selectorsList.get(i).requestServiceStop();
		}
	}

	public void notifyNioServer() {
		this.nioServer.notifyServiceStopped();
	}

	public boolean areAllDecapsedChunksQueuesEmpty() {
		for (int i = 0; i < selectorsListSize; i++) {
			if (selectorsList.get(i).isDecapsedChunksQueueEmpty() == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Scans the workers in index order and returns the next chunk from the first non-empty queue,
	 * so lower-indexed workers are drained first; returns null when every queue is empty.
	 */
	public ChunkDataEvent getADecapsedChunk() {
		for (int i = 0; i < selectorsListSize; i++) {
			if (selectorsList.get(i).isDecapsedChunksQueueEmpty() == false) {
				return selectorsList.get(i).getDecapsedChunk();
			}
		}
		return null;
	}

	public void debugDecapsedChunkQueues() {
		for (int i = 0; i < selectorsListSize; i++) {
			log4j.debug(new StringBuilder("for selector #").append(i).append(", isDecapsedChunksQueueEmpty()=").append(selectorsList.get(i).isDecapsedChunksQueueEmpty()).toString());
			// For a non-empty queue, this calls the same getDecapsedChunk accessor that
			// getADecapsedChunk uses, in order to log the next chunk.
			if (selectorsList.get(i).isDecapsedChunksQueueEmpty() == false) {
				ChunkDataEvent cde = selectorsList.get(i).getDecapsedChunk();
				log4j.debug(new StringBuilder("Not Empty! WTF?? next chunk in queue:").append(cde == null ? "null!" : cde).toString());
			}
		}
	}

	public void wakeupFastWriter() {
		tunHandler.wakeupFastWriter();
	}
}
