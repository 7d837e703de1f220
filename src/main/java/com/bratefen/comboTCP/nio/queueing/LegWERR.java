package com.bratefen.comboTCP.nio.queueing;

import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboTCP.nio.F2SBekhoWorker;
import com.bratefen.comboTCP.nio.NioServer;
import com.bratefen.comboTCP.nio.QueueImpl;
import com.bratefen.comboTCP.nio.linespecs.LineSpecs;
import com.bratefen.comboTCP.nio.packetHolders.ChunkDataEvent;

import java.util.ArrayDeque;

// get the next packet depending on which class you should get it from
// (weighted round robin over the active traffic classes this line serves)

public class LegWERR {
	
private static final AsyncLogger log4j = AsyncLogger.getRootLogger();
	
	// one queue per traffic class
	private final Qdisc[] fastInQueues;

	private QueueImpl queueImpl;
	private LineSpecs lineSpecs;

	private boolean[] purpose;
	
    private final int[] classSurplusCount;
	
	private int nHIndex; // iter
	private int classRoundRobinVisitCount = 0;

	private int previousClassMaxSC = 0;
	private int currentClassMaxSC = 0;
	
	private final ArrayDeque<Integer> classActiveList;
	private int sizeOfClassActiveList;

	private final boolean[] existsInClassActiveList;
	
	
	private final F2SBekhoWorker f2SWorker;
	
	public LegWERR(F2SBekhoWorker f2SWorker) {
		
		this.f2SWorker = f2SWorker;
		this.fastInQueues = f2SWorker.getFastInQueues();
		
		// classQueues init
        classSurplusCount = new int[F2SBekhoWorker.MAX_CLASSES];

        classActiveList = new ArrayDeque<Integer>();
		sizeOfClassActiveList = 0;
		existsInClassActiveList = new boolean[F2SBekhoWorker.MAX_CLASSES];
		
		// The flag and surplus arrays hold 8 entries, so classPriorities must not have more.
		for (int i = 0; i < NioServer.classPriorities.length; i++) {
			classSurplusCount[i] = 0;
			existsInClassActiveList[i] = false;
		}
		
	}

	public void setQueueImpl(QueueImpl queueImpl) {
		this.queueImpl = queueImpl;
		this.lineSpecs = queueImpl.getLineSpecs();
		setActualSPLContract(lineSpecs.getPurpose());
	}

	public QueueImpl getQueueImpl() {
		return queueImpl;
	}

	/**
	 * checkOut runs before checkIn, so a class still served and already active keeps its place and
	 * surplus. purpose must not be longer than fastInQueues or the 8-entry arrays.
	 */
	public void setActualSPLContract(boolean[] newPurpose) {
		
		purpose = newPurpose;

		// re-register the classes so the active list matches the new contract
		for (int i = 0; i < purpose.length; i++) {
			
			checkOut(i);
			if (!fastInQueues[i].isEmpty()) {
				checkIn(i);
			}
			
		}
	}

	public boolean splServes(int tcIndex) {
		return purpose[tcIndex];
	}
	
	
	// registers a served traffic class as active
	public void checkIn(int trafficClass) {
		if (splServes(trafficClass) && !existsInClassActiveList[trafficClass]) {
			// REGISTER CLASS
			
			existsInClassActiveList[trafficClass] = true;
			classActiveList.addLast(trafficClass);
			sizeOfClassActiveList++;
			classSurplusCount[trafficClass] = 0;
			if (NioServer.isTraceEnabled) {
				log4j.trace("Adding NEW CLASS id:"+trafficClass + ", in " + lineSpecs.getName() + "'s LegWERR.");
			}
		}
		
	}
	
	// deregisters an active traffic class no longer served
	public void checkOut(int trafficClass) {
		
		if (!splServes(trafficClass) && existsInClassActiveList[trafficClass]) {
			// DEREGISTER CLASS
			
			existsInClassActiveList[trafficClass] = false;
			classActiveList.remove((Integer) trafficClass);
			classSurplusCount[trafficClass] = 0;
			sizeOfClassActiveList--;
			if (trafficClass == curLoopNextClassIndex) {
				// the class in service is dropped here, so the next step picks a new one
				curLoopNextClassIndex = -1;
				classRoundRobinVisitCount--;
			}
			if (NioServer.isTraceEnabled) {
				log4j.trace("Removing CLASS id:"+trafficClass + ", in " + lineSpecs.getName() + "'s LegWERR.");
			}
		}
	}


	private int curLoopNextClassIndex = -1;
	private int curLoopClassAllowance = 0;
	private int curLoopClassSent = 0;

	/**
	 * Gets the next packet; with the FQ_CODEL qdiscs, retries while a queue yields nothing.
	 */
	public ChunkDataEvent getPacketFromNextDequeueTrafficClass() {
		ChunkDataEvent packet = null;
				
		// For other qdisc types a null is returned after one attempt. classActiveList.remove()
		// throws NoSuchElementException on an empty list, so nothingHere() is checked before a retry.
		do {
			packet = tryToGetPacketFromNextDequeueTrafficClass();
		} while (packet == null && (NioServer.QDISC_TYPE == NioServer.QDiscType.QDISC_FQ_CODEL || NioServer.QDISC_TYPE == NioServer.QDiscType.QDISC_HOST_FQ_CODEL) && !nothingHere());
		
		return packet;
	}
	
	
	
	/**
	 * One weighted round robin step over the active traffic classes.
	 */
	private ChunkDataEvent tryToGetPacketFromNextDequeueTrafficClass() {
		if (curLoopNextClassIndex >= 0) {			
			if ((curLoopClassSent < curLoopClassAllowance) && !fastInQueues[curLoopNextClassIndex].isEmpty()) {
				return doTheDequeueThing();
			}
			
			// Negative if the queue emptied before the allowance was used.
			classSurplusCount[ curLoopNextClassIndex ] = curLoopClassSent - curLoopClassAllowance;
			
			if (classSurplusCount[ curLoopNextClassIndex ] > currentClassMaxSC) {
				currentClassMaxSC = classSurplusCount[ curLoopNextClassIndex ];
			}
			

			if (!fastInQueues[curLoopNextClassIndex].isEmpty()) {
				// this trafficclass is 'active'
				classActiveList.addLast(curLoopNextClassIndex);
			} else if (existsInClassActiveList[curLoopNextClassIndex]) {
				existsInClassActiveList[curLoopNextClassIndex] = false;
				classSurplusCount[curLoopNextClassIndex] = 0;
				sizeOfClassActiveList--;
				if (NioServer.isTraceEnabled) {
					log4j.trace("Removing EMPTY CLASS FLOW id:" + curLoopNextClassIndex + " from " + lineSpecs.getName() + "'s LegWERR.");
				}
			}
			classRoundRobinVisitCount--;
		} 

		while (true) {
		
			if (classRoundRobinVisitCount == 0) {
				// restart
				
				previousClassMaxSC = currentClassMaxSC;
				// A new round: the largest surplus of the round just ended sets this round's
				// allowances.
				classRoundRobinVisitCount = sizeOfClassActiveList;
				currentClassMaxSC = 0;
			}
			

			curLoopNextClassIndex = classActiveList.remove();
		
			
			// in this while loop ONLY REMOVE IF YOU ACTUALLY have SOMETHING TO SEND OUT !!
			if (!fastInQueues[curLoopNextClassIndex].isEmpty()) {
				break;
			}

			
			// Same guard as above against a second decrement.
			if (existsInClassActiveList[curLoopNextClassIndex]) {
				existsInClassActiveList[curLoopNextClassIndex] = false;
				classSurplusCount[curLoopNextClassIndex] = 0;
				sizeOfClassActiveList--;
				if (NioServer.isTraceEnabled) {
					log4j.trace("tryToGet-2 ACTUALLY REMOVING STH FROM CLASSACTIVELIST for " + lineSpecs.getName() + ". Removing class " + curLoopNextClassIndex);
				}
			}
			
			classRoundRobinVisitCount--;			
		}

		
		// Allowance scales with the class weight and is truncated to int; e.g. weight 2,
		// previousClassMaxSC 1000 and surplus 300 give 2*1001-300 = 1702.
		curLoopClassAllowance = (int) ( f2SWorker.classWeight[curLoopNextClassIndex] * ( 1 + previousClassMaxSC ) - classSurplusCount[curLoopNextClassIndex]);
		curLoopClassSent = 0;

		return doTheDequeueThing();
    }
	
	
	private ChunkDataEvent doTheDequeueThing() {
		ChunkDataEvent packet = fastInQueues[ curLoopNextClassIndex ].remove();
		// Only the FQ_CODEL types may yield null; for others a null here would fail at
		// getDataLength.
		if (packet == null && (NioServer.QDISC_TYPE == NioServer.QDiscType.QDISC_FQ_CODEL || NioServer.QDISC_TYPE == NioServer.QDiscType.QDISC_HOST_FQ_CODEL)) {
			return null;
		}
		
		// Counts getDataLength, not the maxLength+384 used by HostNestedFq_CoDelQdisc.
		curLoopClassSent += packet.getDataLength();
		

		return packet;
	}

	
	
	// true if no class is active or no served class has anything queued
	public boolean nothingHere() {
		// Returns true when the active list is empty even if a served queue holds packets.
		if (sizeOfClassActiveList <= 0) {
			return true;
		}
		for (nHIndex = 0; nHIndex < NioServer.classPriorities.length; nHIndex++) {
			if (splServes(nHIndex) && !fastInQueues[nHIndex].isEmpty()) {
				return false;
			}
		}
		
		return true;
	}
	// first half of nothingHere()
	public boolean nh1() {
		if (sizeOfClassActiveList <= 0) {
			return true;
		}
		return false;
	}
	// second half of nothingHere()
	public boolean nh2() {
		for (nHIndex = 0; nHIndex < NioServer.classPriorities.length; nHIndex++) {
			if (splServes(nHIndex) && !fastInQueues[nHIndex].isEmpty()) {
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Comma-separated served flags by class index, e.g. "true,false,true".
	 */
	public String getHumanReadableContract() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < NioServer.classPriorities.length; i++) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(splServes(i));
		}
		return sb.toString();
	}

	public LineSpecs getLineSpecs() {
		return lineSpecs;
	}

	public int getSizeOfClassActiveList() {
		return sizeOfClassActiveList;
	}

}
